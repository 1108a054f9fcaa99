/*
 * Handles a button press in a history dialog by loading the saved entry at position try1 − 1 of
 * MainActivity.historyList into MainActivity.savedValues and rebuilding the activity from it. The
 * which field picks the behaviour. 0 applies the entry with applyLoadedWordList. 1 restores
 * directly only when the current word list is empty, and otherwise asks for confirmation. Any
 * other value clears the word list before restoring. The confirmation's yes button gets a new
 * instance with mode 2, so the two instances form a two-step flow.
 */
package app.billing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.android.gms.internal.ads.f3_2;
import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import java.util.ArrayList;
import java.util.Collection;

import e.b_2;
import y6.e_2;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int which;
    public final int try1;
    public final MainActivity activity;

    public DialogClickListener2(int try1, int which, MainActivity activity) {
        this.which = which;
        this.try1 = try1;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int button) {
        // try1 is one-based: a value of 1 reads history element 0. It must lie in
        // 1..historyList.size(), and the catch blocks below handle Error only.
        int index = this.try1;
        MainActivity mainActivity = this.activity;
        switch (this.which) {
            case 0: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                try {
                    ArrayList history = MainActivity.historyList;
                    MainActivity.savedValues = (Object[]) history.get(index - 1);
                    mainActivity.applyLoadedWordList();
                    return;
                } catch (Error ignored) {
                    return;
                }
            }
            case 1: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                // Restoring would replace words already entered, so the user is asked first when
                // the list is not empty; an empty list is restored without asking.
                if (((Collection) MainActivity.wordList).size() == 0) {
                    try {
                        ArrayList history = MainActivity.historyList;
                        MainActivity.savedValues = (Object[]) history.get(index - 1);
                        mainActivity.restoreSavedState();
                        return;
                    } catch (Error ignored) {
                        return;
                    }
                } else {
                    f3_2 alertDialogBuilder = new f3_2(mainActivity);
                    alertDialogBuilder.q(R.string.alert);
                    alertDialogBuilder.o(R.string.do_you_want_old);
                    alertDialogBuilder.p(R.string.yes, new DialogClickListener2(index, 2, mainActivity));
                    ButtonClickListener buttonClickListener = new ButtonClickListener(0);
                    b_2 alertParams = (b_2) alertDialogBuilder.b;
                    alertParams.i = alertParams.a.getText(R.string.no);
                    alertParams.j = buttonClickListener;
                    Dialog dialog = alertDialogBuilder.g();
                    // Not cancelable, so the back key cannot dismiss it; the user has to choose
                    // yes or no.
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }
            }
            default: {
                ListView listView = MainActivity.purchaseListStatic;
                e_2.e("this$0", mainActivity);
                try {
                    // Clearing first means restoreSavedState starts from an empty word list, the
                    // same state the direct path in mode 1 requires.
                    MainActivity.wordList.clear();
                    ArrayList history = MainActivity.historyList;
                    MainActivity.savedValues = (Object[]) history.get(index - 1);
                    mainActivity.restoreSavedState();
                    return;
                } catch (Error ignored) {
                    return;
                }
            }
        }
    }
}
