/*
 * Passes event-log traces on to JalvibexInternal. Every event is dropped until the instance
 * reports launched. After that, each "app_state" value is posted to the task executor, where it is
 * parsed as a VisibilityState and applied. Any Exception or OutOfMemoryError raised there is only
 * logged.
 */
package com.jalvibex.library;

/**
 * Forwards "app_state" events to JalvibexInternal on the task executor, only while it is launched.
 */
class AppStateListener implements EventListener {
    @Override
    public void onEvent(String name, Object value) {
        if (!JalvibexInternal.isLaunched(internal)) return;
        if ("app_state".equals(name)) {
            TaskExecutor.post(() -> handleAppState(value));
        }
    }

    final JalvibexInternal internal;

    public AppStateListener(JalvibexInternal internal) {
        this.internal = internal;
    }

    /**
     * Runs the handler directly on the caller's thread, without the launched check and without the
     * hop to the executor.
     */
    static void handleEvent(AppStateListener listener, Object state) {
        listener.handleAppState(state);
    }

    private void handleAppState(Object state) {
        try {
            JalvibexInternal.handleAppStateFor(internal, EventManager.VisibilityState.fromString(state.toString()));
        }
        catch (Exception | OutOfMemoryError e) {
            DebugLogger.error(JalvibexInternal.getLogTag(), "Failed to handle app state change.", e);
        }
    }
}
