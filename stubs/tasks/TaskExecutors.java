// Stand-in for Play tasks' TaskExecutors: the main-thread executor.
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor main = command -> new Handler(Looper.getMainLooper()).post(command);
}
