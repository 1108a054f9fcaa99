// Stand-in for androidx.core's ResourcesCompat.getFont: hands on to Resources.getFont.
package a0;

import android.content.Context;
import android.graphics.Typeface;

public final class p_2 {
    public static Typeface a(Context context, int fontId) { return context.getResources().getFont(fontId); }
}
