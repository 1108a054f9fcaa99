// Stand-in for Play tasks' TaskCompletionSource: owns the task (a) it completes.
package o4;

public final class f {
    public final ResultTask a = new ResultTask();
}
