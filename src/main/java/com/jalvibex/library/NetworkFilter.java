/*
 * Static checks for classifying HTTP traffic: whether a content type is textual, whether a URL is
 * a data URI, which status-code range a code falls in, and media-type parsing that never throws.
 */
package com.jalvibex.library;

import com.jalvibex.library.network.data.ContentType;

import java.util.Locale;

import okhttp3.MediaType;

public class NetworkFilter {
    /**
     * 20 × 1024 = 20480 bytes.
     */
    public static final int BUFFER_SIZE = 20 * 1024;
    
    public static boolean isTextContent(ContentType contentType) {
        if (contentType == null) {
            return false;
        }
        if ("text".equalsIgnoreCase(contentType.Type)) {
            return true;
        }
        String subType = contentType.SubType.toLowerCase();
        return subType.contains("json") || subType.contains("xml")
                || subType.contains("x-www-form-urlencoded");
    }

    public static boolean isRedirectCode(int code) {
        return code >= 300 && code < 400;
    }

    /**
     * Null counts as not a data URI; lowercasing with the UK locale makes "DATA:" match as well.
     */
    public static boolean isNotDataUri(String url) {
        if (url == null) {
            return true;
        }
        return !url.toLowerCase(Locale.UK).startsWith("data:");
    }

    /**
     * Malformed input yields null instead of an exception.
     */
    public static MediaType parseMediaType(String headerValue) {
        try {
            return MediaType.parse(headerValue);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts 100–399, so 304 passes and 404 does not.
     */
    public static boolean isNonErrorCode(int code) {
        return isInformationalOrSuccess(code) || isRedirectCode(code);
    }

    public static boolean isInformationalOrSuccess(int code) {
        return code >= 100 && code < 300;
    }
}
