package com.jalvibex.library.util;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

/**
 * String helpers of the SDK.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * MessageFormat with the default locale, e.g. ("{0}: {1}", "a", "b") gives "a: b".
     */
    public static String formatWithDefaultLocale(String pattern, Object... arguments) {
        return new MessageFormat(pattern, Locale.getDefault()).format(arguments);
    }

    public static String getLineSeparator() {
        return System.lineSeparator();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Upper case in the locale of the context's configuration.
     */
    public static String toUpperCase(Context context, String text) {
        if (text == null) {
            return null;
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return text.toUpperCase(locale != null ? locale : Locale.getDefault());
    }

    /**
     * The name-based UUID of the text: the same text always gives the same UUID.
     */
    public static String uuidFromString(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Decodes bytes with the named charset, or UTF-8 when none is named or it is unknown.
     */
    public static String convertToString(byte[] bytes, String charsetName) {
        if (bytes == null) {
            return null;
        }
        Charset charset = StandardCharsets.UTF_8;
        if (!isNullOrEmpty(charsetName)) {
            try {
                charset = Charset.forName(charsetName);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new String(bytes, charset);
    }

    /**
     * The part of a class name after its last '.'.
     */
    public static String getSimpleClassName(String className) {
        if (className == null) {
            return null;
        }
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
