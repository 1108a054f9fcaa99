package com.jalvibex.library.serverapi.data;

import java.io.Serializable;

/**
 * Format of a log stream in the bundle.
 */
public class LogAttrs implements Serializable {
    public String format;

    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }
}
