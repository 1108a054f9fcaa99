// Stand-in for appcompat's AlertDialog.Builder: collects the parameters in b and builds an android.app.AlertDialog.
package com.google.android.gms.internal.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class f3_2 {
    public final e.b_2 b;

    public f3_2(Context context) { b = new e.b_2(context); }

    public f3_2 q(int titleId) { b.e = b.a.getText(titleId); return this; }

    public f3_2 o(int messageId) { b.f = b.a.getText(messageId); return this; }

    public f3_2 p(int textId, DialogInterface.OnClickListener listener) {
        b.g = b.a.getText(textId);
        b.h = listener;
        return this;
    }

    public AlertDialog g() {
        AlertDialog.Builder builder = new AlertDialog.Builder(b.a);
        if (b.e != null) builder.setTitle(b.e);
        if (b.f != null) builder.setMessage(b.f);
        if (b.g != null) builder.setPositiveButton(b.g, b.h);
        if (b.i != null) builder.setNegativeButton(b.i, b.j);
        if (b.k != null) builder.setNeutralButton(b.k, b.l);
        if (b.q != null) builder.setView(b.q);
        builder.setCancelable(b.m);
        return builder.create();
    }
}
