package com.syrivex.word.search.generator;

import static com.syrivex.word.search.generator.UserSteps.click;
import static com.syrivex.word.search.generator.UserSteps.dialog;
import static com.syrivex.word.search.generator.UserSteps.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchase panel, review prompt, update check and ads, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    private static void pass(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** The button of a product row (position 1, under the header), found by its text. */
    private static TextView button(ListView list, String text) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(text)) return (TextView) row.getChildAt(i);
        }
        throw new AssertionError("no " + text + " button");
    }

    /** Loads the example, waits out the free-search countdown and exports the PNGs; returns the dialog shown after it, if any. */
    private static AlertDialog exportExample(MainActivity activity) {
        click(activity.lblExample);
        pass(4);
        AlertDialog export = dialog();
        assertEquals(activity.getString(R.string.export), shadowOf(export).getTitle().toString());
        click(export.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        return dialog() == export ? null : dialog();
    }

    @Test
    public void purchasePanelOpensOnTheTwelfthAttemptAndBuyingLeavesTheUserUnpaid() {
        MainActivity activity = UserSteps.start("en");
        activity.sharedPref.edit().putInt(MainActivity.successAttemptKey, 11).commit();
        click(activity.lblExample);
        assertTrue(activity.isPurchaseInflated);
        assertEquals(View.GONE, activity.purchaseCross.getVisibility());
        assertEquals(View.VISIBLE, activity.lblPurchaseTimer.getVisibility());

        // Billing answers no product details: no purchase screen, the user stays unpaid.
        click(button(activity.purchaseListView1, activity.getString(R.string.buy)));
        click(button(activity.purchaseListView2, activity.getString(R.string.subscribe)));
        assertFalse(activity.isSubscribed());
        assertNull(dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(button(activity.purchaseListView1, activity.getString(R.string.buy)));
        assertEquals(activity.getString(R.string.internet_connection), message());

        click(activity.purchaseView.findViewById(R.id.lblTerms));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The panel counts the five free searches down and goes with them.
        pass(2);
        assertEquals(activity.buildTimerText(4), activity.purchaseTitle.getText().toString());
        // Only its "q" is drawn in the icon font.
        Spanned title = (Spanned) activity.purchaseTitle.getText();
        TypefaceSpan[] glyph = title.getSpans(0, title.length(), TypefaceSpan.class);
        assertEquals(1, glyph.length);
        assertEquals("q", title.subSequence(title.getSpanStart(glyph[0]), title.getSpanEnd(glyph[0])).toString());
        pass(5);
        assertFalse(activity.isPurchaseInflated);
        assertNull(activity.purchaseView.getParent());
        assertEquals(View.GONE, activity.lblPurchaseTimer.getVisibility());
    }

    @Test
    public void storedPurchaseRemovesTheWatermarkAndTheCountdown() throws Exception {
        MainActivity activity = UserSteps.start("en");
        assertEquals(activity.getString(R.string.app_name), activity.a4WaterMark1.getText().toString());
        // Billing hands a bought lifetime product to the purchases listener.
        activity.getBillingClient().purchasesListener.onPurchasesUpdated(new e2.c(0, ""),
                List.of(new Purchase("{\"productId\":\"" + MainActivity.proProductId + "\",\"purchaseState\":1}", "")));
        assertTrue(activity.isSubscribed());

        click(activity.lblExample);
        assertEquals(View.GONE, activity.lblPurchaseTimer.getVisibility());
        pass(3);
        assertEquals(activity.getString(R.string.export), shadowOf(dialog()).getTitle().toString());
        assertEquals("", activity.a4WaterMark1.getText().toString());
        assertEquals("", activity.a4WaterMark2.getText().toString());
    }

    @Test
    public void reviewPromptYesFindsNoStoreAndNotNowMovesTheNextPromptOut() {
        MainActivity activity = UserSteps.start("en");
        // Twelve earlier attempts and eight earlier "not now"s: the next interval is 34 days.
        activity.sharedPref.edit().putInt(MainActivity.successAttemptKey, 12).putInt(MainActivity.reviewRequestFibonacciIndexKey, 8).putLong(MainActivity.reviewRequestDateKey, 0L).commit();

        AlertDialog review = exportExample(activity);
        assertEquals(activity.getString(R.string.review_this_app) + "\n" + activity.getString(R.string.write_a_review), shadowOf(review).getMessage().toString());
        click(review.getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(shadowOf(activity).getNextStartedActivity());

        review = exportExample(activity);
        long now = System.currentTimeMillis();
        click(review.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(9, activity.sharedPref.getInt(MainActivity.reviewRequestFibonacciIndexKey, 0));
        assertEquals(34, (activity.sharedPref.getLong(MainActivity.reviewRequestDateKey, 0L) - now) / 86_400_000L);
        assertNull(exportExample(activity));
    }

    @Test
    public void startFindsNoUpdateAndTheAppGoesOnWithoutAds() {
        MainActivity activity = UserSteps.start("en");
        // The interstitial is polled 10 s after start and every 10 s after; no ad loads and nothing is shown.
        pass(70);
        assertNull(dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.sharedPref.getInt(activity.getUpdateVersionCodeKey(), -1));
        click(activity.lblExample);
        assertEquals(View.VISIBLE, activity.chatbotView.getVisibility());
        assertEquals(View.VISIBLE, activity.lblPurchaseTimer.getVisibility());
    }
}
