// Stand-in for appcompat's AppCompatActivity: a plain android.app.Activity with the activity-result registry (h) and request counter (g) that MainActivity reads.
package compat;

import android.app.Activity;
import android.view.Display;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.activity.result.d_2;

public class CompatActivity extends Activity {
    public final ResultRegistry h = new ResultRegistry();
    public final AtomicInteger g = new AtomicInteger();

    /** The activity's display; a host whose activity context is not tied to a display gives the window manager's. */
    @Override
    public Display getDisplay() {
        try {
            return super.getDisplay();
        } catch (UnsupportedOperationException e) {
            return getWindowManager().getDefaultDisplay();
        }
    }

    /** Stand-in for ActivityResultRegistry: registers a contract and its callback under a key. */
    public static final class ResultRegistry {
        public final Map<String, d_2> launchers = new HashMap<>();

        public d_2 c(String key, Object owner, Object contract, Object callback) {
            d_2 launcher = new d_2(key, contract, callback);
            launchers.put(key, launcher);
            return launcher;
        }
    }
}
