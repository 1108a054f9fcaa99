package a0;

import android.content.SharedPreferences;

import java.util.Locale;

import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import app.billing.FruitLanguages;
import app.billing.SearchListAdapter;

/**
 * Runs 5 s after the import panel closes for a user who has not paid (mode 1): the words that user
 * added from the panel leave the word list again, as the added_word_will_remove toast said.
 */
public final class DelayedTask implements Runnable {
    public final int widthPx;
    public final int mode;
    public final MainActivity activity;

    public DelayedTask(int widthPx, int mode, MainActivity activity) {
        this.widthPx = widthPx;
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (mode != 1) return;
        // The panel stored each word as typed, and the list holds it upper-cased.
        for (String word : FruitLanguages.recentFruits) MainActivity.wordList.remove(word.toUpperCase(Locale.ROOT));
        FruitLanguages.recentFruits.clear();
        SharedPreferences.Editor editor = activity.getPreferences().edit();
        editor.putString(MainActivity.listTextSaveKey, String.join("\u2581", MainActivity.wordList));
        editor.commit();
        activity.myAdapterList = new SearchListAdapter(activity, MainActivity.wordList.toArray(new String[0]), MainActivity.pxToDp(widthPx));
        MainActivity.listViewMain.setAdapter(activity.myAdapterList);
        MainActivity.lblTotal.setText(" " + activity.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
    }
}
