package com.jalvibex.library.data;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The fragments of one recording (fragment path to its info), with the id of the bundle they
 * belong to and the screen values they were recorded with.
 */
public class CompositeVideoInfo implements Serializable, JsonSerializable {
    protected final LinkedHashMap<String, VideoInfoItem> items = new LinkedHashMap<>();
    protected String bundleId;
    protected int pixelStride;
    protected Float screenDensity;

    public CompositeVideoInfo() {
        bundleId = UUID.randomUUID().toString();
    }

    public CompositeVideoInfo(CompositeVideoInfo source) {
        synchronized (source) {
            items.putAll(source.items);
            bundleId = source.bundleId;
            pixelStride = source.pixelStride;
            screenDensity = source.screenDensity;
        }
    }

    public synchronized boolean containsKey(String path) {
        return items.containsKey(path);
    }

    public synchronized VideoInfoItem get(String path) {
        return items.get(path);
    }

    public synchronized void put(String path, VideoInfoItem item) {
        items.put(path, item);
        onChanged();
    }

    public synchronized void remove(String path) {
        if (items.remove(path) != null) {
            onChanged();
        }
    }

    public synchronized void clear() {
        items.clear();
        bundleId = UUID.randomUUID().toString();
        onChanged();
    }

    /**
     * A copy of the paths, so callers may change the map while going through it.
     */
    public synchronized ArrayList<String> getKeys() {
        return new ArrayList<>(items.keySet());
    }

    /**
     * A copy of the entries, in recording order.
     */
    public synchronized Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        return new LinkedHashMap<>(items).entrySet();
    }

    public synchronized String getBundleId() {
        return bundleId;
    }

    public synchronized int getPixelStride() {
        return pixelStride;
    }

    public synchronized void setPixelStride(int pixelStride) {
        this.pixelStride = pixelStride;
        onChanged();
    }

    public synchronized Float getScreenDensity() {
        return screenDensity;
    }

    public synchronized void setScreenDensity(Float screenDensity) {
        this.screenDensity = screenDensity;
        onChanged();
    }

    /**
     * Called after every change; the persistent subclass saves itself here.
     */
    protected void onChanged() {
    }

    @Override
    public synchronized JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            JSONObject fragments = new JSONObject();
            for (Map.Entry<String, VideoInfoItem> entry : items.entrySet()) {
                fragments.put(entry.getKey(), entry.getValue().toJsonObject());
            }
            json.put("fragments", fragments);
            json.put("bundle_id", bundleId);
            json.put("pixel_stride", pixelStride);
            if (screenDensity != null) {
                json.put("screen_density", screenDensity.doubleValue());
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    protected void readJsonObject(JSONObject json) {
        items.clear();
        JSONObject fragments = json.optJSONObject("fragments");
        if (fragments != null) {
            Iterator<String> keys = fragments.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = fragments.optJSONObject(key);
                if (item != null) {
                    items.put(key, VideoInfoItem.fromJsonObject(item));
                }
            }
        }
        bundleId = json.optString("bundle_id", bundleId);
        pixelStride = json.optInt("pixel_stride");
        screenDensity = json.has("screen_density") ? (float) json.optDouble("screen_density") : null;
    }

    public static CompositeVideoInfo fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        CompositeVideoInfo info = new CompositeVideoInfo();
        info.readJsonObject(json);
        return info;
    }
}
