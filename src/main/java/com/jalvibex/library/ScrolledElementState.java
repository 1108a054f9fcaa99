package com.jalvibex.library;

/**
 * Elements reported by the page, along with the WebView scroll position and scale when they were
 * captured.
 */
public class ScrolledElementState {
    public final ElementInfo[] elements;
    public int scrollX;
    public int scrollY;
    public float scale;

    public ScrolledElementState(ElementInfo[] elements) {

        this.elements = elements;
    }
}
