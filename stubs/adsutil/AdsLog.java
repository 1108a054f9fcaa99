// Stand-in for the Mobile Ads logger: hands on to android.util.Log.
package adsutil;

import android.util.Log;

public final class AdsLog {
    public static void error(String msg, Throwable t) { Log.e("Ads", msg, t); }

    public static void info(String msg) { Log.i("Ads", msg); }
}
