package com.syrivex.word.search.generator;

import static com.syrivex.word.search.generator.UserSteps.click;
import static com.syrivex.word.search.generator.UserSteps.dialog;
import static com.syrivex.word.search.generator.UserSteps.message;
import static com.syrivex.word.search.generator.UserSteps.press;
import static com.syrivex.word.search.generator.UserSteps.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.billing.FruitLanguages;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The import panel and the example puzzle. */
@RunWith(RobolectricTestRunner.class)
public class ImportPanelAndExampleTest {
    private static void wait(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private static String guideline(MainActivity activity, String count) { return activity.getString(R.string.write_paste) + " (" + count + ")"; }

    @Test
    public void panelShowsExamplesCopiesThePromptAndFillsTheBox() {
        MainActivity activity = start("en");
        click(activity.lblCross);
        assertEquals(View.GONE, activity.chatbotView.getVisibility());
        click(activity.viewImport);
        assertEquals(View.VISIBLE, activity.chatbotView.getVisibility());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        click(activity.segment2);
        assertEquals(activity.getExampleTextsFr()[2], activity.lblPromptResultText.getText().toString());
        click(activity.lblPrompt);
        assertEquals("words with comma seperated type of fruit in french without numbering & bullets", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.prompt_copied), ShadowToast.getTextOfLatestToast());
        click(activity.segment1);
        click(activity.lblPromptExampleCopy);
        assertEquals("words with comma separated type of fruit without numbering & bullets", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(activity.lblPromptResultTry);
        assertEquals(activity.getExampleTextsEn()[2], activity.textView.getText().toString());
        assertEquals(guideline(activity, "20/100"), activity.lblTextGuideline.getText().toString());
        click(activity.lblClear1);
        assertEquals("", activity.textView.getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "owl, bee"));
        click(activity.lblPaste);
        assertEquals("owl, bee", activity.textView.getText().toString());
        assertEquals(guideline(activity, "2/100"), activity.lblTextGuideline.getText().toString());

        // The keyboard takes the lower half of the window: the prompt hides, and comes back with it gone.
        ViewGroup.LayoutParams params = activity.cl_All.getLayoutParams();
        params.height = activity.cl_All.getRootView().getHeight() / 2;
        activity.cl_All.setLayoutParams(params);
        UserSteps.idle();
        assertEquals(View.GONE, activity.scrollView.getVisibility());
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        activity.cl_All.setLayoutParams(params);
        UserSteps.idle();
        assertEquals(View.VISIBLE, activity.scrollView.getVisibility());
    }

    @Test
    public void addTakesPastedWordsRefusesLongOnesAndTrialWordsGoAgain() {
        MainActivity activity = start("en");
        StringBuilder tooMany = new StringBuilder();
        for (int i = 0; i <= 100; i++) tooMany.append("w").append(i).append(",");
        activity.textView.setText(tooMany);
        click(activity.lblAdd1);
        assertEquals(activity.getString(R.string.only_50_word), message());
        assertEquals(0, MainActivity.wordList.size());

        activity.textView.setText("cat, dog\n Bird,cat\nabcdefghijklmnopqrstu");
        click(activity.lblAdd1);
        assertEquals(activity.getString(R.string.word20) + "\nABCDEFGHIJKLMNOPQRSTU\n\n" + activity.getString(R.string.words_added) + " = 3", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("BIRD", "DOG", "CAT"), MainActivity.wordList);
        assertEquals("BIRD\u2581DOG\u2581CAT", activity.sharedPref.getString(MainActivity.listTextSaveKey, ""));
        assertEquals(" " + activity.getString(R.string.total) + " 3/100", MainActivity.lblTotal.getText().toString());
        assertEquals("ABCDEFGHIJKLMNOPQRSTU", activity.textView.getText().toString());

        // Not paid: closing the panel warns, and 5 s later the trial words are gone again.
        click(activity.lblCross);
        assertEquals(View.GONE, activity.chatbotView.getVisibility());
        assertEquals(activity.getString(R.string.added_word_will_remove), ShadowToast.getTextOfLatestToast());
        wait(5);
        assertEquals(0, MainActivity.wordList.size());
        assertEquals("", activity.sharedPref.getString(MainActivity.listTextSaveKey, "?"));
        assertEquals(" " + activity.getString(R.string.total) + " 0/100", MainActivity.lblTotal.getText().toString());
    }

    @Test
    public void examplePuzzleIsMadeFromTheSampleWordsAndOwnWordsComeBack() {
        MainActivity activity = start("en");
        click(activity.lblCross);
        activity.txt1.setText("Mine");
        for (String word : new String[] {"owl", "bee"}) { activity.txt3.setText(word); click(activity.lblAdd); }
        click(activity.lblExample);
        String sample = FruitLanguages.languages[0][5];
        assertEquals(sample.replace(" ", ", "), activity.textView.getText().toString());
        assertEquals(View.VISIBLE, activity.lblPurchaseTimer.getVisibility());
        wait(2);
        List<String> sampleWords = new ArrayList<>();
        for (String word : sample.split(" ")) sampleWords.add(word.toUpperCase(Locale.ROOT));
        assertEquals(sampleWords, MainActivity.wordList);
        assertEquals(activity.getString(R.string.word_search_example), activity.txt1.getText().toString());
        // The free-search countdown runs out, the puzzle is made and offered for export.
        wait(8);
        assertEquals(View.GONE, activity.lblPurchaseTimer.getVisibility());
        assertEquals(activity.getString(R.string.word_search_example), activity.a4GameTitle.getText().toString());
        assertEquals(activity.getString(R.string.export), shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("BEE", "OWL"), MainActivity.wordList);
        assertEquals("Mine", activity.txt1.getText().toString());
        assertEquals("BEE\u2581OWL", activity.sharedPref.getString(MainActivity.listTextSaveKey, ""));
    }
}
