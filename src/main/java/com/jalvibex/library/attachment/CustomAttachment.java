package com.jalvibex.library.attachment;

import java.io.Serializable;

/**
 * A file the app adds to a report, given as bytes, text, an object or a file path.
 */
public class CustomAttachment implements Serializable {
    private final String name;
    private String fileName;
    private Object dataObject;
    private byte[] dataBytes;
    private String dataString;
    private String dataFilePath;

    public CustomAttachment(String name) {
        this.name = name;
    }

    public static CustomAttachment fromBytes(String name, byte[] data) {
        CustomAttachment attachment = new CustomAttachment(name);
        attachment.dataBytes = data;
        return attachment;
    }

    public static CustomAttachment fromString(String name, String data) {
        CustomAttachment attachment = new CustomAttachment(name);
        attachment.dataString = data;
        return attachment;
    }

    public static CustomAttachment fromFile(String name, String path) {
        CustomAttachment attachment = new CustomAttachment(name);
        attachment.dataFilePath = path;
        return attachment;
    }

    public String getName() {
        return name;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    public String getDataString() {
        return dataString;
    }

    public String getDataFilePath() {
        return dataFilePath;
    }

    /**
     * The file name in the bundle, or the given default when none was set.
     */
    public String getFileName(String defaultName) {
        return fileName != null ? fileName : defaultName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
