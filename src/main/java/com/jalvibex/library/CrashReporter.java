/*
 * Catches uncaught exceptions for the whole process and passes each one to a single CrashListener,
 * unless the crash is one to ignore. Creating a CrashReporter installs an inner handler as the JVM
 * default, and that handler remembers the previous default so it can hand the crash on afterwards.
 * Each crash is built into a CrashInfo, checked against a blacklist of signatures, stamped with
 * the current time and delivered. The blacklist is loaded lazily from the resource store under a
 * private lock, and it is saved back there whenever entries are added.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;

public final class CrashReporter {
    private static final String TAG = "f0";
    /**
     * Blacklist of crash signatures, loaded on first use and guarded by lock; it is never null
     * again once ensureData has run.
     */
    private SignatureSet data;
    private volatile CrashListener listener;
    private volatile DefaultExceptionHandler exceptionHandler;
    /**
     * True only while reportCrash runs, so other code can tell a crash is being reported.
     */
    private volatile boolean handling = false;
    private final Object lock = new Object();

    public interface CrashListener {
        void onCrash(CrashInfo crash);
    }

    public CrashReporter() {
        Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A new handler is installed only when the current default is not already a
        // DefaultExceptionHandler. It is built before setDefaultUncaughtExceptionHandler so that
        // its constructor records the earlier default rather than itself.
        if (!(existingHandler instanceof DefaultExceptionHandler)) {
            this.exceptionHandler = new DefaultExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this.exceptionHandler);
        }
    }

    /**
     * Callers must hold lock. If the store returns null, an empty set is used, so later code can
     * use data.signatures without a null check.
     */
    private void ensureData() {
        if (this.data == null) {
            this.data = AgentCore.getInstance().getResourceStore().loadCrashSignatures();
            if (this.data == null) {
                this.data = new SignatureSet();
            }
        }
    }

    private SignatureSet loadData() {
        synchronized (this.lock) {
            ensureData();
        }
        // The field is read after the lock is released; by then it has been set once and is not
        // replaced afterwards.
        return this.data;
    }

    public void setListener(CrashListener listener) {
        this.listener = listener;
    }

    public void addToBlacklist(ArrayList<String> newBlackListData) {
        // The whole set is saved after each non-empty addition, so the stored blacklist matches
        // memory. Duplicates are handled by whatever collection signatures is.
        if (!CollectionUtils.isListEmpty(newBlackListData)) {
            synchronized (this.lock) {
                ensureData();
                this.data.signatures.addAll(newBlackListData);
                AgentCore.getInstance().getResourceStore().saveCrashSignatures(this.data);
            }
        }
    }

    /**
     * Lets callers report an exception through the same path as a real uncaught one, and choose
     * whether it also goes to the earlier handler.
     */
    public void dispatchException(Thread t, Throwable e, boolean callDefaultHandler) {
        this.exceptionHandler.handleUncaught(t, e, callDefaultHandler);
    }

    public boolean isHandling() {
        return this.handling;
    }

    public final class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previousHandler;

        public DefaultExceptionHandler() {
            this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        public void handleUncaught(Thread thread, Throwable throwable, boolean forward) {
            // handling is cleared before forwarding, because reportCrash never throws out of this
            // method.
            CrashReporter.this.handling = true;
            reportCrash(thread, throwable);
            CrashReporter.this.handling = false;
            if (forward && this.previousHandler != null) {
                this.previousHandler.uncaughtException(thread, throwable);
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            handleUncaught(thread, ex, true);
        }

        private void reportCrash(Thread thread, Throwable throwable) {
            if (CrashReporter.this.listener != null) {
                try {
                    CrashInfo crash = new CrashInfo(thread, throwable, false, null);
                    if (!StringUtils.isNullOrEmpty(crash.exception.name)) {
                        // Crashes whose exception name contains either marker are dropped without
                        // reaching the listener.
                        if (crash.exception.name.contains("JavaProxyThrowable")) {
                            DebugLogger.log(CrashReporter.TAG, "Got JavaProxyThrowable. Ignoring.", true);
                            return;
                        } else if (crash.exception.name.contains("react.common.JavascriptException")) {
                            DebugLogger.log(CrashReporter.TAG, "Got JavascriptException. Ignoring.", true);
                            return;
                        }
                    }
                    // A crash is skipped when every one of its signatures is already blacklisted.
                    // For example, signatures [a, b] against {a, b, c} are skipped, and [a, d] are
                    // reported. By Collection.containsAll, an empty signature list is always
                    // skipped.
                    if (CrashReporter.this.loadData().signatures.containsAll(crash.signatures)) {
                        DebugLogger.log(CrashReporter.TAG, "Got crash from black list", true);
                        return;
                    }
                    crash.timestamp = System.currentTimeMillis();
                    CrashReporter.this.listener.onCrash(crash);
                } catch (Exception e) {
                    DebugLogger.logError(CrashReporter.TAG, "Failed to handle crash", (Throwable) e);
                } catch (OutOfMemoryError e2) {
                    DebugLogger.logError(CrashReporter.TAG, "Failed to handle crash", (Throwable) e2);
                }
            }
        }
    }
}
