package app.billing;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;
import fontres.FontLoader;

/**
 * Makes the spannable text of the free-search countdown (variant 0 for lblPurchaseTimer, 1 for the
 * purchase panel's title; both alike): the "q" after the count is an icon glyph of the app's icon
 * font.
 */
public final class TimerSpannableFactory extends Spannable.Factory {
    public final MainActivity activity;

    public TimerSpannableFactory(MainActivity activity, int variant) {
        this.activity = activity;
    }

    @Override
    public Spannable newSpannable(CharSequence source) {
        SpannableString text = new SpannableString(source);
        int glyph = source.toString().indexOf(" q ") + 1;
        if (glyph > 0) {
            text.setSpan(new TypefaceSpan(FontLoader.load(activity, R.font.syrivex)), glyph, glyph + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
