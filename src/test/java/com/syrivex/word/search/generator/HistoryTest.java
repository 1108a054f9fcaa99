package com.syrivex.word.search.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 8: the history of exported puzzles, driven through MainActivity's own views and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** English picked in the first-open picker, then two exported puzzles stored (5x5 grids). */
    @Before
    public void startWithTwoStoredPuzzles() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ListView) activity.dictionaryView.findViewById(R.id.listView1)).performItemClick(null, 2, 2);
        store("fr", "Animaux", "CHAT\u2581CHIEN", "CHATXHABCDIEFGHEJKLMNOPQR", "CHAT\u2581-\u25810\u25810\u2582CHIEN\u2581|\u25810\u25810");
        store("de", "Tiere", "KATZE\u2581HUND", "KATZEHUNDABCDEFGHIJKLMNOP", "KATZE\u2581-\u25810\u25810\u2582HUND\u2581-\u25811\u25810");
    }

    @After
    public void close() {
        controller.close();
    }

    private static void store(String language, String title, String words, String letters, String results) {
        StringBuilder grid = new StringBuilder();
        for (int i = 0; i < 25; i++) grid.append(i == 0 ? "" : i % 5 == 0 ? "\u2582" : "\u2581").append(letters.charAt(i));
        MainActivity.dbHelper.a(language, title, words.split("\u2581").length, words, grid.toString(), results);
    }

    private ListView openHistory() {
        activity.findViewById(R.id.lblHistory1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivity.listViewHistory;
    }

    private AlertDialog tap(ListView history, int position, int button) {
        history.performItemClick(history.getChildAt(position), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.select_option), shadowOf(dialog).getMessage().toString());
        return click(dialog, button);
    }

    /** Answers a dialog; its button handler runs on the main looper. */
    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String total(int n) {
        return " " + activity.getString(R.string.total) + " " + n;
    }

    @Test
    public void openListsEveryStoredPuzzleAndRereadsTheDatabaseOnReopen() {
        ListView history = openHistory();
        assertEquals(View.VISIBLE, activity.historyView.getVisibility());
        assertEquals(total(2), MainActivity.historyTotalView.getText().toString());
        assertEquals(3, history.getAdapter().getCount());
        assertEquals("Tiere\n2/100", ((TextView) ((ViewGroup) history.getChildAt(2)).getChildAt(0)).getText().toString());

        activity.historyCross.performClick();
        assertEquals(View.GONE, activity.historyView.getVisibility());
        store("en", "Fruit", "PEAR", "PEARXABCDEFGHIJKLMNOPQRST", "PEAR\u2581-\u25810\u25810");
        history = openHistory();
        assertEquals(View.VISIBLE, activity.historyView.getVisibility());
        assertEquals(4, history.getAdapter().getCount());
        assertEquals(total(3), MainActivity.historyTotalView.getText().toString());
    }

    @Test
    public void exportAgainLaysOutTheStoredGridThenGivesBackTheUsersOwnPuzzle() {
        activity.txt1.setText("Mine");
        activity.txt3.setText("owl");
        activity.findViewById(R.id.lblAdd).performClick();

        AlertDialog export = tap(openHistory(), 2, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.export), shadowOf(export).getTitle().toString());
        assertEquals("Tiere", activity.a4GameTitle.getText().toString());
        assertEquals("K", ((TextView) activity.viewFL.getChildAt(0)).getText().toString());
        assertEquals("H", ((TextView) activity.viewFL.getChildAt(5)).getText().toString());
        assertEquals(Arrays.asList("HUND", "KATZE"), MainActivity.wordList);

        click(export, AlertDialog.BUTTON_NEGATIVE);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals(Collections.singletonList("OWL"), MainActivity.wordList);
        assertEquals("Mine", activity.txt1.getText().toString());
        assertEquals("en", activity.sharedPref.getString(MainActivity.defaultLocaleLanguageKey, ""));
        assertEquals(2, MainActivity.dbHelper.readAll().size());
    }

    @Test
    public void addListTakesTitleWordsAndLanguageAskingFirstWhenTheListIsNotEmpty() {
        ListView history = openHistory();
        tap(history, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Animaux", activity.txt1.getText().toString());
        assertEquals(Arrays.asList("CHAT", "CHIEN"), MainActivity.wordList);
        assertEquals("French", MainActivity.lblLanguage.getText().toString());

        AlertDialog question = tap(history, 2, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.do_you_want_old), shadowOf(question).getMessage().toString());
        click(question, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tiere", activity.txt1.getText().toString());
        assertEquals(Arrays.asList("KATZE", "HUND"), MainActivity.wordList);
        assertEquals("de", activity.sharedPref.getString(MainActivity.defaultLocaleLanguageKey, ""));
        assertEquals(total(2) + "/100", MainActivity.lblTotal.getText().toString());
    }

    @Test
    public void deleteRemovesTheRowFromTheDatabaseAndTheListOneAfterAnother() {
        ListView history = openHistory();
        for (int left = 1; left >= 0; left--) {
            ViewGroup firstRow = (ViewGroup) history.getChildAt(1);
            firstRow.getChildAt(firstRow.getChildCount() - 1).performClick();
            AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.do_you_want), shadowOf(question).getMessage().toString());
            click(question, AlertDialog.BUTTON_POSITIVE);
            assertEquals(left, MainActivity.dbHelper.readAll().size());
            assertEquals(left + 1, history.getAdapter().getCount());
            assertEquals(total(left), MainActivity.historyTotalView.getText().toString());
        }
        assertTrue(MainActivity.historyList.isEmpty());
    }
}
