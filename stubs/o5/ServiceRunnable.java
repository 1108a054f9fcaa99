// Stand-in for the review connector's runnables: 1 runs a request on the connector's thread, 0 is the request itself, which has no Play service to ask and fails.
package o5;

public final class ServiceRunnable implements Runnable {
    private final Object owner;
    private final Object completion;
    private final Object next;
    private final int kind;

    public ServiceRunnable(Object owner, Object completion, Object next, int kind) {
        this.owner = owner;
        this.completion = completion;
        this.next = next;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) ((Runnable) next).run();
        else ((o4.TaskCompletion) completion).task.setException(new IllegalStateException("No review service to call"));
    }
}
