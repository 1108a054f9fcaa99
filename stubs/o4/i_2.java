// Stand-in for Play tasks' Task: completes once with a result or an exception and then tells its listeners.
package o4;

import java.util.ArrayList;
import java.util.List;

public class i_2 {
    private boolean complete;
    private Object result;
    private Exception exception;
    private final List<b_2> listeners = new ArrayList<>();

    /** isSuccessful */
    public synchronized boolean d() { return complete && exception == null; }

    /** getResult */
    public synchronized Object c() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Exception getException() { return exception; }

    /** setResult */
    public void f(Object value) { finish(value, null); }

    protected void finish(Object value, Exception error) {
        List<b_2> toCall;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = error;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (b_2 listener : toCall) listener.c(this);
    }

    /** addOnCompleteListener */
    public i_2 a(b_2 listener) {
        synchronized (this) {
            if (!complete) { listeners.add(listener); return this; }
        }
        listener.c(this);
        return this;
    }
}
