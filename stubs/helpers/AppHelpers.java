// Stand-in for Play Billing's log-event builders and the app's review gate (asks only while a network is up, through views.MainViews).
package helpers;

import android.content.Context;
import views.MainViews;

public final class AppHelpers {
    public static Object successEvent(int operation) { return "success op=" + operation; }

    public static Object failureEvent(int reason, int operation, e2.c result) {
        return "failure reason=" + reason + " op=" + operation + " code=" + result.b + " " + result.a;
    }

    public static boolean canAskForReview(Context context) {
        return MainViews.isNetworkAvailable(context);
    }
}
