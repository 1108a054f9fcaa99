/*
 * Builds one 300x70 dp row for each String[] item of the product list. Each row shows item[1] as
 * the large label, item[0] in a smaller box to its right, and a rounded button. The button reads
 * purchased or buy depending on a boolean preference under MainActivity.proProductId. Every tap on
 * the button goes to ItemClickListener with action 2, which checks the same preference again to
 * decide between a dialog and a billing request. Colors follow MainActivity.isDarkTheme, and
 * horizontal margins switch sides for right-to-left locales.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;
import y6.e_2;

import java.util.Locale;

// Builds rows of the product list: product info and a buy button
public final class ProductAdapter extends ArrayAdapter {
    public static final int DEFAULT_VALUE;
    /**
     * Read on each getView and shared with ItemClickListener, so the button text and the click
     * outcome depend on the same flag.
     */
    public final SharedPreferences prefs;
    /**
     * Row width in dp, used to place the right-hand views: item[0] at 300 - 100 = 200 dp and the
     * button at 300 - 95 = 205 dp from the leading edge.
     */
    public final int itemWidth;
    /**
     * Computed once from the default locale at construction, so a later locale change is not seen
     * by this adapter.
     */
    public final boolean isLtr;

    static {
        DEFAULT_VALUE = 0;
    }

    public ProductAdapter(Context context, String[][] strArr, SharedPreferences sharedPreferences) {
        // Both resource ids are -1 because getView builds every view in code; items must be
        // String[] with at least two elements.
        super(context, -1, -1, strArr);
        e_2.e("strings", strArr);
        e_2.b(context);
        this.itemWidth = 300;
        this.prefs = sharedPreferences;
        this.isLtr = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 0;
    }

    // Converts dp to px using the device's display density
    public static int dpToPx(int i) {
        Resources system = Resources.getSystem();
        // Truncates toward zero: 5 dp at density 1.5 gives 7 px, and 300 dp at density 2.0 gives
        // 600 px.
        return (int) (((float) i) * system.getDisplayMetrics().density);
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        e_2.e("parent", viewGroup);
        // The recycled view argument is ignored and a new FrameLayout is built on each call, so no
        // state carries over between rows.
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new AbsListView.LayoutParams(dpToPx(300), dpToPx(70)));
        if (MainActivity.isDarkTheme) {
            frameLayout.setBackgroundColor(Color.BLACK);
        } else {
            frameLayout.setBackgroundColor(Color.WHITE);
        }
        TextView textView = new TextView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(200), dpToPx(70));
        // Leading-edge margin is left in LTR and right in RTL, so the row mirrors without a
        // separate layout.
        if (this.isLtr) {
            layoutParams.leftMargin = dpToPx(5);
        } else {
            layoutParams.rightMargin = dpToPx(5);
        }
        layoutParams.topMargin = 0;
        textView.setLayoutParams(layoutParams);
        if (MainActivity.isDarkTheme) {
            textView.setTextColor(Color.WHITE);
        } else {
            textView.setTextColor(Color.parseColor("#FF5722"));
        }
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);
        frameLayout.addView(textView);
        Object item = getItem(i);
        e_2.b(item);
        // item[1] is the label and item[0] the smaller text; an item shorter than two elements
        // throws ArrayIndexOutOfBoundsException.
        textView.setText(((String[]) item)[1].toString());
        TextView textView2 = new TextView(getContext());
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(dpToPx(100), dpToPx(30));
        if (this.isLtr) {
            layoutParams2.leftMargin = dpToPx(this.itemWidth - 100);
        } else {
            layoutParams2.rightMargin = dpToPx(this.itemWidth - 100);
        }
        layoutParams2.topMargin = dpToPx(0);
        textView2.setLayoutParams(layoutParams2);
        textView2.setGravity(Gravity.CENTER);
        if (MainActivity.isDarkTheme) {
            textView2.setTextColor(Color.WHITE);
        } else {
            textView2.setTextColor(Color.parseColor("#FF5722"));
        }
        textView2.setTypeface(null, Typeface.BOLD);
        frameLayout.addView(textView2);
        Object item2 = getItem(i);
        e_2.b(item2);
        textView2.setText(((String[]) item2)[0].toString());
        TextView textView3 = new TextView(getContext());
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(dpToPx(90), dpToPx(40));
        if (this.isLtr) {
            layoutParams3.leftMargin = dpToPx(this.itemWidth - 95);
        } else {
            layoutParams3.rightMargin = dpToPx(this.itemWidth - 95);
        }
        // The 25 dp top margin puts the 40 dp button in the lower part of the 70 dp row, ending at
        // 65 dp, below the item[0] box, which spans 0 to 30 dp.
        layoutParams3.topMargin = dpToPx(25);
        textView3.setGravity(Gravity.CENTER);
        textView3.setLayoutParams(layoutParams3);
        textView3.setTextSize(12.0f);
        if (MainActivity.isDarkTheme) {
            textView3.setTextColor(Color.WHITE);
        } else {
            textView3.setTextColor(Color.parseColor("#FF5722"));
        }
        textView3.setTypeface(null, Typeface.BOLD);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Shape 0 is GradientDrawable.RECTANGLE; the 10 dp corner radius rounds it and the 1 dp
        // stroke draws the border.
        gradientDrawable.setShape(0);
        gradientDrawable.setCornerRadius((float) dpToPx(10));
        if (MainActivity.isDarkTheme) {
            gradientDrawable.setColor(Color.BLACK);
            gradientDrawable.setStroke(dpToPx(1), Color.WHITE);
        } else {
            gradientDrawable.setColor(Color.WHITE);
            gradientDrawable.setStroke(dpToPx(1), Color.parseColor("#F35F0D"));
        }
        textView3.setBackground(gradientDrawable);
        frameLayout.addView(textView3);
        // Only the label depends on the flag; the click listener is attached in both cases.
        if (this.prefs.getBoolean(MainActivity.proProductId, false)) {
            textView3.setText(getContext().getString(R.string.purchased));
        } else {
            textView3.setText(getContext().getString(R.string.buy));
        }
        textView3.setOnClickListener(new ItemClickListener(this, 2));
        return frameLayout;
    }
}
