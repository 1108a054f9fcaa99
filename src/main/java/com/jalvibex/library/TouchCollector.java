/*
 * Collects touch events in the parent batch store under its own tag, and exports them through a
 * filter built from the skip-frame events.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.io.IOException;
import java.util.List;

class TouchCollector extends EventBatchStore<TouchEvent> {
    private final static String tag = "d5";

    public TouchCollector() {
        super(tag);
    }

    public void exportTouches(List<String> ids, long timestmap, String bundleId, List<SkipFrameEvent> skipFrameEvents) throws IOException {
        // The skip-frame list is used only to build the filter; the last hook argument is null.
        exportEventsWithHooks(ids, timestmap, bundleId, "events", 1, new SkipFrameTouchFilter(skipFrameEvents), null);
    }

}
