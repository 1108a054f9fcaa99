package com.jalvibex.library;

import android.os.Handler;
import android.os.HandlerThread;

import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;

/**
 * Process-wide singleton that delivers lifecycle events one at a time on its own handler thread.
 */
public class LifecycleEventDispatcher {

    private static final LifecycleEventDispatcher instance = new LifecycleEventDispatcher();

    public static LifecycleEventDispatcher getInstance() {

        return instance;
    }

    private final HandlerThread thread = new HandlerThread("JalvibexLifecycleThread");
    private final Handler handler;

    private LifecycleEventListener listener;
    private final Object lock = new Object();

    private LifecycleEventDispatcher() {

        // The thread is started before getLooper() is called, which waits for the looper to exist;
        // the thread is never stopped.
        this.thread.start();

        this.handler = new Handler(this.thread.getLooper());
    }

    // Delivers the event to the current listener on the dispatcher thread.
    public void dispatchEvent(final LifecycleEventTypes event) {

        final LifecycleEventListener current;

        synchronized (this.lock)
        {
            // The listener is read under the lock at dispatch time, so a listener set later does
            // not receive events that were already queued.
            current = this.listener;
        }

        if (current != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    current.onEvent(event);
                }
            });
        }
    }

    public void setListener(LifecycleEventListener value) {

        synchronized (this.lock)
        {
            this.listener = value;
        }
    }
}
