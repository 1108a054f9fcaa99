// Stand-in for androidx.core's ResourcesCompat.getFont (another name for a0.p_2.a).
package fontres;

import android.content.Context;
import android.graphics.Typeface;

public final class FontLoader {
    public static Typeface load(Context context, int fontId) { return a0.p_2.a(context, fontId); }
}
