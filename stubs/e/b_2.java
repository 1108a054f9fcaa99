// Stand-in for appcompat's AlertController.AlertParams: the title, message, buttons and view that f3_2 hands to android.app.AlertDialog.
package e;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class b_2 {
    public final Context a;
    public CharSequence e;
    public CharSequence f;
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    public CharSequence k;
    public DialogInterface.OnClickListener l;
    public boolean m = true;
    public View q;

    public b_2(Context context) { a = context; }

    // The names the Kotlin callers use for the same fields.
    public Context getContext() { return a; }
    public boolean getCancelable() { return m; }
    public void setCancelable(boolean v) { m = v; }
    public CharSequence getTitle() { return e; }
    public void setTitle(CharSequence v) { e = v; }
    public CharSequence getMessage() { return f; }
    public void setMessage(CharSequence v) { f = v; }
    public CharSequence getPositiveText() { return g; }
    public void setPositiveText(CharSequence v) { g = v; }
    public DialogInterface.OnClickListener getPositiveListener() { return h; }
    public void setPositiveListener(DialogInterface.OnClickListener v) { h = v; }
    public CharSequence getNegativeText() { return i; }
    public void setNegativeText(CharSequence v) { i = v; }
    public DialogInterface.OnClickListener getNegativeListener() { return j; }
    public void setNegativeListener(DialogInterface.OnClickListener v) { j = v; }
    public CharSequence getNegativeButtonText() { return i; }
    public void setNegativeButtonText(CharSequence v) { i = v; }
    public DialogInterface.OnClickListener getNegativeButtonListener() { return j; }
    public void setNegativeButtonListener(DialogInterface.OnClickListener v) { j = v; }
    public CharSequence getSecondButtonText() { return i; }
    public void setSecondButtonText(CharSequence v) { i = v; }
    public DialogInterface.OnClickListener getSecondButtonListener() { return j; }
    public void setSecondButtonListener(DialogInterface.OnClickListener v) { j = v; }
    public CharSequence getThirdButtonText() { return k; }
    public void setThirdButtonText(CharSequence v) { k = v; }
    public DialogInterface.OnClickListener getThirdButtonListener() { return l; }
    public void setThirdButtonListener(DialogInterface.OnClickListener v) { l = v; }
}
