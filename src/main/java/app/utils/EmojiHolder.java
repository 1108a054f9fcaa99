/*
 * Keeps one lazily built l_2 for the whole process: getEmojiCompat creates it on the first call
 * from the application context (or the given context if that is null) and later calls get the
 * stored one, all under a lock on the shared holder so concurrent first calls build only one.
 */
package app.utils;

import android.content.Context;

import androidx.emoji2.text.l_2;

public final class EmojiHolder {
    public static final EmojiHolder sharedInstance;
    public l_2 emojiCompat;

    static {
        EmojiHolder holder = new EmojiHolder();
        holder.emojiCompat = null;
        sharedInstance = holder;
    }

    public static l_2 getEmojiCompat(Context context) {
        EmojiHolder holder = sharedInstance;

        synchronized(holder) {
            if (holder.emojiCompat == null) {
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                holder.emojiCompat = new l_2(appContext, 1);
            }

            return holder.emojiCompat;
        }
    }
}
