/*
 * Forwards vertical offset changes of app bar views to a single OffsetCallback. The constructor
 * builds one shared listener only when MaterialViewDetector reports both the app bar layout and
 * its offset listener as available. notifyView then registers that same listener on each view it
 * is given, so every registered view reports through the one callback.
 */
package com.jalvibex.library;

import android.view.View;

class AppBarOffsetWatcher {

    private final OffsetCallback callback;
    private Object listener;

    public AppBarOffsetWatcher(OffsetCallback callback) {
        this.callback = callback;

        if (MaterialViewDetector.hasAppBarLayout && MaterialViewDetector.hasAppBarOffsetListener) {
            createOffsetListener();
        }
    }

    /**
     * The view must be an AppBarLayoutView; any other view fails the cast with a
     * ClassCastException.
     */
    private void handleView(View view) {
        AppBarLayoutCompat.OnOffsetChangedListener offsetListener = (AppBarLayoutCompat.OnOffsetChangedListener) listener;
        ((AppBarLayoutCompat.AppBarLayoutView) view).addOnOffsetChangedListener(offsetListener);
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
