// Stand-in for three merged Play classes: the review manager (b = review client, c_2 = main-thread handler), the billing params builders (kinds 12, 13) and the review connector's completion listener (kind 25).
package androidx.emoji2.text;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import com.google.android.gms.internal.ads.e1_2;
import com.google.android.gms.internal.ads.o8;

public final class q_2 implements o4.b_2 {
    public final int kind;
    public Object b;
    public Object c_2;

    /** The review manager around a review client. */
    public q_2(Object reviewClient) {
        kind = 0;
        b = reviewClient;
        c_2 = new Handler(Looper.getMainLooper());
    }

    /** A params builder: 13 product details params (b details, c_2 offer token), 12 billing flow params (b list, c_2 update params). */
    public q_2(int kind, boolean unused) { this.kind = kind; }

    /** Kind 25: removes a finished request from its connector. */
    public q_2(int kind, Object connector, Object completion) {
        this.kind = kind;
        b = connector;
        c_2 = completion;
    }

    /** build (kind 12) */
    public o8 g() { return new o8((List) b, (e1_2) c_2); }

    @Override
    public void c(o4.i_2 task) {
        p5.ServiceConnector connector = (p5.ServiceConnector) b;
        synchronized (connector.lock) {
            connector.pendingSources.remove(c_2);
        }
    }
}
