package com.syrivex.word.search.generator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.billing.FruitLanguages;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import android.app.AlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TmpOwnJobs {
    @Test
    public void jobs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView picker = a.dictionaryView.findViewById(R.id.listView1);
        // pick French: rows: recent header(0), all header(1), en(2), fr(3)
        picker.performItemClick(picker.getAdapter().getView(3, null, picker), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LANG " + MainActivity.lblLanguage.getText() + " " + a.sharedPref.getString(MainActivity.defaultLocaleLanguageKey, "") + " lang_fr=" + a.sharedPref.getFloat("lang_fr", 0) + " dictVis=" + a.dictionaryView.getVisibility() + " rows=" + FruitLanguages.dictionaryRows.size());
        // chatbot shown for non subscriber
        System.out.println("CHAT " + a.isChatbotInflated() + " " + a.chatbotView.getVisibility());
        a.chatbotView.findViewById(R.id.lblCross).performClick();
        a.txt1.setText("My puzzle");
        System.out.println("TITLE " + a.wsTitle.getText() + " saved=" + a.sharedPref.getString(MainActivity.gameTitleSaveKey, ""));
        a.txt3.setText("cat"); a.lblAdd.performClick();
        a.txt3.setText("dog"); a.lblAdd.performClick();
        a.txt3.setText("bird"); a.lblAdd.performClick();
        System.out.println("WORDS " + MainActivity.wordList + " " + MainActivity.lblTotal.getText());
        a.txt3.setText(""); a.lblAdd.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("EMPTY alert " + (d != null ? shadowOf(d).getMessage() : null));
        // tap last word (position 3 with header 0)
        a.txt3.setText("fish");
        ListView lv = MainActivity.listViewMain;
        lv.performItemClick(null, 3, 3);
        System.out.println("SWAP " + MainActivity.wordList + " input=" + a.txt3.getText());
        // history: store two rows then open
        MainActivity.dbHelper.a("en", "T1", 2, "A\u2581B", "A\u2581B\u2582C\u2581D", "A\u2581-\u25810\u25810");
        MainActivity.dbHelper.a("fr", "T2", 1, "C", "C", "C\u2581-\u25810\u25810");
        a.findViewById(R.id.lblHistory1).performClick();
        System.out.println("HIST " + MainActivity.historyList.size() + " " + MainActivity.historyTotalView.getText() + " count=" + MainActivity.listViewHistory.getAdapter().getCount());
        View row = MainActivity.listViewHistory.getAdapter().getView(1, null, MainActivity.listViewHistory);
        a.historyCross.performClick();
        System.out.println("HIST closed " + a.historyView.getVisibility());
        a.findViewById(R.id.viewImport).performClick();
        System.out.println("IMPORT " + a.chatbotView.getVisibility());
        a.chatbotView.findViewById(R.id.lblCross).performClick();
        a.lblGenerate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GRID " + a.getPuzzleText().length() + " results=" + MainActivity.resultsText);
        AlertDialog ex = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("EXPORT dialog " + ex + " showing=" + (ex != null && ex.isShowing()));
        ex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PDF " + new java.io.File(a.getFilesDir(), "Word_Search.pdf").length() + " " + new java.io.File(a.getFilesDir(), "Word_Search_Solution.pdf").length());
        android.content.Intent started = shadowOf(a).getNextStartedActivity();
        System.out.println("SHARE " + started);
        System.out.println("DBROWS " + MainActivity.dbHelper.readAll().size());
        a.findViewById(R.id.lblClear).performClick();
        System.out.println("done");
    }
}
