/*
 * Stores view tree events through EventBatchStore and exports them under the label "viewTrees";
 * addEvent calls awaitWrite after each add, so it returns only after that call returns.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import java.io.IOException;
import java.util.List;

class ViewTreeCollector extends EventBatchStore<ViewTreeEvent> {
    private static final String TAG = "o5";
    public ViewTreeCollector() {
        super(TAG);
    }
    public void exportEvents(List<String> fragments, long endTimeMs, String issueId) throws IOException {
        exportEvents(fragments, endTimeMs, issueId, "viewTrees", 1);
    }
    public boolean addEvent(ViewTreeEvent event, boolean flush) {
        boolean res = super.addEvent(event, flush);
        awaitWrite();
        return res;
    }
}
