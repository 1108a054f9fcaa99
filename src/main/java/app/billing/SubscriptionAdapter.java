/*
 * Renders subscription offers as list rows, each built entirely in code. Each item is a string
 * array whose index 0 is the title and index 1 the description. A bordered price label acts as the
 * button and reads subscribed or subscribe depending on shared preferences. The stored expiry and
 * the current time are captured per row and passed, with the adapter, to a click listener. Colours
 * follow the activity's static dark-theme flag, read each time a row is built.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import runtime.Checks;
import kotlin.jvm.internal.Ref;

public final class SubscriptionAdapter extends ArrayAdapter {

    public static final int NONE = 0;
    /**
     * Row width in dp, used to right-align the title and price labels within the 300 dp row built
     * in getView.
     */
    public final int listWidth;
    public final SharedPreferences prefs;

    /**
     * Multiplies by the screen density and truncates; for example, 5 dp at density 2.625 gives
     * 13.125, stored as 13 px. It reads the system resources, not the adapter's context.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        Typeface defaultTypeface;

        Checks.checkParameter("parent", parent);
        defaultTypeface = null;
        // convertView is ignored, so a fresh row and all its children are created for every
        // position shown.
        FrameLayout view = new FrameLayout(getContext());
        view.setLayoutParams(new android.widget.AbsListView.LayoutParams(dpToPx(300), dpToPx(70)));

        if (MainActivity.isDarkTheme) {
            view.setBackgroundColor(-16777216);
        } else {
            view.setBackgroundColor(-1);
        }

        TextView txtRenew = new TextView(getContext());

        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(dpToPx(200), dpToPx(25));
        lp1.leftMargin = dpToPx(5);
        lp1.topMargin = dpToPx(45);

        txtRenew.setLayoutParams(lp1);
        txtRenew.setGravity(Gravity.CENTER);
        txtRenew.setTextSize(8);

        if (MainActivity.isDarkTheme) {
            txtRenew.setTextColor(Color.WHITE);
        } else {
            txtRenew.setTextColor(Color.parseColor("#FF5722"));
        }
        txtRenew.setTypeface(defaultTypeface, Typeface.BOLD);
        view.addView(txtRenew);
        txtRenew.setText(getContext().getString(R.string.subscription_renew));

        TextView txtDescription = new TextView(getContext());

        FrameLayout.LayoutParams lp0 = new FrameLayout.LayoutParams(dpToPx(200), dpToPx(70));
        lp0.leftMargin = dpToPx(5);
        lp0.topMargin = 0;
        txtDescription.setLayoutParams(lp0);
        txtDescription.setGravity(Gravity.CENTER);
        if (MainActivity.isDarkTheme) {
            txtDescription.setTextColor(Color.WHITE);
        } else {
            txtDescription.setTextColor(Color.parseColor("#FF5722"));
        }
        txtDescription.setTypeface(defaultTypeface, Typeface.BOLD);
        view.addView(txtDescription);
        // Items are cast to String[]. A null item fails the check, and an array with fewer than
        // two entries fails at the index.
        Object item = getItem(position);
        Checks.checkNotNull(item);
        txtDescription.setText(((String[]) item)[1].toString());

        TextView txtTitle = new TextView(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(180), dpToPx(30));
        // Starting at 115 dp with a 180 dp width, the title ends at 295 dp, leaving 5 dp on the
        // right of the 300 dp row. The price label below uses 205 plus 90 for the same edge.
        lp.leftMargin = dpToPx(this.listWidth - 5 - 180);
        lp.topMargin = dpToPx(0);

        txtTitle.setLayoutParams(lp);
        txtTitle.setGravity(Gravity.RIGHT);
        if (MainActivity.isDarkTheme) {
            txtTitle.setTextColor(Color.WHITE);
        } else {
            txtTitle.setTextColor(Color.parseColor("#FF5722"));
        }
        txtTitle.setTypeface(defaultTypeface, Typeface.BOLD);
        view.addView(txtTitle);
        Object item2 = getItem(position);
        Checks.checkNotNull(item2);
        txtTitle.setText(((String[]) item2)[0].toString());
        txtTitle.setTextSize(12);

        final TextView txtPrice = new TextView(getContext());
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(dpToPx(90), dpToPx(40));
        lp3.leftMargin = dpToPx(this.listWidth - 5 - 90);
        lp3.topMargin = dpToPx(25);

        txtPrice.setGravity(Gravity.CENTER);
        txtPrice.setLayoutParams(lp3);
        if (MainActivity.isDarkTheme) {
            txtPrice.setTextColor(Color.WHITE);
        } else {
            txtPrice.setTextColor(Color.parseColor("#FF5722"));
        }
        txtPrice.setTextSize(12);
        txtPrice.setTypeface(defaultTypeface, Typeface.BOLD);
        view.addView(txtPrice);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(dpToPx(10));
        if (MainActivity.isDarkTheme) {
            shape.setColor(-16777216);
            shape.setStroke(dpToPx(1), -1);
        } else {
            shape.setColor(-1);
            shape.setStroke(dpToPx(1), Color.parseColor("#F35F0D"));
        }
        txtPrice.setBackground(shape);

        // SimpleDateFormat uses the default locale and time zone here, so the stored expiry must
        // be written in this same pattern.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final Ref.ObjectRef otherDate = new Ref.ObjectRef();
        try {
            // The key joins the expiry key and product id with an underscore. A value that does
            // not parse raises ParseException, which is rethrown unchecked and escapes getView.
            otherDate.element = dateFormat.parse(this.prefs.getString(MainActivity.subscriptionExpiryKey + "_" + MainActivity.subsProductId, ""));
        } catch (ParseException e) {
            throw sneakyThrow(e);
        }

        // Both dates sit in mutable holders so the listener receives the same objects as this
        // method.
        final Ref.ObjectRef currentDate = new Ref.ObjectRef();
        currentDate.element = new Date();

        // The label reads subscribed only when the purchase flag is set and now is strictly before
        // the expiry. At the exact expiry millisecond it already reads subscribe.
        if (this.prefs.getBoolean(MainActivity.subsProductId, false) && ((Date) currentDate.element).getTime() < ((Date) otherDate.element).getTime()) {
            txtPrice.setText(getContext().getString(R.string.subscribed));
        } else {
            txtPrice.setText(getContext().getString(R.string.subscribe));
        }

        // The listener receives this adapter and the dates captured when this row was built.
        txtPrice.setOnClickListener(new SubscriptionClickListener(this, currentDate, otherDate));
        return view;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public SubscriptionAdapter(Context context, String[][] strScoreArr, SharedPreferences sharedpref) {
        // getView builds every row itself, so rows don't come from the resource ids passed here.
        super(context, -1, -1, strScoreArr);
        Checks.checkParameter("strings", strScoreArr);
        Checks.checkNotNull(context);
        this.listWidth = 300;
        this.prefs = sharedpref;
    }
}
