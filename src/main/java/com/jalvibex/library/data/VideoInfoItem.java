package com.jalvibex.library.data;

import com.jalvibex.library.VideoSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One recorded video fragment: when it starts, how long it lasts, whether it holds frames,
 * the orientation it was recorded in and the disk level at the time.
 */
public class VideoInfoItem implements Serializable {
    public long TimestampMs;
    public boolean HasVideo;
    public Long DurationMs;
    public VideoSource Orientation;
    public DiskMemoryLevel DiskMemoryLevel_2;

    public VideoInfoItem(long timestampMs, boolean hasVideo, VideoSource orientation, DiskMemoryLevel diskMemoryLevel) {
        TimestampMs = timestampMs;
        HasVideo = hasVideo;
        Orientation = orientation;
        DiskMemoryLevel_2 = diskMemoryLevel;
    }

    public long getEndTimestamp() {
        return TimestampMs + (DurationMs != null ? DurationMs : 0L);
    }

    public void setEndTimestamp(long endTimestamp) {
        DurationMs = endTimestamp - TimestampMs;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", TimestampMs);
        json.put("has_video", HasVideo);
        if (DurationMs != null) {
            json.put("duration", DurationMs.longValue());
        }
        if (Orientation != null) {
            json.put("orientation", Orientation.name());
        }
        if (DiskMemoryLevel_2 != null) {
            json.put("disk_memory_level", DiskMemoryLevel_2.name());
        }
        return json;
    }

    public static VideoInfoItem fromJsonObject(JSONObject json) {
        String orientation = json.optString("orientation", null);
        String level = json.optString("disk_memory_level", null);
        VideoInfoItem item = new VideoInfoItem(json.optLong("timestamp"), json.optBoolean("has_video"),
                orientation != null ? VideoSource.valueOf(orientation) : null,
                level != null ? DiskMemoryLevel.valueOf(level) : null);
        if (json.has("duration")) {
            item.DurationMs = json.optLong("duration");
        }
        return item;
    }
}
