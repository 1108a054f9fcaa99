// Stand-in for Play services' PlatformVersion: API level checks.
package platform;

import android.os.Build;

public final class VersionHelper {
    public static boolean isAtLeastO() { return Build.VERSION.SDK_INT >= 26; }
}
