/*
 * Keeps the main screen's input labels in step with what the user types, with the behaviour chosen
 * by the mode given at construction. Mode 0 acts after each edit and shows the word count of the
 * main input against 100. Mode 1 serves the title field, and any other mode serves the word field.
 * Each of those shows a character count, saves the accepted text to the activity's shared
 * preferences, or raises an alert once the text is past its limit. If a label field is still null
 * when an edit arrives, the handler throws instead of updating it.
 */
package app.billing;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import runtime.Checks;

public final class InputWatcher implements TextWatcher {

    private final void clearAfterChange(Editable s) {
    }

    private final void resetAfterChange(Editable s) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Only mode 0 does work after a change. The count is read from the activity's input view
        // rather than from s, so it covers the whole field.
        if (this.mode == 0) {
            TextView lblTextGuideline = this.activity.lblTextGuideline;
            if (lblTextGuideline == null) {
                // Either way this branch ends in an exception, so the label is never touched while
                // null.
                Checks.throwUninitialized("lblTextGuideline");
                throw null;
            }
            // The label shows the prompt followed by the count; for example, seven words gives the
            // prompt plus " (7/100)". Nothing here stops input past 100.
            lblTextGuideline.setText(
                    this.activity.getString(R.string.write_paste)
                            + " ("
                            + MainActivity.countWords(this.activity.getInputTextView().getText().toString())
                            + "/100)");
        }
    }

    private final void onChangeNoop(int start, int before, int count, CharSequence s) {
    }

    private final void onChangeEnd(int start, int before, int count, CharSequence s) {
    }

    private final void onChangeStart(int start, int before, int count, CharSequence s) {
    }

    private final void onBeforeChange(int start, int count, int after, CharSequence s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        int mode = this.mode;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Mode 0 is handled in afterTextChanged, so it does nothing here.
        switch (this.mode) {
            case 0:
                break;
            case 1:
                // Moves the cursor to the end of the title field on every change.
                this.activity.getTitleInput().setSelection(this.activity.getTitleInput().getText().length());
                // The limit is inclusive: a 50-character title updates the label to "(50/50)" and
                // is saved, while a 51-character one only triggers the alert and leaves the stored
                // title as it was.
                if (String.valueOf(charSequence).length() <= 50) {
                    TextView wsTitle = this.activity.wsTitle;
                    if (wsTitle == null) {
                        Checks.throwUninitialized("wsTitle");
                        throw null;
                    }
                    wsTitle.setText(this.activity.getString(R.string.game_title)
                            + " ("
                            + String.valueOf(charSequence).length()
                            + "/50)");
                    SharedPreferences.Editor edit = this.activity.getPrefs().edit();
                    edit.putString(MainActivity.gameTitleSaveKey, String.valueOf(charSequence));
                    // commit writes synchronously on the calling thread, so each accepted edit is
                    // stored before the handler returns.
                    edit.commit();
                    break;
                }
                this.activity.showTitleTooLongAlert();
                break;
            default:
                // Every mode other than 0 and 1 lands here and serves the word field, with an
                // inclusive 20-character limit handled the same way as the title.
                this.activity.getWordInput().setSelection(this.activity.getWordInput().getText().length());
                if (String.valueOf(charSequence).length() <= 20) {
                    this.activity.getLbl_word2().setText(this.activity.getString(R.string.lbl_word2)
                            + " ("
                            + String.valueOf(charSequence).length()
                            + "/20)");
                    SharedPreferences.Editor edit2 = this.activity.getPrefs().edit();
                    ListView listView = MainActivity.listViewMain;
                    edit2.putString(MainActivity.addTextSaveKey, String.valueOf(charSequence));
                    edit2.commit();
                    break;
                }
                this.activity.showOnly20WordsAlert();
                break;
        }
    }

    public final int mode;
    public final MainActivity activity;

    public InputWatcher(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;

    }
}
