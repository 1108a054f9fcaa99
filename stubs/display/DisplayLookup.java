// Stand-in for androidx.core's DisplayManagerCompat.getDisplay: hands on to DisplayManager.
package display;

import android.hardware.display.DisplayManager;
import android.view.Display;

public final class DisplayLookup {
    public static Display getDisplay(DisplayManager manager, int displayId) { return manager.getDisplay(displayId); }
}
