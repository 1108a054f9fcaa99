/*
 * Runnable whose mode selects one of several MainActivity timer or export steps. Modes 0 and 2 are
 * one-second ticks of the purchase counter. Once purchaseCount reaches maxFreeSearches, they stop
 * the timers, generate a puzzle and reset the counter. Mode 1 generates a puzzle and reposts
 * exportTimerRunnable every 100 ms, and mode 4 calls updatePurchaseTimer and reposts
 * searchTimerPurchaseRunnable each second. Mode 3 clears the input text, and modes 5 and 6
 * continue the chain GridDrawRunnable starts, ending in the export dialog.
 */
package app.billing;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.internal.ads.f3_2;
import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import e.b_2;
import y6.e_2;

public final class MainActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                // Limit reached: for example, with maxFreeSearches 2, the tick that finds
                // purchaseCount at 2 ends the countdown instead of counting on.
                if (MainActivity.maxFreeSearches <= mainActivity.purchaseCount) {
                    // Hides the purchase timer label and removes all pending callbacks on the
                    // search and export handlers, so neither loop fires again.
                    mainActivity.getLblPurchaseTimer().setVisibility(8);
                    if (mainActivity.searchTimer != null) {
                        mainActivity.getSearchTimer().removeCallbacksAndMessages(null);
                    }
                    if (mainActivity.exportTimer != null) {
                        mainActivity.getExportTimer().removeCallbacksAndMessages(null);
                    }
                    mainActivity.generatePuzzle();
                    Handler handler = mainActivity.searchTimerPurchase;
                    if (handler != null) {
                        if (handler == null) {
                            e_2.g("searchTimerPurchase");
                            throw null;
                        }
                        handler.removeCallbacksAndMessages(null);
                    }
                    // While a purchase view exists, it is removed from the main layout only when
                    // maxFreeSearches differs from 2. In either case maxFreeSearches is then set
                    // to 2.
                    if (mainActivity.purchaseView != null) {
                        if (MainActivity.maxFreeSearches != 2) {
                            mainActivity.getMainLayout().removeView(mainActivity.getPurchaseView());
                            mainActivity.isPurchaseInflated = false;
                        }
                        MainActivity.maxFreeSearches = 2;
                    }
                    // Resetting to 0 lets the next round count up from the start.
                    mainActivity.purchaseCount = 0;
                } else {
                    // Below the limit, the counter advances and searchTimerRunnable is posted
                    // again after 1000 ms. That keeps the tick loop going while searchTimer
                    // exists.
                    mainActivity.tickPurchaseCounter();
                    if (mainActivity.searchTimer != null) {
                        Handler searchTimer = mainActivity.getSearchTimer();
                        Runnable searchTimerRunnable = MainActivity.searchTimerRunnable;
                        if (searchTimerRunnable == null) {
                            e_2.g("searchTimerRunnable");
                            throw null;
                        }
                        searchTimer.postDelayed(searchTimerRunnable, 1000L);
                    }
                }
                return;
            }
            case 1: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                mainActivity.generatePuzzle();
                Handler exportTimer = mainActivity.getExportTimer();
                // Reposting every 100 ms keeps generating puzzles until something removes
                // exportTimer's callbacks, as modes 0 and 2 do once the limit is reached.
                MainActivityRunnable exportTimerRunnable = mainActivity.exportTimerRunnable;
                if (exportTimerRunnable == null) {
                    e_2.g("exportTimerRunnable");
                    throw null;
                }
                exportTimer.postDelayed(exportTimerRunnable, 100L);
                return;
            }
            case 2: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                // Same limit handling as mode 0, except that the export handler is cleared and the
                // puzzle generated before the label and search timer are stopped.
                if (MainActivity.maxFreeSearches <= mainActivity.purchaseCount) {
                    if (mainActivity.exportTimer != null) {
                        mainActivity.getExportTimer().removeCallbacksAndMessages(null);
                    }
                    mainActivity.generatePuzzle();
                    mainActivity.getLblPurchaseTimer().setVisibility(8);
                    if (mainActivity.searchTimer != null) {
                        mainActivity.getSearchTimer().removeCallbacksAndMessages(null);
                    }
                    Handler handler = mainActivity.searchTimerPurchase;
                    if (handler != null) {
                        if (handler == null) {
                            e_2.g("searchTimerPurchase");
                            throw null;
                        }
                        handler.removeCallbacksAndMessages(null);
                    }
                    if (mainActivity.purchaseView != null) {
                        if (MainActivity.maxFreeSearches != 2) {
                            mainActivity.getMainLayout().removeView(mainActivity.getPurchaseView());
                            mainActivity.isPurchaseInflated = false;
                        }
                        MainActivity.maxFreeSearches = 2;
                    }
                    mainActivity.purchaseCount = 0;
                } else {
                    mainActivity.tickPurchaseCounter();
                    // Unlike mode 0, the search timer is fetched without a null check before the
                    // 1000 ms repost.
                    Handler searchTimer = mainActivity.getSearchTimer();
                    Runnable searchTimerRunnable = MainActivity.searchTimerRunnable;
                    if (searchTimerRunnable == null) {
                        e_2.g("searchTimerRunnable");
                        throw null;
                    }
                    searchTimer.postDelayed(searchTimerRunnable, 1000L);
                }
                return;
            }
            case 3: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                // Empties the input text view; LoadWordsRunnable posts this mode two seconds after
                // loading a list.
                mainActivity.getInputTextView().setText(MainActivity.toEditable(""));
                return;
            }
            case 4: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                // If either the handler or the runnable is null, e_2.g is called and throw null
                // raises a NullPointerException.
                mainActivity.updatePurchaseTimer();
                Handler handler = mainActivity.searchTimerPurchase;
                if (handler == null) {
                    e_2.g("searchTimerPurchase");
                    throw null;
                }
                MainActivityRunnable purchaseRunnable = mainActivity.searchTimerPurchaseRunnable;
                if (purchaseRunnable != null) {
                    handler.postDelayed(purchaseRunnable, 1000L);
                    return;
                } else {
                    e_2.g("searchTimerPurchaseRunnable");
                    throw null;
                }
            }
            case 5: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                // A second hop: posting to viewA4 runs mode 6 only after messages already queued
                // on that view's thread.
                mainActivity.getViewA4().post(new MainActivityRunnable(mainActivity, 6));
                return;
            }
            default: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                // wordsearchSolutionBitmap is taken from viewA4 before the dialog is built. The
                // preview below uses wordsearchBitmap, which GridDrawRunnable captures before
                // laying out the word outlines.
                mainActivity.wordsearchSolutionBitmap = MainActivity.createLayoutBitmap(mainActivity.getViewA4());
                // The dialog shows the custom_dialog layout with a half-size preview. It offers
                // PDF export (DialogClickListener 5), image export (6) and, on larger screens,
                // cancel (7).
                f3_2 alertDialogBuilder = new f3_2(mainActivity);
                alertDialogBuilder.q(R.string.export);
                LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
                e_2.d("layoutInflater", layoutInflater);
                View dialogLayout = layoutInflater.inflate(R.layout.custom_dialog, null);
                e_2.d("inflater.inflate(R.layout.custom_dialog, null)", dialogLayout);
                View foundView = dialogLayout.findViewById(R.id.imageView);
                e_2.d("dialoglayout.findViewById(R.id.imageView)", foundView);
                ImageView imageView = (ImageView) foundView;
                b_2 alertParams = (b_2) alertDialogBuilder.b;
                alertParams.q = dialogLayout;
                Bitmap bitmap = mainActivity.wordsearchBitmap;
                if (bitmap == null) {
                    e_2.g("wordsearchBitmap");
                    throw null;
                }
                // Halves both sides without filtering; for example, a 1000 × 1400 bitmap gives a
                // 500 × 700 preview.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                e_2.d("createScaledBitmap(bitma\u2026, bitmap.height/2, false)", scaledBitmap);
                imageView.setImageBitmap(scaledBitmap);
                alertDialogBuilder.p(R.string.export_pdf, new DialogClickListener(mainActivity, 5));
                DialogClickListener dialogClickListener = new DialogClickListener(mainActivity, 6);
                alertParams.i = alertParams.a.getText(R.string.export_image);
                alertParams.j = dialogClickListener;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
                float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
                // Screen diagonal in inches decides whether a cancel button is shown
                if (!(Math.sqrt((double) ((heightInches * heightInches) + (widthInches * widthInches))) < 4.7d)) {
                    DialogClickListener cancelListener = new DialogClickListener(mainActivity, 7);
                    alertParams.k = alertParams.a.getText(R.string.cancel);
                    alertParams.l = cancelListener;
                }
                alertParams.m = false;
                alertDialogBuilder.g().show();
                // After the dialog is shown, a set restoreDefaults flag writes
                // getDefaultLanguage() back under defaultLocaleLanguageKey, the key
                // GridDrawRunnable reads when counting letters.
                if (mainActivity.restoreDefaults) {
                    SharedPreferences.Editor editor = mainActivity.getPreferences().edit();
                    editor.putString(MainActivity.defaultLocaleLanguageKey, mainActivity.getDefaultLanguage());
                    editor.commit();
                    return;
                }
                return;
            }
        }
    }
}
