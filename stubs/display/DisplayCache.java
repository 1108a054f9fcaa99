// Stand-in for androidx.core's DisplayManagerCompat: one instance per context, kept weakly.
package display;

import android.content.Context;

import java.util.WeakHashMap;

public final class DisplayCache {
    public static final WeakHashMap<Context, DisplayCache> instances = new WeakHashMap<>();
    public final Context context;

    public DisplayCache(Context context) { this.context = context; }
}
