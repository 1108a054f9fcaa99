package com.jalvibex.library;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK's state is static and lives as long as the Robolectric sandbox, so the SDK is launched
 * once per sandbox, on the first test's Application, against one stand-in server every test shares.
 */
final class LaunchedSdk {
    static final String TOKEN = "test-app-token";
    private static StandInServer server;
    private static Application application;

    /**
     * Launches the SDK, or launches it again after a test stopped it, and waits until the server
     * holds a session; returns the shared server.
     */
    static synchronized StandInServer launch() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.start();
            application = RuntimeEnvironment.getApplication();
        }
        if (!JalvibexInternal.getLaunched()) {
            HashMap<String, Object> options = new HashMap<>();
            options.put("endpoint", server.getEndpoint());
            JalvibexInternal.launch(application, TOKEN, options);
        }
        // Robolectric gives every test a new Application: the SDK's activity callbacks, registered
        // on the first one, are handed to it, as a device's one Application would keep them.
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            callbacks.setAccessible(true);
            ArrayList<Object> target = (ArrayList<Object>) callbacks.get(current);
            for (Object callback : (ArrayList<?>) callbacks.get(application)) {
                if (!target.contains(callback)) {
                    target.add(callback);
                }
            }
        }
        assertTrue(await(() -> !server.getSessions().isEmpty()));
        return server;
    }

    /**
     * Waits until a capture fragment closes after this call: without video (no encoder on the
     * host) a report holds the events up to the last switch of fragment, which comes every 10 s.
     */
    static void awaitClosedFragment() throws InterruptedException {
        long recorded = System.currentTimeMillis();
        assertTrue(await(() -> AgentCore.getInstance().getCompositeVideoInfo().getEntries().stream()
                .anyMatch(fragment -> fragment.getValue().TimestampMs > recorded)));
    }

    /** Uploads a report once a capture fragment closed after this call; see upload. */
    static StandInServer.Issue uploaded(StandInServer server, String summary) throws Exception {
        awaitClosedFragment();
        return upload(server, summary);
    }

    /** Uploads a report and returns it once the server holds its bundle and the SDK is done sending. */
    static StandInServer.Issue upload(StandInServer server, String summary) throws Exception {
        JalvibexInternal.upload(summary, "", IssueSeverity.Low);
        StandInServer.Issue[] issue = new StandInServer.Issue[1];
        assertTrue(await(() -> {
            for (StandInServer.Issue each : server.getIssues()) {
                if (summary.equals(each.getRequest().optString("summary")) && each.getBundle() != null) {
                    issue[0] = each;
                }
            }
            return issue[0] != null;
        }));
        assertTrue(await(LaunchedSdk::sendFinished));
        return issue[0];
    }

    /**
     * Runs the main looper until the condition holds (at most 20 s), then one second more, so the
     * SDK's tasks post their results before the test ends (Robolectric drops what the main looper
     * still holds then, and an AsyncTask left unfinished blocks the SDK's next sends); says whether
     * the condition held.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                for (int j = 0; j < 20; j++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                }
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The SDK's send task is done only once its result has run on the main looper; until then no other report is sent. */
    static boolean sendFinished() {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(SendBundleManager.getInstance(), "sendTask");
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    private LaunchedSdk() {
    }
}
