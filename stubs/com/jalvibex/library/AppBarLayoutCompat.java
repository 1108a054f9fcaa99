// Stand-in for Material Components' AppBarLayout and its offset listener, which the SDK only reaches when that library is present.
package com.jalvibex.library;

import android.content.Context;
import android.widget.LinearLayout;

final class AppBarLayoutCompat {
    private AppBarLayoutCompat() {
    }

    /** A collapsing app bar. */
    static class AppBarLayoutView extends LinearLayout {
        AppBarLayoutView(Context context) {
            super(context);
        }

        /** This stand-in never scrolls off, so it has no offset to tell the listener. */
        void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        }
    }

    /** Told how far the app bar has scrolled off. */
    interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayoutView appBarLayout, int verticalOffset);
    }
}
