// Stand-in for the app's interstitial loader: there is no ad service, so nothing loads and neither callback runs.
package ads;

import android.util.Log;

import com.syrivex.word.search.generator.MainActivity;

public final class InterstitialLoader {
    public static void load(MainActivity activity, Object onLoaded, Object onCredit) {
        Log.d("Ads", "interstitial not loaded: no ad service");
    }
}
