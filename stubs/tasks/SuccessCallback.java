// Stand-in for Play tasks' success completion listener: runs the listener with the result on its executor.
package tasks;

import java.util.concurrent.Executor;

import listeners.ListenerAdapter;

public final class SuccessCallback {
    public final Executor executor;
    public final Object listener;

    public SuccessCallback(Executor executor, Object listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public void deliver(Object result) { executor.execute(() -> ((ListenerAdapter) listener).onSuccess(result)); }
}
