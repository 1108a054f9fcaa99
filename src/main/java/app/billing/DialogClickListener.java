/*
 * Handles dialog button presses for MainActivity, choosing the action from the mode fixed at
 * construction. Modes 0, 3 and 4 only open the keyboard on a title or text input; mode 1 empties
 * the shared word list, both inputs and three saved preference values before requesting an
 * interstitial, and mode 2 requests the interstitial alone. Modes 5 and 6 save the puzzle and
 * solution bitmaps and offer the files through a share chooser. Modes 5, 6 and 7 then settle two
 * activity flags: resetPending puts back FruitLanguages.languageCodes and saves it,
 * restoreDefaults swaps in FruitLanguages.pendingLanguages, and both flags end cleared. Any other
 * mode starts an in-app review request through the Play Core review client and attaches
 * BillingCallbacks to the resulting task.
 */
package app.billing;

import a3.PlayCoreLogger;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.emoji2.text.q_2;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.ads.db0;
import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import views.MainViews;
import f7.TextMatcher;
import services.ServiceHub;
import p6.CollectionUtils;
import y6.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Modes 0 to 7 have their own cases; any other value, negatives included, reaches the review
 * request.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the case run by onClick; the button index passed to onClick is not used.
     */
    public final int mode;

    public DialogClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    /**
     * Activity whose inputs, bitmaps, flags and preferences every case works on.
     */
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                ListView listView = MainActivity.purchaseListStatic;
                MainActivity mainActivity = this.activity;
                // Throws before any work if the captured activity is null, as in every case.
                Intrinsics.checkNotNullParameter("this$0", mainActivity);
                // Modes 0 and 4 both open the keyboard for getWordInput1, and mode 3 does so for
                // getWordInput3.
                MainActivity.showKeyboard(mainActivity.getWordInput1());
                return;

            case 1:
                DialogClickListener this_clearWords = this;
                ListView listView2 = MainActivity.purchaseListStatic;
                MainActivity mainActivity2 = this_clearWords.activity;
                Intrinsics.checkNotNullParameter("this$0", mainActivity2);
                // list is the same object as MainActivity.wordList, so clearing it empties the
                // shared list for everyone holding that reference, including
                // FruitLanguages.languageCodes or pendingLanguages if a reset or restore assigned
                // one of them to wordList.
                List<String> list = MainActivity.wordList;
                list.clear();
                mainActivity2.getWordInput1().setText(MainActivity.toEditable(""));
                mainActivity2.getWordInput3().setText(MainActivity.toEditable(""));
                // After the clear this shows a count of 0/100.
                MainViews.getTotalLabel().setText(" " + mainActivity2.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
                String[] wordList2 = (String[]) list.toArray(new String[0]);
                // Rebuilt from an empty array, so the list view shows no words.
                mainActivity2.myAdapterList = new SearchListAdapter(mainActivity2, wordList2, MainActivity.pxToDp(mainActivity2.screenWidth));
                MainViews.getWordListView().setAdapter(mainActivity2.getWordListAdapter());

                MainActivity.hideKeyboard(mainActivity2.getWordInput1());
                MainActivity.hideKeyboard(mainActivity2.getWordInput3());
                // Title, text and list values are blanked and committed synchronously before the
                // interstitial starts, so a restart after this point restores an empty puzzle.
                SharedPreferences.Editor edit = mainActivity2.getPreferences().edit();
                edit.putString(MainActivity.gameTitleSaveKey, "");
                edit.putString(MainActivity.addTextSaveKey, "");
                edit.putString(MainActivity.listTextSaveKey, "");
                edit.commit();

                // Both callbacks target methods on the activity, one for when the interstitial is
                // dismissed and one for when it shows; the last argument differs in each case that
                // builds them (10 to 13).
                MainActivityCallback mainActivityCallback = new MainActivityCallback(mainActivity2, "interstitialDismissCallBack", "interstitialDismissCallBack()V", 10);
                MainActivityCallback mainActivityCallback2 = new MainActivityCallback(mainActivity2, "interstitialShowCallBack", "interstitialShowCallBack()V", 11);
                ServiceHub.showInterstitial(mainActivity2, mainActivityCallback, mainActivityCallback2);
                return;

            case 2:
                DialogClickListener this_clearWords2 = this;
                ListView listView3 = MainActivity.purchaseListStatic;
                MainActivity mainActivity3 = this_clearWords2.activity;
                Intrinsics.checkNotNullParameter("this$0", mainActivity3);
                // Mode 2 requests the same interstitial without clearing anything.
                MainActivityCallback mainActivityCallback3 = new MainActivityCallback(mainActivity3, "interstitialDismissCallBack", "interstitialDismissCallBack()V", 12);
                MainActivityCallback mainActivityCallback4 = new MainActivityCallback(mainActivity3, "interstitialShowCallBack", "interstitialShowCallBack()V", 13);
                ServiceHub.showInterstitial(mainActivity3, mainActivityCallback3, mainActivityCallback4);
                return;

            case 3:
                ListView listView4 = MainActivity.purchaseListStatic;
                MainActivity mainActivity4 = this.activity;
                Intrinsics.checkNotNullParameter("this$0", mainActivity4);
                MainActivity.showKeyboard(mainActivity4.getWordInput3());
                return;

            case 4:
                ListView listView5 = MainActivity.purchaseListStatic;
                MainActivity mainActivity5 = this.activity;
                Intrinsics.checkNotNullParameter("this$0", mainActivity5);
                MainActivity.showKeyboard(mainActivity5.getWordInput1());
                return;

            case 5:
                // Export puzzle and solution as PDF and share them
                ListView listView6 = MainActivity.purchaseListStatic;
                MainActivity mainActivity6 = this.activity;
                Intrinsics.checkNotNullParameter("this$0", mainActivity6);

                // Both bitmaps must exist before export; if the puzzle has not been drawn,
                // UninitializedPropertyAccessException is thrown and nothing is saved or shared.
                Bitmap bitmap5 = mainActivity6.wordsearchBitmap;
                if (bitmap5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("wordsearchBitmap");
                    throw null;
                }
                // Spaces in the title become underscores: "My Puzzle" is saved as My_Puzzle, and
                // the solution as My_Puzzle_Solution.
                mainActivity6.saveBitmapAsPdf(bitmap5, TextMatcher.replace(mainActivity6.getWordInput1().getText().toString(), " ", "_"));

                Bitmap bitmap6 = mainActivity6.wordsearchSolutionBitmap;
                if (bitmap6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("wordsearchSolutionBitmap");
                    throw null;
                }
                mainActivity6.saveBitmapAsPdf(bitmap6, TextMatcher.replace(mainActivity6.getWordInput1().getText().toString(), " ", "_") + "_Solution");
                // The shared files have fixed names in the app's files directory, independent of
                // the title-based names passed to saveBitmapAsPdf.
                File file = new File(mainActivity6.getFilesDir().getPath() + "/Word_Search.pdf");

                File file2 = new File(mainActivity6.getFilesDir().getPath() + "/Word_Search_Solution.pdf");

                ArrayList arrayList = new ArrayList();
                // The authority passed to FileProvider is the package name; getUriForFile throws
                // IllegalArgumentException if the provider's configured paths do not cover the
                // file. Both URIs are built before any existence check.
                arrayList.add(FileProvider.getUriForFile(mainActivity6, mainActivity6.getPackageName(), file));
                arrayList.add(FileProvider.getUriForFile(mainActivity6, mainActivity6.getPackageName(), file2));
                // Only the puzzle file's existence decides whether the chooser opens; the solution
                // URI is sent along either way.
                if (file.exists()) {
                    // SEND_MULTIPLE with a list of stream URIs lets the receiving app take both
                    // PDFs at once; the chooser title is empty.
                    Intent intent2 = new Intent("android.intent.action.SEND_MULTIPLE");
                    intent2.setType("application/pdf");
                    intent2.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList);
                    mainActivity6.startActivity(Intent.createChooser(intent2, ""));
                }
                // A pending reset restores the saved list and title, and persists them in the same
                // "▁" join format used elsewhere.
                if (mainActivity6.resetPending) {
                    if (!FruitLanguages.languageCodes.isEmpty()) {
                        // Assigns the same list object, so later edits to wordList also change
                        // FruitLanguages.languageCodes.
                        MainActivity.wordList = FruitLanguages.languageCodes;
                        mainActivity6.getWordInput1().setText(MainActivity.toEditable(FruitLanguages.currentLanguage));
                        SharedPreferences.Editor edit2 = mainActivity6.getPreferences().edit();
                        edit2.putString(MainActivity.listTextSaveKey, CollectionUtils.join("▁", MainActivity.wordList));
                        edit2.putString(MainActivity.gameTitleSaveKey, mainActivity6.getWordInput1().getText().toString());
                        edit2.commit();
                    }
                    // The view is refreshed even when languageCodes is empty and the current list
                    // is kept.
                    String[] array = MainActivity.wordList.toArray(new String[0]);
                    int pxToDp4 = MainActivity.pxToDp(mainActivity6.screenWidth);
                    mainActivity6.myAdapterList = new SearchListAdapter(mainActivity6, array, pxToDp4);
                    MainViews.getTotalLabel().setText(" " + mainActivity6.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
                    MainViews.getWordListView().setAdapter(mainActivity6.getWordListAdapter());
                }

                // Checked before resetPending is cleared below, so the MainViews.getDbHelper()
                // call runs only for an export made while neither flag is set; the locale falls
                // back to "en".
                if (!mainActivity6.restoreDefaults && !mainActivity6.resetPending) {
                    db0 adsLogger = MainViews.getDbHelper();
                    String string2 = mainActivity6.getPreferences().getString(MainActivity.defaultLocaleLanguageKey, "en");
                    Intrinsics.checkNotNull(string2);
                    adsLogger.a(string2, mainActivity6.getWordInput1().getText().toString(), MainActivity.wordList.size(), CollectionUtils.join("▁", MainActivity.wordList), MainActivity.wordListText, MainActivity.resultsText);
                }

                // Cleared whether or not a reset happened, so it applies to one export at most.
                mainActivity6.resetPending = false;
                // Unlike a reset, this swap to pendingLanguages and selectedLanguage is not
                // written to preferences.
                if (mainActivity6.restoreDefaults) {
                    MainActivity.wordList = FruitLanguages.pendingLanguages;
                    mainActivity6.getWordInput1().setText(MainActivity.toEditable(FruitLanguages.selectedLanguage));
                    String[] array2 = MainActivity.wordList.toArray(new String[0]);
                    int pxToDp5 = MainActivity.pxToDp(mainActivity6.screenWidth);
                    mainActivity6.myAdapterList = new SearchListAdapter(mainActivity6, array2, pxToDp5);
                    MainViews.getTotalLabel().setText(" " + mainActivity6.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
                    MainViews.getWordListView().setAdapter(mainActivity6.getWordListAdapter());
                    mainActivity6.restoreDefaults = false;
                }
                // Every PDF export, shared or not, ends with this request.
                mainActivity6.showReviewRequest();
                return;

            case 6:
                // Export puzzle and solution as PNG and share them
                ListView listView7 = MainActivity.purchaseListStatic;
                MainActivity mainActivity7 = this.activity;
                Intrinsics.checkNotNullParameter("this$0", mainActivity7);
                // Mode 6 repeats the mode 5 steps with PNG files and the image/png type.
                Bitmap bitmap7 = mainActivity7.wordsearchBitmap;
                if (bitmap7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("wordsearchBitmap");
                    throw null;
                }
                mainActivity7.saveBitmapAsPng(bitmap7, TextMatcher.replace(mainActivity7.getWordInput1().getText().toString(), " ", "_"));

                Bitmap bitmap8 = mainActivity7.wordsearchSolutionBitmap;
                if (bitmap8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("wordsearchSolutionBitmap");
                    throw null;
                }
                mainActivity7.saveBitmapAsPng(bitmap8, TextMatcher.replace(mainActivity7.getWordInput1().getText().toString(), " ", "_") + "_Solution");
                // Fixed file names again, independent of the title used when saving.
                File file3 = new File(mainActivity7.getFilesDir().getPath() + "/Word_Search.png");


                File file4 = new File(mainActivity7.getFilesDir().getPath() + "/Word_Search_Solution.png");


                ArrayList arrayList2 = new ArrayList();
                arrayList2.add(FileProvider.getUriForFile(mainActivity7, mainActivity7.getPackageName(), file3));
                arrayList2.add(FileProvider.getUriForFile(mainActivity7, mainActivity7.getPackageName(), file4));
                // As with the PDFs, only the puzzle image's existence is checked before sharing
                // both.
                if (file3.exists()) {
                    Intent intent3 = new Intent("android.intent.action.SEND_MULTIPLE");
                    intent3.setType("image/png");
                    intent3.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList2);
                    mainActivity7.startActivity(Intent.createChooser(intent3, ""));
                }

                // Same reset handling as mode 5, including the synchronous save.
                if (mainActivity7.resetPending) {
                    if (!FruitLanguages.languageCodes.isEmpty()) {
                        MainActivity.wordList = FruitLanguages.languageCodes;
                        mainActivity7.getWordInput1().setText(MainActivity.toEditable(FruitLanguages.currentLanguage));
                        SharedPreferences.Editor edit3 = mainActivity7.getPreferences().edit();
                        edit3.putString(MainActivity.listTextSaveKey, CollectionUtils.join("▁", MainActivity.wordList));
                        edit3.putString(MainActivity.gameTitleSaveKey, mainActivity7.getWordInput1().getText().toString());
                        edit3.commit();

                    }

                    String[] array3 = MainActivity.wordList.toArray(new String[0]);
                    int pxToDp6 = MainActivity.pxToDp(mainActivity7.screenWidth);
                    mainActivity7.myAdapterList = new SearchListAdapter(mainActivity7, array3, pxToDp6);
                    MainViews.getTotalLabel().setText(" " + mainActivity7.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
                    MainViews.getWordListView().setAdapter(mainActivity7.getWordListAdapter());
                }
                // Same rule as mode 5: skipped if either flag was set for this export.
                if (!mainActivity7.restoreDefaults && !mainActivity7.resetPending) {
                    db0 adsLogger2 = MainViews.getDbHelper();
                    String string3 = mainActivity7.getPreferences().getString(MainActivity.defaultLocaleLanguageKey, "en");
                    Intrinsics.checkNotNull(string3);
                    adsLogger2.a(string3, mainActivity7.getWordInput1().getText().toString(), MainActivity.wordList.size(), CollectionUtils.join("▁", MainActivity.wordList), MainActivity.wordListText, MainActivity.resultsText);
                }
                mainActivity7.resetPending = false;
                // Same unsaved swap as mode 5; the label is set before the adapter here, with the
                // same end state.
                if (mainActivity7.restoreDefaults) {
                    MainActivity.wordList = FruitLanguages.pendingLanguages;
                    mainActivity7.getWordInput1().setText(MainActivity.toEditable(FruitLanguages.selectedLanguage));
                    MainViews.getTotalLabel().setText(" " + mainActivity7.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
                    String[] array4 = MainActivity.wordList.toArray(new String[0]);
                    int pxToDp7 = MainActivity.pxToDp(mainActivity7.screenWidth);
                    mainActivity7.myAdapterList = new SearchListAdapter(mainActivity7, array4, pxToDp7);
                    MainViews.getWordListView().setAdapter(mainActivity7.getWordListAdapter());
                    mainActivity7.restoreDefaults = false;
                }
                mainActivity7.showReviewRequest();
                return;

            case 7:
                ListView listView8 = MainActivity.purchaseListStatic;
                MainActivity mainActivity8 = this.activity;
                Intrinsics.checkNotNullParameter("this$0", mainActivity8);
                // Mode 7 runs only the flag handling of modes 5 and 6, with no export, no call
                // through MainViews.getDbHelper() and no review request.
                if (mainActivity8.resetPending) {
                    if (!FruitLanguages.languageCodes.isEmpty()) {
                        MainActivity.wordList = FruitLanguages.languageCodes;
                        mainActivity8.getWordInput1().setText(MainActivity.toEditable(FruitLanguages.currentLanguage));
                        SharedPreferences.Editor edit4 = mainActivity8.getPreferences().edit();
                        edit4.putString(MainActivity.listTextSaveKey, CollectionUtils.join("▁", MainActivity.wordList));
                        edit4.putString(MainActivity.gameTitleSaveKey, mainActivity8.getWordInput1().getText().toString());
                        edit4.commit();
                    }

                    String[] array5 = MainActivity.wordList.toArray(new String[0]);
                    int pxToDp8 = MainActivity.pxToDp(mainActivity8.screenWidth);
                    mainActivity8.myAdapterList = new SearchListAdapter(mainActivity8, array5, pxToDp8);
                    MainViews.getTotalLabel().setText(" " + mainActivity8.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
                    MainViews.getWordListView().setAdapter(mainActivity8.getWordListAdapter());

                }
                // Cleared even when no reset was pending, so a later export goes through the
                // normal path.
                mainActivity8.resetPending = false;
                if (mainActivity8.restoreDefaults) {
                    MainActivity.wordList = FruitLanguages.pendingLanguages;
                    mainActivity8.getWordInput1().setText(MainActivity.toEditable(FruitLanguages.selectedLanguage));
                    MainViews.getTotalLabel().setText(" " + mainActivity8.getString(R.string.total) + " " + MainActivity.wordList.size() + "/100");
                    String[] array6 = MainActivity.wordList.toArray(new String[0]);
                    int pxToDp9 = MainActivity.pxToDp(mainActivity8.screenWidth);
                    mainActivity8.myAdapterList = new SearchListAdapter(mainActivity8, array6, pxToDp9);
                    MainViews.getWordListView().setAdapter(mainActivity8.getWordListAdapter());
                    mainActivity8.restoreDefaults = false;
                }
                return;

            default:
                // Request the in-app review flow
                MainActivity activity8 = this.activity;
                ListView listView17 = MainActivity.purchaseListStatic;
                Intrinsics.checkNotNullParameter("this$0", activity8);
                // reviewManager must be set before this mode runs, or
                // UninitializedPropertyAccessException is thrown.
                q_2 manager = activity8.reviewManager;
                if (manager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("manager");
                    throw null;
                }

                Object[] args = new Object[1];
                // Logs the request with the client's package name before any connection attempt.
                o5.ReviewClient reviewClient = (o5.ReviewClient) manager.b;
                PlayCoreLogger logger = o5.ReviewClient.LOGGER;
                args[0] = reviewClient.packageName;
                logger.info("requestInAppReview (%s)", args);

                o4.ResultTask task = null;
                // Without a connector the request fails at once: the task is created already
                // failed and no service is contacted.
                if (reviewClient.connector == null) {
                    Object[] errorArgs = new Object[0];
                    // Level 6 is Log.ERROR, so the message is written only when that level is
                    // loggable for the tag.
                    if (Log.isLoggable("PlayCore", 6)) {
                        Log.e("PlayCore",
                                PlayCoreLogger.format(logger.tag, "Play Store app is either not installed or not the official version",
                                errorArgs));
                    }
                    Locale locale = Locale.getDefault();
                    Integer errorCode = -1;
                    // The message text for code -1 is looked up in ReviewErrorMessages; if that
                    // key is missing the detail part is empty.
                    HashMap messages = q5.ReviewErrorMessages.messages;
                    Integer errorKey = -1;
                    String errorMessage = String.format(locale, "Review Error(%d): %s", errorCode,
                            !messages.containsKey(errorKey) ? ""
                            : (String) messages.get(errorKey)
                            + " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#"
                            + (String) q5.ReviewErrorMessages.codeNames.get(errorKey) + ")");
                    // Status code -1 is wrapped in a ReviewException and set on the task, so the
                    // listener attached below receives a failure rather than a result.
                    Status status = new Status(-1, errorMessage);
                    m5.ReviewException exc = new m5.ReviewException(status);
                    task = new o4.ResultTask();
                    task.setException(exc);
                } else {
                    o4.TaskCompletion completion = new o4.TaskCompletion();
                    p5.ServiceConnector connector = reviewClient.connector;
                    o5.ServiceRunnable requestRunnable = new o5.ServiceRunnable(reviewClient, completion, completion, 0);
                    // The completion is recorded in pendingSources while connector.lock is held,
                    // and a listener is added to its task in the same block.
                    synchronized (connector.lock) {
                        connector.pendingSources.add(completion);
                        completion.task.addListener(new q_2(25, connector, completion));
                    }

                    synchronized (connector.lock) {
                        // getAndIncrement returns the previous value, so the debug message appears
                        // only when the count was already above zero; the count rises on every
                        // request either way.
                        if (connector.bindCount.getAndIncrement() > 0) {
                            PlayCoreLogger connectorLogger = connector.logger;
                            Object[] args2 = new Object[0];
                            connectorLogger.getClass();
                            // Level 3 is Log.DEBUG, so this line is usually filtered out unless
                            // debug logging is enabled for the tag.
                            if (Log.isLoggable("PlayCore", 3)) {
                                Log.d("PlayCore", PlayCoreLogger.format(connectorLogger.tag, "Already connected to the service.", args2));
                            }
                        }
                    }
                    o5.ServiceRunnable postRunnable = new o5.ServiceRunnable(connector, completion, requestRunnable, 1);

                    // The request is posted to the connector's handler, so the returned task is
                    // normally not yet complete when onClick returns.
                    connector.getHandler().post(postRunnable);

                    task = completion.task;
                }

                // Throws if task is null; both branches above assign it.
                Intrinsics.checkNotNullExpressionValue("manager.requestReviewFlow()", task);
                // BillingCallbacks receives the outcome of the review flow request, success or
                // failure.
                task.addListener(new BillingCallbacks(activity8, 1));
                return;
        }
    }
}
