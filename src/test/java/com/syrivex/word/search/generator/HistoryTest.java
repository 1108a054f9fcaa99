package com.syrivex.word.search.generator;

import static com.syrivex.word.search.generator.UserSteps.click;
import static com.syrivex.word.search.generator.UserSteps.dialog;
import static com.syrivex.word.search.generator.UserSteps.message;
import static com.syrivex.word.search.generator.UserSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The history of exported puzzles, driven through MainActivity's own views and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private MainActivity activity;

    /** English picked in the first-open picker, then two exported puzzles stored (5x5 grids). */
    @Before
    public void startWithTwoStoredPuzzles() {
        activity = UserSteps.start("en");
        store("fr", "Animaux", "CHAT\u2581CHIEN", "CHATXHABCDIEFGHEJKLMNOPQR", "CHAT\u2581-\u25810\u25810\u2582CHIEN\u2581|\u25810\u25810");
        store("de", "Tiere", "KATZE\u2581HUND", "KATZEHUNDABCDEFGHIJKLMNOP", "KATZE\u2581-\u25810\u25810\u2582HUND\u2581-\u25811\u25810");
    }

    private static void store(String language, String title, String words, String letters, String results) {
        StringBuilder grid = new StringBuilder();
        for (int i = 0; i < 25; i++) grid.append(i == 0 ? "" : i % 5 == 0 ? "\u2582" : "\u2581").append(letters.charAt(i));
        MainActivity.dbHelper.a(language, title, words.split("\u2581").length, words, grid.toString(), results);
    }

    private ListView openHistory() {
        click(activity.findViewById(R.id.lblHistory1));
        return MainActivity.listViewHistory;
    }

    /** Taps a stored puzzle (position 0 is the total header) and answers the select_option dialog. */
    private void tap(ListView history, int position, int button) {
        history.performItemClick(history.getChildAt(position), position, position);
        assertEquals(activity.getString(R.string.select_option), message());
        press(button);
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

        click(activity.historyCross);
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
        click(activity.findViewById(R.id.lblAdd));

        tap(openHistory(), 2, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.export), shadowOf(dialog()).getTitle().toString());
        assertEquals("Tiere", activity.a4GameTitle.getText().toString());
        assertEquals("K", ((TextView) activity.viewFL.getChildAt(0)).getText().toString());
        assertEquals("H", ((TextView) activity.viewFL.getChildAt(5)).getText().toString());
        assertEquals(Arrays.asList("HUND", "KATZE"), MainActivity.wordList);

        press(AlertDialog.BUTTON_NEGATIVE);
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

        tap(history, 2, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.do_you_want_old), message());
        press(AlertDialog.BUTTON_POSITIVE);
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
            click(firstRow.getChildAt(firstRow.getChildCount() - 1));
            assertEquals(activity.getString(R.string.do_you_want), message());
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(left, MainActivity.dbHelper.readAll().size());
            assertEquals(left + 1, history.getAdapter().getCount());
            assertEquals(total(left), MainActivity.historyTotalView.getText().toString());
        }
        assertTrue(MainActivity.historyList.isEmpty());
    }
}
