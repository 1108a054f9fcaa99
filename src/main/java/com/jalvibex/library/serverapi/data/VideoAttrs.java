package com.jalvibex.library.serverapi.data;

import java.io.Serializable;

/**
 * How the bundle's video was encoded.
 */
public class VideoAttrs implements Serializable {
    public String format;
    public String codec;
    public int frame_rate;
    public int width;
    public int height;
    public int vpadding;
    public int hpadding;
}
