package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.standin.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JalvibexInternalTest {
    private StandInServer server;

    @Before
    public void launch() throws Exception {
        server = LaunchedSdk.launch();
    }

    @Test
    public void launchCreatesASessionOnTheServer() {
        assertTrue(JalvibexInternal.getLaunched());
        assertEquals(LaunchedSdk.TOKEN, server.getSessions().get(0).getRequest().optString("app_token"));
    }

    @Test
    public void relaunchAfterStopLaunchesAgainWithTheSameToken() throws Exception {
        JalvibexInternal.stop();
        JalvibexInternal.relaunch();
        assertTrue(JalvibexInternal.getLaunched());
        assertEquals(LaunchedSdk.TOKEN, LaunchedSdk.upload(server, "After relaunch").getRequest().optString("app_token"));
    }

    @Test
    public void isResumedSaysWhetherTheAppPausedTheSdk() {
        assertTrue(JalvibexInternal.isResumed());
        JalvibexInternal.pause();
        assertFalse(JalvibexInternal.isResumed());
        JalvibexInternal.resume();
        assertTrue(JalvibexInternal.isResumed());
    }

    @Test
    public void uploadSendsTheBundleWithWhatTheCallerRecorded() throws Exception {
        JalvibexInternal.event("level-started");
        JalvibexInternal.log("grid drawn");
        JalvibexInternal.trace("words", 12);
        JalvibexInternal.setAttribute("player", "ada");
        JalvibexInternal.setAttribute("coupon", "x");
        JalvibexInternal.clearAttribute("coupon");
        JalvibexInternal.setEmail("ada@example.com");
        LaunchedSdk.awaitClosedFragment();
        JalvibexInternal.upload("Grid is empty", "details", IssueSeverity.High);

        StandInServer.Issue issue = sent("Grid is empty");
        JSONObject request = issue.getRequest();
        assertEquals("High", request.getString("severity"));
        assertEquals("ada@example.com", request.getString("email"));
        assertEquals("{\"player\":\"ada\"}", request.getJSONObject("attributes").toString());
        assertTrue(issue.readBundleEntry("events.user.json").contains("\"name\":\"level-started\""));
        assertTrue(issue.readBundleEntry("logs.json").contains("\"message\":\"grid drawn\""));
        assertTrue(issue.readBundleEntry("traces.user.json").contains("\"name\":\"words\""));
        assertTrue(issue.readBundleEntry("manifest.json").contains("\"no_video_reason\":\"UnsupportedDevice\""));
    }

    @Test
    public void createReportHandsTheCallerAReportToEditAndUpload() throws Exception {
        ExtendedReport[] created = new ExtendedReport[1];
        JalvibexInternal.createReport(report -> created[0] = report);
        assertTrue(LaunchedSdk.await(() -> created[0] != null));
        created[0].setSeverity(IssueSeverity.Blocker);
        assertTrue(JalvibexInternal.upload(created[0]));
        assertFalse(JalvibexInternal.upload(created[0]));

        assertEquals("Bug", sent("Blocker").getRequest().getString("type"));
    }

    @Test
    public void logExceptionSendsAnErrorReport() throws Exception {
        JalvibexInternal.logException(new IllegalArgumentException("word too long"));

        StandInServer.Issue issue = sent("word too long");
        assertEquals("Error", issue.getRequest().getString("type"));
        assertTrue(issue.readBundleEntry("crash.json").contains("\"reason\":\"word too long\""));
    }

    @Test
    public void anUncaughtCrashIsKeptAndSentWithTheNextSend() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("grid overflow");
        });
        thread.start();
        thread.join();
        Thread.sleep(1000);
        assertNull(issue("grid overflow"));

        JalvibexInternal.upload("After the crash", "", IssueSeverity.Low);
        StandInServer.Issue issue = sent("grid overflow");
        assertEquals("Crash", issue.getRequest().getString("type"));
        assertTrue(issue.readBundleEntry("crash.json").contains("\"handled\":false"));
    }

    @Test
    public void aLostSessionIsCreatedAgainAndTheReportSent() throws Exception {
        int sessions = server.getSessions().size();
        server.failNext("POST issues", 14002, "Session not found");
        JalvibexInternal.upload("After a lost session", "", IssueSeverity.Low);

        sent("After a lost session");
        assertEquals(sessions + 1, server.getSessions().size());
    }

    @Test
    public void deleteCollectedDataOnDeviceEmptiesTheStoreOnlyWhenStopped() throws Exception {
        File capture = new File(AppContextHolder.getApplication().getFilesDir(), "capture");
        assertTrue(capture.list().length > 0);
        List<String> results = new ArrayList<>();
        JalvibexInternal.deleteCollectedDataOnDevice(deleted -> results.add("while launched"));
        JalvibexInternal.stop();
        JalvibexInternal.deleteCollectedDataOnDevice(deleted -> results.add(deleted + " " + capture.list().length));

        assertTrue(LaunchedSdk.await(() -> !results.isEmpty()));
        assertEquals(Arrays.asList("true 0"), results);
    }

    /** The issue whose bundle reached the server and whose summary, description or severity is the text. */
    private StandInServer.Issue sent(String text) throws InterruptedException {
        assertTrue(LaunchedSdk.await(() -> issue(text) != null && issue(text).getBundle() != null));
        return issue(text);
    }

    private StandInServer.Issue issue(String text) {
        for (StandInServer.Issue issue : server.getIssues()) {
            JSONObject request = issue.getRequest();
            if (text.equals(request.optString("summary")) || text.equals(request.optString("description"))
                    || text.equals(request.optString("severity"))) {
                return issue;
            }
        }
        return null;
    }
}
