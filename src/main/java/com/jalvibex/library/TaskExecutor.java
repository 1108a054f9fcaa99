/*
 * Static helpers for running work on the main thread through one lazily created main-looper
 * Handler, on new HandlerThreads or plain threads, and in a retry loop. post, execute,
 * postDelayed, schedule, executeOnMain and getHandler only delegate to the main-thread methods.
 */
package com.jalvibex.library;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Random;

public class TaskExecutor {
    private static Handler mainHandler;

    /**
     * Lazily creates the main-looper Handler; the posting methods call this while holding the
     * class lock.
     */
    private static void ensureMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public static synchronized void postToMainThread(Runnable task) {
        ensureMainHandler();
        mainHandler.post(task);
    }

    public static synchronized void postToMainThreadDelayed(Runnable task, long delaymillis) {
        ensureMainHandler();
        mainHandler.postDelayed(task, delaymillis);
    }

    public static Handler getMainHandler() {
        ensureMainHandler();
        return mainHandler;
    }

    /**
     * Each call starts a new HandlerThread that this code does not quit, and returns a Handler on
     * its looper.
     */
    public static Handler createHandler(String threadName) {
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }

    /**
     * Runs inline when already on the main thread, otherwise queues the task, so the caller may
     * return before it runs.
     */
    public static void runOnMainThread(Runnable toRun) {
        if (isMainThread()) {
            toRun.run();
        } else {
            postToMainThread(toRun);
        }
    }

    public interface ThrowingRunnable {

        void run() throws Exception;
    }

    /**
     * Runs code up to retries times, stopping at the first success; after each failure it logs and
     * sleeps a random 0 to sleepTimeBound-1 ms. With retries 0 or less it returns false without
     * running. sleepTimeBound must be positive, since Random.nextInt throws
     * IllegalArgumentException otherwise, and that escapes the method.
     */
    public static boolean runWithRetries(ThrowingRunnable code, int retries, int sleepTimeBound, String exceptionTag) {
        Random rand = new Random();
        for (int i = 0; i < retries; i++) {
            try {
                code.run();
                return true;
            } catch (Exception ex) {
                Logger.logError(exceptionTag, "Failed to execute runnable", ex);
                try {
                    Thread.sleep(rand.nextInt(sleepTimeBound));
                } catch (InterruptedException iex) {
                    //Do nothing.
                }
            }
        }
        return false;
    }

    public static void post(Runnable task) {
        postToMainThread(task);
    }

    public static void postDelayed(Runnable task, long delaymillis) {
        postToMainThreadDelayed(task, delaymillis);
    }

    /**
     * Queues the task on the SDK's executor, the main thread, where views may be touched.
     */
    public static void execute(Runnable task) {
        postToMainThread(task);
    }

    public static void schedule(Runnable task, long delaymillis) {
        postToMainThreadDelayed(task, delaymillis);
    }

    public static void executeOnMain(Runnable task) {
        runOnMainThread(task);
    }

    public static Handler getHandler() {
        return getMainHandler();
    }

    public static void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
