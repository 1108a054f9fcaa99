/*
 * Focus-change handler that ignores both the view and hasFocus and only reads
 * MainActivity.purchaseListStatic into a local variable.
 */
package app.billing;

import android.view.View;
import android.widget.ListView;

import com.syrivex.word.search.generator.MainActivity;

public final class EmptyFocusListener implements View.OnFocusChangeListener {
    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        ListView listView = MainActivity.purchaseListStatic;
    }
}
