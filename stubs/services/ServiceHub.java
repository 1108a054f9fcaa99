// Stand-in for the app's ad helper and the shared app-update component: shows an interstitial only when one is loaded, which never happens here.
package services;

import android.app.Activity;
import android.util.Log;

public final class ServiceHub {
    public static androidx.fragment.app.d_2 updateFactory;

    public static void showInterstitial(Activity activity, Object onDismiss, Object onShow) {
        if (adstate.AdState.interstitialStatus != 2) Log.d("Ads", "no interstitial loaded");
    }
}
