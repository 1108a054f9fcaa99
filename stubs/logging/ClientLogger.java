// Stand-in for the Mobile Ads client logger: hands on to android.util.Log.
package logging;

import android.util.Log;

public final class ClientLogger {
    public static void error(String msg, Throwable t) { Log.e("Ads", msg, t); }
}
