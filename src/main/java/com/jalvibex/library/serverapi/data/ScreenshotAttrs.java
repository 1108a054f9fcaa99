package com.jalvibex.library.serverapi.data;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Size of the bundle's screenshot and whether the user edited it.
 */
public class ScreenshotAttrs implements Serializable {
    public int width;
    public int height;
    public boolean edited;

    public ScreenshotAttrs() {
    }

    public ScreenshotAttrs(Bitmap bitmap, boolean edited) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.edited = edited;
    }
}
