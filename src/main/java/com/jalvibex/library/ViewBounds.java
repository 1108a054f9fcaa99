package com.jalvibex.library;

import java.io.Serializable;

/**
 * A view's place in the view tree, kept as the four numbers the tree JSON carries.
 */
public class ViewBounds implements Serializable {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public ViewBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
