package com.syrivex.word.search.generator;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    private static MainActivity startWithLanguage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView picker = activity.dictionaryView.findViewById(R.id.listView1);
        picker.performItemClick(null, 2, 2);
        return activity;
    }

    /** Finds the row's button (the view with a click listener) by its text. */
    private static TextView button(ListView list, int position, String text) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView v = (TextView) row.getChildAt(i);
            if (v.getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no " + text + " button");
    }

    @Test
    public void purchasePanelOpensOnTheTwelfthAttemptAndBuyingLeavesTheUserUnpaid() {
        MainActivity activity = startWithLanguage();
        activity.sharedPref.edit().putInt(MainActivity.successAttemptKey, 11).commit();
        activity.lblExample.performClick();

        assertTrue(activity.isPurchaseInflated);
        assertEquals(View.VISIBLE, activity.lblPurchaseTimer.getVisibility());
        ListView products = activity.purchaseListView1;
        button(products, 1, activity.getString(R.string.buy)).performClick();
        button(activity.purchaseListView2, 1, activity.getString(R.string.subscribe)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isSubscribed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        button(products, 1, activity.getString(R.string.buy)).performClick();
        assertEquals(activity.getString(R.string.internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.purchaseView.findViewById(R.id.lblPrivacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());

        // The panel's countdown runs out with the free searches and removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(activity.isPurchaseInflated);
        assertEquals(null, activity.purchaseView.getParent());
        assertEquals(View.GONE, activity.lblPurchaseTimer.getVisibility());
    }

    /** Loads the example words, waits out the free-search countdown and exports the PNGs; returns the dialog that follows. */
    private static AlertDialog exportExample(MainActivity activity) {
        activity.lblExample.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AlertDialog export = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.export), shadowOf(export).getTitle().toString());
        export.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        return next == export ? null : next;
    }

    @Test
    public void reviewPromptYesFindsNoStoreAndNotNowMovesTheNextPromptOut() {
        MainActivity activity = startWithLanguage();
        // Twelve earlier attempts and eight earlier "not now"s: the next interval is 34 days.
        activity.sharedPref.edit().putInt(MainActivity.successAttemptKey, 12).putInt(MainActivity.reviewRequestFibonacciIndexKey, 8).putLong(MainActivity.reviewRequestDateKey, 0L).commit();

        AlertDialog review = exportExample(activity);
        assertEquals(activity.getString(R.string.review_this_app) + "\n" + activity.getString(R.string.write_a_review), shadowOf(review).getMessage().toString());
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        review = exportExample(activity);
        long now = System.currentTimeMillis();
        review.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, activity.sharedPref.getInt(MainActivity.reviewRequestFibonacciIndexKey, 0));
        long days = (activity.sharedPref.getLong(MainActivity.reviewRequestDateKey, 0L) - now) / 3_600_000L / 24;
        assertEquals(34, days);
        assertNull(exportExample(activity));
    }
}
