// Stand-in for Play's review-flow result receiver: completes the flow's task when the review screen answers.
package o5;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class c extends ResultReceiver {
    private final o4.f source;

    public c(Handler handler, o4.f source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) { source.a.f(null); }
}
