package com.jalvibex.library.serverapi.data;

import java.io.Serializable;

/**
 * Start and end time of the recording a bundle covers, in milliseconds.
 */
public class TimeStamps implements Serializable {
    public long start;
    public long end;
}
