package com.jalvibex.library.network.data;

/**
 * Type and subtype of a media type, e.g. "application" and "json".
 */
public class ContentType {
    public final String Type;
    public final String SubType;

    public ContentType(String type, String subType) {
        Type = type;
        SubType = subType;
    }
}
