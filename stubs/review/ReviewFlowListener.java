// Stand-in for the app's review-flow completion listener: the flow has ended either way, so it only logs.
package review;

import android.util.Log;

public final class ReviewFlowListener implements o4.b_2 {
    @Override
    public void c(o4.i_2 task) { Log.d("PlayCore", "review flow finished, success=" + task.d()); }
}
