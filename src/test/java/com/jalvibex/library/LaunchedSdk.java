package com.jalvibex.library;

import android.app.Application;
import android.os.AsyncTask;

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
    /** More launch options, set by a test before the sandbox's first launch. */
    static final HashMap<String, Object> OPTIONS = new HashMap<>();

    /** Launches the SDK, or launches it again after a test stopped it; returns the shared server. */
    static synchronized StandInServer launch() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.start();
            application = RuntimeEnvironment.getApplication();
        }
        if (!JalvibexInternal.getLaunched()) {
            HashMap<String, Object> options = new HashMap<>();
            options.putAll(OPTIONS);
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
        return server;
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
