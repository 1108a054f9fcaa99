package com.jalvibex.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.standin.StandInServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogsAndSystemInfoTest {
    private StandInServer server;

    @Before
    public void launch() throws Exception {
        server = LaunchedSdk.launch();
    }

    @Test
    public void logFilterDropsTheLogsItRejects() throws Exception {
        JalvibexInternal.setLogFilter((log, listener) -> {
            if (!((LogEvent) log).message.contains("secret")) {
                listener.onLog(log);
            }
        });
        try {
            // What the logcat reader hands on for each entry it parses (the host has no logcat).
            LogcatCollector.getInstance().dispatchEvent(new LogEvent().withMessage("kept line"));
            LogcatCollector.getInstance().dispatchEvent(new LogEvent().withMessage("secret line"));
        } finally {
            JalvibexInternal.setLogFilter(null);
        }
        String logs = LaunchedSdk.uploaded(server, "logs").readBundleEntry("logs.json");
        assertTrue(logs, logs.contains("kept line"));
        assertFalse(logs.contains("secret line"));
    }

    @Test
    public void lifecycleListenerSeesTheReportBeingAssembledAndUploaded() throws Exception {
        List<LifecycleEventTypes> seen = new CopyOnWriteArrayList<>();
        JalvibexInternal.setLifecycleEventsListener(seen::add);
        LaunchedSdk.uploaded(server, "lifecycle");
        assertTrue(seen.toString(), LaunchedSdk.await(() -> seen.contains(LifecycleEventTypes.AfterReportUploaded)));
        assertTrue(seen.contains(LifecycleEventTypes.AfterReportAssembled));
        JalvibexInternal.setLifecycleEventsListener(null);
    }

    @Test
    public void bundleHoldsSystemInfoTracesAndInternalLogs() throws Exception {
        StandInServer.Issue issue = LaunchedSdk.uploaded(server, "system info");
        String traces = issue.readBundleEntry("traces.system.json");
        assertTrue(traces, traces.contains("\"battery\"") && traces.contains("\"orientation\""));
        assertTrue(issue.readBundleEntry("internal.logs.json").contains("upload() method"));
    }
}
