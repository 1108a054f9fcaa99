package com.jalvibex.library.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Stream and file helpers.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void flushAndCloseSilently(Writer writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
        } catch (IOException ignored) {
        }
        try {
            writer.close();
        } catch (IOException ignored) {
        }
    }

    /** Writes the bitmap as WebP when the path ends in .webp, else as PNG. */
    @SuppressWarnings("deprecation")
    public static void writeBitmapToFile(Bitmap bitmap, String path) throws IOException {
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("Bitmap could not be written to " + path);
            }
        }
    }

    /** The exception with its stack trace, as printed. */
    public static String fromExceptionToString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
