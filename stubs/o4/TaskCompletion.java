// Stand-in for Play tasks' TaskCompletionSource as the review connector uses it.
package o4;

public final class TaskCompletion {
    public final ResultTask task = new ResultTask();
}
