// Stand-in for Material's MaterialColors: resolves a theme colour and layers a colour over another with an alpha.
package d6;

import android.util.TypedValue;
import android.view.View;

public final class j_2 {
    public static int m(View view, int attr) {
        TypedValue value = new TypedValue();
        if (!view.getContext().getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalArgumentException("Theme has no value for attribute " + attr);
        }
        return value.resourceId != 0 ? view.getContext().getColor(value.resourceId) : value.data;
    }

    public static int r(int background, int overlay, float alpha) {
        int a = Math.round(android.graphics.Color.alpha(overlay) * alpha);
        int inv = 255 - a;
        int r = (android.graphics.Color.red(overlay) * a + android.graphics.Color.red(background) * inv) / 255;
        int g = (android.graphics.Color.green(overlay) * a + android.graphics.Color.green(background) * inv) / 255;
        int b = (android.graphics.Color.blue(overlay) * a + android.graphics.Color.blue(background) * inv) / 255;
        return android.graphics.Color.argb(android.graphics.Color.alpha(background), r, g, b);
    }
}
