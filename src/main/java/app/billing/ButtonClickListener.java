package app.billing;

import android.content.DialogInterface;

// Dialog button listener that does nothing on click, so the dialog just closes.
public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * The kind is stored but every value behaves the same. Clicking never does anything beyond
     * closing the dialog.
     */
    public ButtonClickListener(int kind) { this.kind = kind; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            default: {
                break;
            }
        }
    }
}
