package com.syrivex.word.search.generator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.app.AlertDialog;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TmpOwnJobs2 {
    @Test
    public void jobs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView picker = a.dictionaryView.findViewById(R.id.listView1);
        int hi = 2 + 13; // en at 2 ... hi is row 13
        picker.performItemClick(null, hi, hi);
        System.out.println("LANG " + MainActivity.lblLanguage.getText() + " " + a.sharedPref.getString(MainActivity.defaultLocaleLanguageKey, "") + " sample=" + a.sharedPref.getString("", ""));
        a.chatbotView.findViewById(R.id.lblCross).performClick();
        a.lblExample.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("EXAMPLE title=" + a.txt1.getText() + " words=" + MainActivity.wordList + " timerVis=" + a.lblPurchaseTimer.getVisibility() + " " + a.lblPurchaseTimer.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("AFTER timer: grid=" + a.getPuzzleText());
        System.out.println("results=" + MainActivity.resultsText);
        AlertDialog ex = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("EXPORT " + (ex != null && ex.isShowing()));
        if (ex != null) ex.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PNG " + new java.io.File(a.getFilesDir(), "Word_Search.png").length() + " restored words=" + MainActivity.wordList + " title=" + a.txt1.getText());
    }
}
