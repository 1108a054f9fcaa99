/*
 * Handles two kinds of button click against the word list that MainActivity keeps in its static
 * field wordList. In mode 0 the text of the input view is upper-cased, split on new lines and
 * commas, and de-duplicated; each word is then accepted, set aside as longer than 20 characters,
 * or set aside as already listed. Accepted words are prepended to wordList unless the total would
 * pass 100, and the outcome is shown in a dialog the user must dismiss with OK. The list is then
 * saved to preferences, and the list view, total label and guideline label are rebuilt. Any other
 * mode hides the chatbot view, may post a delayed task, and rebuilds the list view and total
 * label; both paths share MainActivity.wordList and FruitLanguages.recentFruits with the rest of
 * the app.
 */
package app.billing;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.internal.ads.f3_2;
import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import views.MainViews;
import e.b_2;
import f7.StringUtils2;
import f7.TextMatcher;
import p.StringBuilders;
import p6.CollectionUtils;
import x0.Log2;
import y6.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Chooses its behaviour from the mode given at construction; 0 is the add-words action and every
 * other value takes the default branch.
 */
public final class ButtonClickListener2 implements View.OnClickListener {

    /**
     * Switch key read on every click; only the value 0 has a branch of its own.
     */
    public final int mode;

    public ButtonClickListener2(int res, int mode, MainActivity mainActivity) {
        this.mode = mode;
        this.activity = mainActivity;
        this.res = res;
    }

    /**
     * Width in pixels that MainActivity.pxToDp converts when the list adapter is rebuilt; the
     * default branch also passes it to the delayed task.
     */
    public final int res;
    /**
     * Activity whose views, preferences and subscription state both branches read and change.
     */
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        int res = this.res;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                ListView listView = MainActivity.purchaseListStatic;
                // Throws before any view is touched if the captured activity is null.
                Intrinsics.checkNotNullParameter("this$0", mainActivity);

                MainActivity.hideKeyboard(mainActivity.getInputTextView());

