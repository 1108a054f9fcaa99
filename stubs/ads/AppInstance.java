// Stand-in for the Mobile Ads app singleton and its exception reporter, which logs.
package ads;

import android.util.Log;

public final class AppInstance {
    public static final AppInstance instance = new AppInstance();
    public final Reporter exceptionReporter = new Reporter();

    public static final class Reporter {
        public void h(String where, Throwable t) { Log.w("Ads", where, t); }
    }
}
