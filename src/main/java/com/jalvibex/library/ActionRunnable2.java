/*
 * Runs one of two overlay-update calls on a TouchOverlayMonitor, chosen by an integer code fixed
 * at construction.
 */
package com.jalvibex.library;

public final class ActionRunnable2 implements Runnable {
    public final int action;
    public final TouchOverlayMonitor target;

    public ActionRunnable2(TouchOverlayMonitor targetIn, int actionIn) {
        this.action = actionIn;
        this.target = targetIn;
    }

    @Override
    public final void run() {
        // Code 0 triggers the update; every other value, such as 1 or -5, falls to the default and
        // only requests one.
        switch (this.action) {
            case 0:
                TouchOverlayMonitor.triggerOverlayUpdate(this.target);
                break;
            default:
                TouchOverlayMonitor.requestOverlayUpdate(this.target);
                break;
        }
    }
}
