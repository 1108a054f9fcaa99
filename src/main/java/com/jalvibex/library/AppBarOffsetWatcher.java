package com.jalvibex.library;

import android.view.View;

class AppBarOffsetWatcher {

    private final OffsetCallback callback;
    private Object listener;

    public AppBarOffsetWatcher(OffsetCallback callback) {
        this.callback = callback;

        // The listener is built only when both detector flags are set; otherwise listener stays
        // null.
        if (MaterialViewDetector.hasAppBarLayout && MaterialViewDetector.hasAppBarOffsetListener) {
            createOffsetListener();
        }
    }

    // Always throws: a null view fails when it is used, any other view fails the cast.
    private void handleView(View view) {
        if (view == null) {
            AppBarLayoutCompat.OnOffsetChangedListener offsetListener = (AppBarLayoutCompat.OnOffsetChangedListener) listener;
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }

    public void notifyView(View view) {
        if (MaterialViewDetector.hasAppBarLayout && MaterialViewDetector.hasAppBarOffsetListener) {
            handleView(view);
        }
    }

    private void  createOffsetListener() {
        this.listener = new AppBarLayoutCompat.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayoutCompat.AppBarLayoutView appBarLayout, int verticalOffset) {
                callback.onOffsetChanged2(appBarLayout, verticalOffset);
            }
        };
    }

    public interface OffsetCallback {
        void onOffsetChanged2(View appBarLayout, int verticalOffset);
    }
}
