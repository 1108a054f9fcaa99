/*
 * Shows or hides the activity's scroll view on each global layout pass, depending on how much of
 * the root view's height the main layout leaves uncovered.
 */
package app.billing;

import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.syrivex.word.search.generator.MainActivity;

import y6.e_2;

public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        ListView listView = MainActivity.purchaseListStatic;
        MainActivity mainActivity = this.activity;
        e_2.e("this$0", mainActivity);
        int height = mainActivity.getMainLayout().getRootView().getHeight();
        // Hide the scroll view while the soft keyboard takes a large part of the screen
        if (((double) (mainActivity.getMainLayout().getRootView().getHeight() - mainActivity.getMainLayout().getHeight())) > ((double) height) * 0.15d) {
            if (mainActivity.scrollView != null) {
                mainActivity.getScrollView().setVisibility(8);
                return;
            }
            return;
        }
        // Set back to VISIBLE (0) only when it isn't already, which avoids a redundant call on
        // every layout pass.
        if (mainActivity.scrollView != null && mainActivity.getScrollView().getVisibility() != 0) {
            mainActivity.getScrollView().setVisibility(0);
        }
    }
}
