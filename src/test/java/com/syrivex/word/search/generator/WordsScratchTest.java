package com.syrivex.word.search.generator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.billing.FruitLanguages;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordsScratchTest {
    static void p(Object o) { System.out.println("XX " + String.valueOf(o).replace("\n", "|")); }
    static String msg() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d == null ? "none" : (d.isShowing() + " " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage()); }

    @Test
    public void explore() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            // close before choosing
            a.dictionaryCross.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("close refused: " + msg() + " dict vis " + a.dictionaryView.getVisibility());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
            ListView picker = a.dictionaryView.findViewById(R.id.listView1);
            p("picker count " + picker.getAdapter().getCount() + " children " + picker.getChildCount());
            picker.performItemClick(null, 3, 3);
            shadowOf(Looper.getMainLooper()).idle();
            p("lang " + MainActivity.lblLanguage.getText() + " code " + a.sharedPref.getString(MainActivity.defaultLocaleLanguageKey, "") + " flag " + a.sharedPref.getString(MainActivity.flagFileNameKey, "") + " name " + a.sharedPref.getString(MainActivity.languageNameKey, "") + " sample " + a.sharedPref.getString("", "") + " count " + a.sharedPref.getFloat("lang_fr", 0) + " img " + MainActivity.imgLanguage.getDrawable());
            p("dict vis " + a.dictionaryView.getVisibility() + " chatbot " + a.isChatbotInflated() + " rows " + FruitLanguages.dictionaryRows.size() + " row1 " + FruitLanguages.dictionaryRows.get(1)[0]);
            a.lblCross.performClick(); // close chatbot
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity.llLangauage.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("dict again vis " + a.dictionaryView.getVisibility() + " count " + picker.getAdapter().getCount());
            a.dictionaryCross.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("dict closed vis " + a.dictionaryView.getVisibility());
            // title
            a.txt1.setText("Fruits");
            p("wsTitle " + a.wsTitle.getText() + " saved " + a.sharedPref.getString(MainActivity.gameTitleSaveKey, "?"));
            a.txt1.setText("123456789012345678901234567890123456789012345678901");
            p("title long: " + msg() + " saved " + a.sharedPref.getString(MainActivity.gameTitleSaveKey, "?"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
            a.txt1Cross.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("title after cross '" + a.txt1.getText() + "' " + a.wsTitle.getText() + " focus " + a.txt1.hasFocus());
            a.txt1.setText("Fruits");
            // word
            a.txt3.setText("apple");
            p("lbl_word2 " + a.lbl_word2.getText() + " saved " + a.sharedPref.getString(MainActivity.addTextSaveKey, "?"));
            a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            a.txt3.setText("pear");
            a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            a.txt3.setText("kiwi");
            a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("list " + MainActivity.wordList + " saved " + a.sharedPref.getString(MainActivity.listTextSaveKey, "?") + " total " + MainActivity.lblTotal.getText() + " adapter " + MainActivity.listViewMain.getAdapter().getCount());
            a.txt3.setText("");
            ShadowDialog.reset();
            a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("empty: " + msg());
            a.txt3.setText("pear");
            a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("dup: " + msg());
            a.txt3.setText("abcdefghijklmnopqrstu");
            p("long typing: " + msg());
            a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("long add: " + msg());
            a.txt3Cross.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("word after cross '" + a.txt3.getText() + "' focus " + a.txt3.hasFocus());
            // tap last word
            a.txt3.setText("fig");
            shadowOf(Looper.getMainLooper()).idle();
            ListView lv = MainActivity.listViewMain;
            p("lv count " + lv.getAdapter().getCount() + " children " + lv.getChildCount() + " h " + lv.getHeight() + " root " + a.cl_All.getHeight());
            lv.performItemClick(null, 3, 3);
            p("after tap last: list " + MainActivity.wordList + " input " + a.txt3.getText() + " saved " + a.sharedPref.getString(MainActivity.listTextSaveKey, "?") + " total " + MainActivity.lblTotal.getText());
            shadowOf(Looper.getMainLooper()).idle();
            p("lv children " + lv.getChildCount());
            View row = lv.getAdapter().getView(1, null, lv);
            p("row " + row);
            if (row instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) { View c = ((ViewGroup) row).getChildAt(j); p("  " + c + " " + (c instanceof TextView ? ((TextView) c).getText() : "") + " click " + c.hasOnClickListeners()); }
            if (row instanceof ViewGroup) ((ViewGroup) row).getChildAt(1).performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("after delete: list " + MainActivity.wordList + " saved " + a.sharedPref.getString(MainActivity.listTextSaveKey, "?") + " total " + MainActivity.lblTotal.getText());
            // 101st
            a.lblClear.performClick(); shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            p("clear: " + msg() + " buttons " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / " + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("after cancel list " + MainActivity.wordList + " title " + a.txt1.getText());
            a.lblClear.performClick(); shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("after clear list " + MainActivity.wordList + " title '" + a.txt1.getText() + "' word '" + a.txt3.getText() + "' saved '" + a.sharedPref.getString(MainActivity.listTextSaveKey, "?") + "' total " + MainActivity.lblTotal.getText());
            for (int i = 0; i < 100; i++) { a.txt3.setText("W" + i); a.lblAdd.performClick(); }
            p("100 " + MainActivity.wordList.size() + " total " + MainActivity.lblTotal.getText());
            a.txt3.setText("extra"); a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("101: " + msg() + " size " + MainActivity.wordList.size());
        }
    }

    @Test
    public void explore6() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = controller.get();
            ListView picker = a.dictionaryView.findViewById(R.id.listView1);
            picker.performItemClick(null, 2, 2);
            shadowOf(Looper.getMainLooper()).idle();
            p("chat vis " + a.chatbotView.getVisibility() + " guideline " + a.lblTextGuideline.getText());
            a.lblCross.performClick(); shadowOf(Looper.getMainLooper()).idle();
            a.viewImport.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("chat vis " + a.chatbotView.getVisibility() + " example " + a.lblPromptExample.getText());
            a.segment2.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("seg2 example " + a.lblPromptExample.getText() + " result " + a.lblPromptResultText.getText());
            a.lblPrompt.performClick(); shadowOf(Looper.getMainLooper()).idle();
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            p("clip " + cm.getPrimaryClip().getItemAt(0).getText() + " toast " + ShadowToast.getTextOfLatestToast());
            a.segment1.performClick(); shadowOf(Looper.getMainLooper()).idle();
            a.lblPromptExampleCopy.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("clip " + cm.getPrimaryClip().getItemAt(0).getText());
            a.lblPromptResultTry.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("try text " + a.textView.getText() + " guideline " + a.lblTextGuideline.getText());
            a.lblClear1.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("cleared '" + a.textView.getText() + "' " + a.lblTextGuideline.getText());
            cm.setPrimaryClip(android.content.ClipData.newPlainText("t", "cat, dog\nbird,cat\nabcdefghijklmnopqrstuvwxyz"));
            a.lblPaste.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("pasted " + a.textView.getText() + " " + a.lblTextGuideline.getText());
            a.lblAdd1.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("add: " + msg() + " list " + MainActivity.wordList + " saved " + a.sharedPref.getString(MainActivity.listTextSaveKey, "?") + " total " + MainActivity.lblTotal.getText() + " text " + a.textView.getText() + " " + a.lblTextGuideline.getText() + " recent " + FruitLanguages.recentFruits);
            a.lblCross.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("close: vis " + a.chatbotView.getVisibility() + " toast " + ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            p("after 6s list " + MainActivity.wordList + " saved " + a.sharedPref.getString(MainActivity.listTextSaveKey, "?") + " total " + MainActivity.lblTotal.getText());
            // example
            a.txt1.setText("Mine");
            a.txt3.setText("own"); a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            a.txt3.setText("two"); a.lblAdd.performClick(); shadowOf(Looper.getMainLooper()).idle();
            a.lblExample.performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("example: chat " + a.chatbotView.getVisibility() + " text " + a.textView.getText() + " " + a.lblTextGuideline.getText() + " timer " + a.lblPurchaseTimer.getVisibility() + " " + a.lblPurchaseTimer.getText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            p("2s: list " + MainActivity.wordList + " title " + a.txt1.getText() + " text '" + a.textView.getText() + "' timer " + a.lblPurchaseTimer.getText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            p("7s: dialog " + msg() + " timer " + a.lblPurchaseTimer.getVisibility() + " text '" + a.textView.getText() + "'");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
            p("after export: list " + MainActivity.wordList + " title " + a.txt1.getText() + " saved " + a.sharedPref.getString(MainActivity.listTextSaveKey, "?") + " started " + shadowOf(a).getNextStartedActivity() + " db " + MainActivity.dbHelper.readAll().size() + " dialog " + msg());
            if (d != null) p("buttons " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / " + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " / " + d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        }
    }
}
