package app.billing;

import android.text.Spannable;
import android.text.SpannableString;

import com.syrivex.word.search.generator.MainActivity;

/**
 * Makes the spannable text of the free-search countdown: variant 0 for lblPurchaseTimer, 1 for the
 * purchase panel's title.
 */
public final class TimerSpannableFactory extends Spannable.Factory {
    public final MainActivity activity;
    public final int variant;

    public TimerSpannableFactory(MainActivity activity, int variant) {
        this.activity = activity;
        this.variant = variant;
    }

    @Override
    public Spannable newSpannable(CharSequence source) {
        return new SpannableString(source);
    }
}
