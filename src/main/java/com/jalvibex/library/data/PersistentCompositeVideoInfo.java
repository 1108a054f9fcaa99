package com.jalvibex.library.data;

import com.jalvibex.library.resourcestore.ResourceStore;

import org.json.JSONObject;

/**
 * The current recording's fragments, kept in the resource store so that a crash or a kill does
 * not lose the fragments already written.
 */
public class PersistentCompositeVideoInfo extends CompositeVideoInfo {
    private final transient ResourceStore store;
    private boolean loading;

    public PersistentCompositeVideoInfo(ResourceStore store) {
        this.store = store;
        JSONObject saved = store != null ? store.getCompositeVideoInfo() : null;
        if (saved != null) {
            loading = true;
            readJsonObject(saved);
            loading = false;
        }
    }

    @Override
    protected void onChanged() {
        if (store != null && !loading) {
            store.setCompositeVideoInfo(toJsonObject());
        }
    }
}
