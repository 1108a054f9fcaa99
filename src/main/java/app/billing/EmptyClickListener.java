/*
 * Click handler that only reads MainActivity.purchaseListStatic into a local; it changes no state
 * and starts nothing.
 */
package app.billing;

import android.view.View;
import android.widget.ListView;

import com.syrivex.word.search.generator.MainActivity;

public final class EmptyClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ListView listView = MainActivity.purchaseListStatic;
    }
}
