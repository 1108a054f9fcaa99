// Stand-in for Play's ReviewInfo implementation: the confirmation intent (a) and whether no UI is needed (b).
package o5;

import android.app.PendingIntent;

public final class b_2 extends a_2 {
    public final PendingIntent a;
    public final boolean b;

    public b_2(PendingIntent intent, boolean noUi) { a = intent; b = noUi; }
}
