// Stand-in for EmojiCompat's configuration holder: keeps the context and the load strategy.
package androidx.emoji2.text;

import android.content.Context;

public final class l_2 {
    public final Context a;
    public final int loadStrategy;

    public l_2(Context context, int loadStrategy) { this.a = context; this.loadStrategy = loadStrategy; }
}
