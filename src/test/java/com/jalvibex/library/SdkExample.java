package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.standin.StandInServer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK's example, hosted by Robolectric: an app launches the SDK against the stand-in server,
 * records an event and an attribute, uploads a report, and this prints what the server received.
 * Run it alone: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", server.getEndpoint());
        JalvibexInternal.launch(RuntimeEnvironment.getApplication(), "example-app-token", options);
        idle(1000);

        JalvibexInternal.event("puzzle-generated");
        JalvibexInternal.setAttribute("language", "English");
        // Without video (no device encoder here), what was recorded joins a report once its
        // 10-second capture segment has closed.
        idle(11000);
        JalvibexInternal.upload("Example report", "Sent by the SDK example", IssueSeverity.Medium);
        for (int i = 0; i < 200 && (server.getIssues().isEmpty() || server.getIssues().get(0).getBundle() == null); i++) {
            idle(100);
        }

        System.out.println("Sessions: " + server.getSessions().size());
        for (StandInServer.Issue issue : server.getIssues()) {
            System.out.println("Issue " + issue.getId() + ": " + issue.getRequest().optString("summary")
                    + ", severity " + issue.getRequest().optString("severity")
                    + ", attributes " + issue.getRequest().optJSONObject("attributes"));
            System.out.println("Bundle entries: " + issue.getBundleEntries());
            System.out.println("events.user.json: " + issue.readBundleEntry("events.user.json"));
        }
        idle(1000);
        server.stop();
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
