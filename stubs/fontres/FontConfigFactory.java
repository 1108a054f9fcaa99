// Stand-in for an obfuscated emoji font configuration factory that a branch of the SDK's DeferredTask names.
package fontres;

import android.content.Context;

public final class FontConfigFactory {
    private FontConfigFactory() {
    }

    /**
     * No downloadable emoji font provider is known here, so there is no configuration.
     */
    public static androidx.emoji2.text.f create(Context context) {
        return null;
    }
}
