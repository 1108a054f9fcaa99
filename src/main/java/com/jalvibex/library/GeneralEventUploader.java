/*
 * Binds EventBatchStore to general events under endpoint name "c1"; sendEvents passes the given
 * files, start timestamp and root folder to exportEvents with the fixed arguments "events" and 1.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.io.IOException;
import java.util.List;

class GeneralEventUploader extends EventBatchStore<GeneralEvent> {

    private static final String endpointName = "c1";

    public GeneralEventUploader() {
        super(endpointName);
    }

    public void sendEvents(List<String> files, long startTimestamp, String rootFolder) throws IOException {
        exportEvents(files, startTimestamp, rootFolder, "events", 1);
    }
}
