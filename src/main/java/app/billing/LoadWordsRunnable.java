/*
 * Runnable for loading a word list into MainActivity, with the list held in arr11.element. Mode 0
 * swaps in the new list, shows the example title, rebuilds the list adapter and total label, and
 * schedules the input text to be cleared after two seconds. Modes 1 to 3 form a retry chain: each
 * calls layoutWordGrid while the activity is not finishing and otherwise posts the next mode after
 * a delay. The chain ends at mode 4, which checks once more and stops.
 */
package app.billing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import java.util.Collection;
import java.util.List;

import p6.d_2;
import views.MainViews;
import y6.e_2;

import kotlin.jvm.internal.Ref;

public final class LoadWordsRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Ref.ObjectRef arr11;

    public LoadWordsRunnable(MainActivity activity, Ref.ObjectRef arr11, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.arr11 = arr11;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Ref.ObjectRef arr11 = this.arr11;
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                List pendingLanguages = FruitLanguages.pendingLanguages;
                List words = MainActivity.wordList;
                e_2.e("<set-?>", words);
                // Before anything is replaced, the current word list and input text are parked in
                // FruitLanguages.languageCodes and currentLanguage. The emptiness test below reads
                // that parked copy, not the new list.
                FruitLanguages.languageCodes = words;
                String inputText = mainActivity.getWordInput1().getText().toString();
                e_2.e("<set-?>", inputText);
                FruitLanguages.currentLanguage = inputText;
                TextView wordInput1 = mainActivity.getWordInput1();
                String string = mainActivity.getString(R.string.word_search_example);
                e_2.d("getString(R.string.word_search_example)", string);
                // The input is overwritten with the example string before the preferences write
                // below, so gameTitleSaveKey receives the example text.
                wordInput1.setText(MainActivity.toEditable(string));
                // arr11.element becomes the new word list. Only when the previous list was empty are it
                // and the example input written to preferences.
                MainActivity.wordList = (List) arr11.element;
                if (((Collection) FruitLanguages.languageCodes).size() == 0) {
                    SharedPreferences.Editor editor = mainActivity.getPreferences().edit();
                    // The list is stored as one string, built by d_2.w0 from a separator string
                    // and the words.
                    String joinedWords = d_2.w0("\u2581", MainActivity.wordList);
                    editor.putString(MainActivity.listTextSaveKey, joinedWords);
                    String savedText = mainActivity.getWordInput1().getText().toString();
                    editor.putString(MainActivity.gameTitleSaveKey, savedText);
                    // commit() writes synchronously on this thread, so the values are stored
                    // before the label and adapter are rebuilt.
                    editor.commit();
                }
                // Shows the count out of 100; for example, 12 words give " <total text> 12/100".
                MainViews.getTotalLabel().setText(" " + mainActivity.getString(R.string.total) + " " + ((Collection) MainActivity.wordList).size() + "/100");
                // The adapter receives the words as a String array, plus the screen width passed
                // through pxToDp.
                mainActivity.myAdapterList = new SearchListAdapter(mainActivity, (String[]) ((Collection) MainActivity.wordList).toArray(new String[0]), MainActivity.pxToDp(mainActivity.screenWidth));
                MainViews.getWordListView().setAdapter(mainActivity.getWordListAdapter());
                // MainActivityRunnable mode 3 empties the input text view two seconds later.
                new Handler(Looper.getMainLooper()).postDelayed(new MainActivityRunnable(mainActivity, 3), 2000L);
                // The search timer starts only when isSubscribed() returns true.
                if (mainActivity.isSubscribed()) {
                    mainActivity.startSearchTimer();
                    return;
                }
                return;
            }
            case 1: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                e_2.e("$arr11", arr11);
                // First attempt. If the activity is finishing, mode 2 is posted 500 ms later on
                // the main looper. Modes 2 and 3 wait 1000 ms each, so the chain spans at most 2.5
                // s before mode 4's final check.
                if (!mainActivity.isFinishing()) {
                    mainActivity.layoutWordGrid((List) arr11.element);
                    return;
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new LoadWordsRunnable(mainActivity, arr11, 2), 500L);
                    return;
                }
            }
            case 2: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                e_2.e("$arr11", arr11);
                if (!mainActivity.isFinishing()) {
                    mainActivity.layoutWordGrid((List) arr11.element);
                    return;
                } else if (!mainActivity.isFinishing()) {
                    mainActivity.layoutWordGrid((List) arr11.element);
                    return;
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new LoadWordsRunnable(mainActivity, arr11, 3), 1000L);
                    return;
                }
            }
            case 3: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                e_2.e("$arr11", arr11);
                if (!mainActivity.isFinishing()) {
                    mainActivity.layoutWordGrid((List) arr11.element);
                    return;
                } else if (!mainActivity.isFinishing()) {
                    mainActivity.layoutWordGrid((List) arr11.element);
                    return;
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new LoadWordsRunnable(mainActivity, arr11, 4), 1000L);
                    return;
                }
            }
            default: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                e_2.e("$arr11", arr11);
                // Last attempt: if the activity is still finishing, the list is not laid out and
                // nothing is rescheduled.
                if (!mainActivity.isFinishing()) {
                    mainActivity.layoutWordGrid((List) arr11.element);
                    return;
                }
                return;
            }
        }
    }
}