                List<String> mutableListOf2 = new ArrayList();
                // The whole parse runs only while fewer than 100 words are held; at 100 or more
                // the click does nothing but hide the keyboard.
                if (MainActivity.wordList.size() < 100) {
                    MainActivity.wordList.clear();
                    // Upper-casing with Locale.ROOT gives the same result on any device language,
                    // so later duplicate checks compare one spelling.
                    String upperCase2 = mainActivity.getInputTextView().getText().toString().toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue("this as java.lang.String).toUpperCase(Locale.ROOT)", upperCase2);
                    // Words are separated by new lines and commas; duplicates are dropped
                    List<String> hasMixOfSeparators2 = StringUtils2.split(upperCase2, new String[]{"\n"});
                    List<String> mutableListOf3 = new ArrayList();
                    // Example: input "cat, dog\ncat" becomes lines "CAT, DOG" and "CAT", then the
                    // pieces CAT, DOG and CAT; the second CAT fails the contains check and
                    // mutableListOf3 ends as CAT, DOG.
                    for (String str : hasMixOfSeparators2) {
                        String upperCase3 = str.toUpperCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue("this as java.lang.String).toUpperCase(Locale.ROOT)", upperCase3);
                        List split2 = StringUtils2.split(upperCase3, new String[]{","});
                        Object[] array2 = ((Collection) CollectionUtils.flatten((Iterable) split2)).toArray(new String[0]);
                        ArrayList<String> arrayList2 = new ArrayList(array2.length);
                        for (Object obj : array2) {
                            arrayList2.add(StringUtils2.trim((String) obj).toString());
                        }
                        if (arrayList2.size() > 0) {
                            int i4 = 0;
                            int lastIndex3 = arrayList2.size() - 1;
                            if (lastIndex3 >= 0) {
                                while (true) {
                                    // First occurrence wins and input order is kept; contains is a
                                    // linear scan over the words collected so far.
                                    if (!mutableListOf3.contains(arrayList2.get(i4)))
                                        mutableListOf3.add(arrayList2.get(i4));
                                    if (i4 == lastIndex3) break;
                                    i4++;
                                }
                            }
                        }
                    }
                    // Sorts each unique word into one of three groups: str3 collects too-long
                    // words, str2 collects words already in wordList, and mutableListOf2 holds the
                    // words to add.
                    int lastIndex4 = mutableListOf3.size() - 1;
                    String str = "";
                    String str2 = "";
                    String str3 = "";
                    if (lastIndex4 >= 0) {
                        int i5 = 0;
                        while (true) {
                            // Empty strings left by splitting, such as a blank line, are skipped
                            // and reported in no group.
                            if (!Intrinsics.areEqual(mutableListOf3.get(i5), "")) {
                                // A word of 21 or more characters is never added; it is only
                                // listed in the dialog and returned to the input field.
                                if (mutableListOf3.get(i5).length() > 20) {
                                    str3 = Log2.appendWithSeparator(
                                            StringBuilders.fromString(str3),
                                            mutableListOf3.get(i5), ", ");
                                } else if (MainActivity.wordList.contains(mutableListOf3.get(i5))) {
                                    str2 = Log2.appendWithSeparator(
                                            StringBuilders.fromString(str2),
                                            mutableListOf3.get(i5), ", ");
                                } else {
                                    mutableListOf2.add(mutableListOf3.get(i5));
                                }
                            }
                            if (i5 == lastIndex4) break;
                            i5++;
                        }
                    }
                    // Strips the separator left after the last appended word before the text is
                    // shown.
                    if (TextMatcher.hasTrailingSeparator(str3)) {
                        str3 = StringUtils2.removeTrailingSeparator(StringUtils2.removeTrailingSeparator(str3));
                    }
                    if (TextMatcher.hasTrailingSeparator(str2)) {
                        str2 = StringUtils2.removeTrailingSeparator(StringUtils2.removeTrailingSeparator(str2));
                    }
                    // With 90 words held and 11 accepted, 90 + 11 = 101 > 100, so the alert is
                    // shown and none of the 11 is added; with 10 accepted the sum is exactly 100
                    // and all are added.
                    if (MainActivity.wordList.size() + mutableListOf2.size() > 100) {
                        mainActivity.showOnly50WordsAlert();
                    } else {
                        int i6 = mutableListOf2.size() - 1;
                        if (i6 >= 0) {
                            int i7 = 0;
                            while (true) {
                                List<String> list13 = MainActivity.wordList;
                                String upperCase6 = mutableListOf2.get(i7)
                                        .toUpperCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue("this as java.lang.String).toUpperCase(Locale.ROOT)", upperCase6);
                                // Inserting at index 0 puts the newest word on top: accepted CAT
                                // then DOG leave the list starting DOG, CAT.
                                list13.add(0, upperCase6);
                                // Words added without a subscription are recorded in
                                // FruitLanguages.recentFruits, which the default branch checks
                                // before scheduling its delayed task.
                                if (!mainActivity.isSubscribed()) {
                                    FruitLanguages.recentFruits.add(mutableListOf2.get(i7));
                                }
                                if (i7 == i6) break;
                                i7++;
                            }
                        }
                        // With nothing rejected, the dialog reports only how many words were
                        // added.
                        if ((str3 + str2).length() == 0) {
                            f3_2 alertDialog = new f3_2(mainActivity);
                            alertDialog.q(R.string.alert);

                            StringBuilder sb = new StringBuilder();
                            sb.append(mainActivity.getString(R.string.words_added));
                            sb.append(" = ");
                            sb.append(mutableListOf2.size());
                            String message = sb.toString();

                            ((b_2) alertDialog.b).f = message;
                            alertDialog.p(R.string.ok,
                                    new ButtonClickListener(0));
                            Dialog alertDialog2 = alertDialog.g();
                            // Cannot be dismissed by back or outside touch, so the OK button is
                            // the only way out.
                            alertDialog2.setCancelable(false);
                            alertDialog2.show();

                        } else {
                            // Builds the message in sections separated by a blank line: too-long
                            // words, then already-listed words, then the added count.
                            if (str3.length() != 0) {
                                str = mainActivity.getString(R.string.word20) + "\n" + str3;
                            }
                            if (str.length() == 0) {
                                if (str2.length() != 0) {
                                    str = StringBuilders.fromString(str).append(
                                            mainActivity.getString(R.string.word_already)).append('\n').append(
                                            str2).toString();
                                }
                            } else if (str2.length() != 0) {
                                str = StringBuilders.fromStringWithSuffix(str, "\n\n").append(
                                        mainActivity.getString(R.string.word_already)).append('\n').append(
                                        str2).toString();
                            }

                            // Example: one too-long word XYZ and two added words give word20, XYZ
                            // on the next line, a blank line, then words_added = 2.
                            String message2 = StringBuilders.fromStringWithSuffix(str, "\n\n").append(
                                    mainActivity.getString(R.string.words_added)).append(" = ").append(
                                    mutableListOf2.size()).toString();

                            f3_2 alertDialog3 = new f3_2(mainActivity);
                            alertDialog3.q(R.string.unable_2_add);
                            ((b_2) alertDialog3.b).f = message2;
                            alertDialog3.p(R.string.ok,
                                    new ButtonClickListener(0));
                            Dialog alertDialog4 = alertDialog3.g();
                            alertDialog4.setCancelable(false);
                            alertDialog4.show();
                        }
                    }
                    // Saves the list joined with "▁" on every run of this branch, including after
                    // the limit alert; commit writes synchronously before the UI refresh.
                    SharedPreferences.Editor edit2 = mainActivity.getPreferences().edit();
                    edit2.putString(MainActivity.listTextSaveKey, CollectionUtils.join("▁", MainActivity.wordList));
                    edit2.commit();
                    // Words that were not added stay in the input field
                    if (str2.length() > 0) {
                        // Too-long words come first; when both groups are present they are joined
                        // with ",   " between them.
                        if (str3.length() == 0) {
                            str3 = str3.concat(str2);
                        } else {
                            str3 = com.googlecode.mp4parsercopy.authoring.tracks.h265.a_2.k(str3, ",   ", str2);
                        }
                    }
                    // Shows the held count against the 100 limit, for example " <total> 12/100".
                    MainViews.getTotalLabel().setText(" " + mainActivity.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");

                    String[] wordListArray = MainActivity.wordList.toArray(new String[0]);
                    // The adapter gets an array copy of wordList, so later changes to the list
                    // show only after the adapter is rebuilt like this.
                    mainActivity.myAdapterList = new SearchListAdapter(mainActivity, wordListArray, MainActivity.pxToDp(res));

                    MainViews.getWordListView().setAdapter(mainActivity.getWordListAdapter());
                    // The input keeps only the rejected words; accepted words leave the field.
                    mainActivity.getInputTextView().setText(str3);
                    TextView textView = mainActivity.lblTextGuideline;
                    // Reading lblTextGuideline before it is set throws an
                    // UninitializedPropertyAccessException instead of a NullPointerException.
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lblTextGuideline");
                        throw null;
                    }

                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(mainActivity.getString(R.string.write_paste));
                    sb3.append(" (");
                    // The count is taken from the input after it was replaced, so it reflects only
                    // the words still waiting, shown against 30.
                    sb3.append(MainActivity.countWords(mainActivity.getInputTextView().getText().toString()));
                    sb3.append("/30)");
                    textView.setText(sb3.toString());
                }
                return;
            default:
                ListView listView2 = MainActivity.purchaseListStatic;
                Intrinsics.checkNotNullParameter("this$0", mainActivity);
                // 8 is View.GONE, so the chatbot view also stops taking layout space.
                mainActivity.getChatbotView().setVisibility(8);
                // The toast and delayed task happen only for a non-subscriber who has added words
                // in mode 0.
                if (FruitLanguages.recentFruits.size() != 0 && !mainActivity.isSubscribed()) {
                    // The duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(mainActivity,
                            R.string.added_word_will_remove, 1).show();
                    // Runs on the main thread 5000 ms later, receiving the same pixel width and
                    // the activity.
                    new Handler(Looper.getMainLooper()).postDelayed(new a0.DelayedTask(res, 1, mainActivity), 5000L);
                }
                // Refreshes the list view and total with the same steps as mode 0 but leaves the
                // input field unchanged.
                String[] wordListArray2 = MainActivity.wordList.toArray(new String[0]);
                mainActivity.myAdapterList = new SearchListAdapter(mainActivity, wordListArray2, MainActivity.pxToDp(res));

                MainViews.getWordListView().setAdapter(mainActivity.getWordListAdapter());
                MainViews.getTotalLabel().setText(" " + mainActivity.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
                return;
        }
    }
}
