// Stand-in for an obfuscated emoji loader holder (its context) that a branch of the SDK's DeferredTask names.
package androidx.emoji2.text;

import android.content.Context;

public class l_2 {
    public Context a;
}
