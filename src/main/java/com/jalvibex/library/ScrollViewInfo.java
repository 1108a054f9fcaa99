package com.jalvibex.library;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A tracked scroll view: its rect history, its last on-screen position and the offset of the app
 * bar it scrolls under, if any.
 */
class ScrollViewInfo extends OverlayRectHistory {
    private final WeakReference<View> appBarView;
    public Point scrollPosition;
    public Integer appBarOffset;

    public ScrollViewInfo(WeakReference<View> appBarView) {
        this.appBarView = appBarView;
    }

    public View getAppBarView() {
        return appBarView.get();
    }
}
