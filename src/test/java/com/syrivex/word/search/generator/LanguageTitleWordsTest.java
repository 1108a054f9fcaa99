package com.syrivex.word.search.generator;

import static com.syrivex.word.search.generator.UserSteps.click;
import static com.syrivex.word.search.generator.UserSteps.message;
import static com.syrivex.word.search.generator.UserSteps.press;
import static com.syrivex.word.search.generator.UserSteps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.billing.FruitLanguages;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Language, title and words on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTitleWordsTest {
    private static void addWords(MainActivity activity, String... words) {
        for (String word : words) { activity.txt3.setText(word); click(activity.lblAdd); }
    }

    private static String total(MainActivity activity, int n) { return " " + activity.getString(R.string.total) + " " + n + "/100"; }

    @Test
    public void pickedLanguageShowsIsStoredAndComesUnderRecent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.dictionaryCross);
        assertEquals(activity.getString(R.string.select_dict), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.dictionaryView.getVisibility());
        ListView picker = activity.dictionaryView.findViewById(R.id.listView1);
        // "recent", "all", then the table: French is row 3.
        picker.performItemClick(null, 3, 3);
        UserSteps.idle();
        assertEquals("French", MainActivity.lblLanguage.getText().toString());
        assertNotNull(MainActivity.imgLanguage.getDrawable());
        SharedPreferences prefs = activity.sharedPref;
        assertEquals("fr", prefs.getString(MainActivity.defaultLocaleLanguageKey, ""));
        assertEquals("fr.png", prefs.getString(MainActivity.flagFileNameKey, ""));
        assertEquals("French", prefs.getString(MainActivity.languageNameKey, ""));
        assertEquals(FruitLanguages.languages[1][5], prefs.getString(MainActivity.emptyPrefKey, ""));
        assertEquals(1f, prefs.getFloat("lang_fr", 0f), 0f);
        assertEquals(View.GONE, activity.dictionaryView.getVisibility());
        assertEquals(View.VISIBLE, activity.chatbotView.getVisibility());

        click(MainActivity.llLangauage);
        assertEquals(View.VISIBLE, activity.dictionaryView.getVisibility());
        assertEquals("fr", ((Object[]) picker.getItemAtPosition(1))[0]);
        assertEquals(activity.getString(R.string.all), ((Object[]) picker.getItemAtPosition(2))[0]);
        click(activity.dictionaryCross);
        assertEquals(View.GONE, activity.dictionaryView.getVisibility());
    }

    @Test
    public void titleIsCountedSavedLimitedTo50AndCleared() {
        MainActivity activity = start("en");
        activity.txt1.setText("Fruits");
        assertEquals(activity.getString(R.string.game_title) + " (6/50)", activity.wsTitle.getText().toString());
        assertEquals("Fruits", activity.sharedPref.getString(MainActivity.gameTitleSaveKey, ""));
        activity.txt1.setText("T".repeat(51));
        assertEquals(activity.getString(R.string.only_50_title), message());
        assertEquals("Fruits", activity.sharedPref.getString(MainActivity.gameTitleSaveKey, ""));
        press(AlertDialog.BUTTON_POSITIVE);
        click(activity.txt1Cross);
        assertEquals("", activity.txt1.getText().toString());
        assertEquals("", activity.sharedPref.getString(MainActivity.gameTitleSaveKey, "?"));
    }

    @Test
    public void addedWordsGoOnTopAndAreSaved() {
        MainActivity activity = start("en");
        activity.txt3.setText("apple");
        assertEquals(activity.getString(R.string.lbl_word2) + " (5/20)", activity.lbl_word2.getText().toString());
        assertEquals("apple", activity.sharedPref.getString(MainActivity.addTextSaveKey, ""));
        click(activity.lblAdd);
        addWords(activity, " pear ");
        assertEquals(Arrays.asList("PEAR", "APPLE"), MainActivity.wordList);
        assertEquals("PEAR\u2581APPLE", activity.sharedPref.getString(MainActivity.listTextSaveKey, ""));
        assertEquals(total(activity, 2), MainActivity.lblTotal.getText().toString());
        assertEquals(3, MainActivity.listViewMain.getCount());
        activity.txt3.setText("fig");
        click(activity.txt3Cross);
        assertEquals("", activity.txt3.getText().toString());
    }

    @Test
    public void addRefusesAnEmptyALongARepeatedAndA101stWord() {
        MainActivity activity = start("en");
        addWords(activity, "apple");
        String[] words = {"  ", "abcdefghijklmnopqrstu", "Apple"};
        int[] alerts = {R.string.word_can, R.string.only_20_word, R.string.already_added};
        for (int i = 0; i < words.length; i++) {
            addWords(activity, words[i]);
            assertEquals(words[i], activity.getString(alerts[i]), message());
        }
        assertEquals(Arrays.asList("APPLE"), MainActivity.wordList);
        for (int i = 1; i < 100; i++) addWords(activity, "w" + i);
        addWords(activity, "extra");
        assertEquals(activity.getString(R.string.only_50_word), message());
        assertEquals(100, MainActivity.wordList.size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tappedWordSwapsWithTheFieldDeleteRemovesAndClearAsksFirst() {
        MainActivity activity = start("en");
        addWords(activity, "apple", "pear", "kiwi");
        activity.txt1.setText("Fruits");
        activity.txt3.setText("fig");
        ListView list = MainActivity.listViewMain;
        // The total is row 0, so the last of the three words is row 3.
        list.performItemClick(null, 3, 3);
        UserSteps.idle();
        assertEquals("APPLE", activity.txt3.getText().toString());
        assertEquals(Arrays.asList("FIG", "KIWI", "PEAR"), MainActivity.wordList);
        assertEquals("FIG\u2581KIWI\u2581PEAR", activity.sharedPref.getString(MainActivity.listTextSaveKey, ""));
        // The delete glyph of the first word's row.
        click(((ViewGroup) list.getChildAt(1)).getChildAt(1));
        assertEquals(Arrays.asList("KIWI", "PEAR"), MainActivity.wordList);
        assertEquals("KIWI\u2581PEAR", activity.sharedPref.getString(MainActivity.listTextSaveKey, ""));
        assertEquals(total(activity, 2), MainActivity.lblTotal.getText().toString());

        click(activity.lblClear);
        assertEquals(activity.getString(R.string.clear), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, MainActivity.wordList.size());
        click(activity.lblClear);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, MainActivity.wordList.size());
        assertEquals("", activity.txt1.getText().toString());
        assertEquals("", activity.txt3.getText().toString());
        assertEquals("", activity.sharedPref.getString(MainActivity.listTextSaveKey, "?"));
        assertEquals(total(activity, 0), MainActivity.lblTotal.getText().toString());
    }
}
