package com.jalvibex.library.network.data;

import java.util.Locale;

/**
 * Content-Encoding of a body that the recorders can decode.
 */
public enum BodyEncoding {
    None,
    Gzip,
    Deflate;

    /**
     * Unknown encodings are taken as None.
     */
    public static BodyEncoding parse(String contentEncoding) {
        if (contentEncoding == null) {
            return None;
        }

        switch (contentEncoding.trim().toLowerCase(Locale.ROOT)) {
            case "gzip":
                return Gzip;
            case "deflate":
                return Deflate;
            default:
                return None;
        }
    }

    public static boolean hasEncoding(BodyEncoding encoding) {
        return encoding != null && encoding != None;
    }
}
