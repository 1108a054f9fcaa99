// Stand-in for androidx.core's CompoundButtonCompat: hands on to the platform button tint.
package n0;

import android.content.res.ColorStateList;
import android.widget.CompoundButton;

public final class c {
    public static ColorStateList a(CompoundButton button) { return button.getButtonTintList(); }

    public static void c(CompoundButton button, ColorStateList tint) { button.setButtonTintList(tint); }
}
