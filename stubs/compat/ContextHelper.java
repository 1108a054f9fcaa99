// Stand-in for an obfuscated API-level helper that AppContextHolder passes display contexts through.
package compat;

import android.content.Context;

public final class ContextHelper {
    private ContextHelper() {
    }

    /**
     * Hands back the display-bound context itself, which is what AppContextHolder caches.
     */
    public static Context wrap(Context context) {
        return context;
    }
}
