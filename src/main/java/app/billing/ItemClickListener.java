/*
 * Routes a tap on a view built by SearchListAdapter or ProductAdapter to one of three actions,
 * chosen by the int given at construction, and casts the stored adapter to the type that action
 * expects. Actions 0 and 1 read the tapped view's id as an index into MainActivity's static
 * historyList or wordList, because the adapters set each button's id to its row position. Action 0
 * stores the history entry in MainActivity.savedValues and opens a dialog whose yes button goes to
 * DeleteConfirmListener. Action 1 removes a word, saves the list and rebuilds the list view. Any
 * other action either shows a product_already dialog or starts a request through the activity's
 * billing client.
 */
package app.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;

import com.google.android.gms.internal.ads.f3_2;
import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;
import p6.CollectionUtils;
import views.MainViews;
import y6.e_2;

import java.util.ArrayList;

// Handles taps from list rows: confirmation dialog for a history entry, removing a saved word, and buying the in-app product
public final class ItemClickListener implements View.OnClickListener {
    /**
     * Held as a plain ArrayAdapter. onClick casts it to SearchListAdapter for actions 0 and 1 and
     * to ProductAdapter otherwise, and these casts sit outside any try block, so a mismatched
     * pairing throws ClassCastException.
     */
    public final ArrayAdapter adapter;
    /**
     * 0 reads historyList, 1 removes from wordList, and any other value takes the product path;
     * SearchListAdapter mode 1 passes 0, mode 2 passes 1 and ProductAdapter passes 2.
     */
    public final int action;

    public ItemClickListener(ArrayAdapter arrayAdapter, int i2) {
        // Selects which of the three click actions runs.
        this.action = i2;
        this.adapter = arrayAdapter;
    }

    @Override
    public final void onClick(View view) {
        int i2 = this.action;
        ArrayAdapter obj = this.adapter;
        switch (i2) {
            case 0:
                SearchListAdapter searchListAdapter = (SearchListAdapter) obj;
                e_2.e("this$0", searchListAdapter);
                try {
                    // view.getId() is the row position set by SearchListAdapter mode 1, so tapping
                    // row 3 reads historyList index 3; an out-of-range id or a failed cast lands
                    // in the empty catch and no dialog appears.
                    Object[] savedValues = (Object[]) MainActivity.historyList.get(view.getId());
                    e_2.e("<set-?>", savedValues);
                    // Stored before the dialog is built, so the entry is already in place before
                    // either dialog button can be pressed.
                    MainActivity.savedValues = savedValues;
                    f3_2 dialogBuilder = new f3_2(searchListAdapter.getContext());
                    dialogBuilder.q(R.string.alert);
                    dialogBuilder.o(R.string.do_you_want);
                    dialogBuilder.p(R.string.yes, new DeleteConfirmListener(1, view, searchListAdapter));
                    ButtonClickListener noListener = new ButtonClickListener(1);
                    // Negative button is set on the builder's parameters directly
                    e.b_2 alertParams = (e.b_2) dialogBuilder.b;
                    alertParams.k = alertParams.a.getText(R.string.no);
                    alertParams.l = noListener;
                    Dialog dialog = dialogBuilder.g();
                    // Back presses and taps outside do not dismiss it, so it closes through its
                    // buttons.
                    dialog.setCancelable(false);
                    dialog.show();
                } catch (Exception unused) {
                }
                break;
            case 1:
                SearchListAdapter searchListAdapter2 = (SearchListAdapter) obj;
                e_2.e("this$0", searchListAdapter2);
                try {
                    // Uses the id set by SearchListAdapter mode 2 as the index; the removal runs
                    // first, so both the saved string and the rebuilt adapter reflect the list
                    // without the word.
                    MainActivity.wordList.remove(view.getId());
                    SharedPreferences.Editor editor = MainActivity.instance.getPreferences().edit();
                    // The remaining words and the separator U+2581 are passed to
                    // CollectionUtils.join, and the result is stored under listTextSaveKey.
                    editor.putString(MainActivity.listTextSaveKey, CollectionUtils.join("\u2581", MainActivity.wordList));
                    // commit writes synchronously and returns only after the write, unlike apply.
                    editor.commit();
                    // A new mode 2 adapter is built from an array of the current list and reuses
                    // the old adapter's columnWidth, so later rows get ids that match their new
                    // positions.
                    MainViews.getWordListView().setAdapter(new SearchListAdapter(searchListAdapter2.getContext(), (String[]) MainActivity.wordList.toArray(new String[0]), searchListAdapter2.columnWidth));
                    // Shows the new count against 100; removing one of 5 words shows the total
                    // text followed by 4/100.
                    MainViews.getTotalLabel().setText(" " + searchListAdapter2.getContext().getString(R.string.total) + " "
                            + MainActivity.wordList.size() + "/100");
                } catch (Exception unused2) {
                }
                break;
            default:
                // Reached for any action other than 0 and 1; ProductAdapter passes 2.
                ProductAdapter productAdapter = (ProductAdapter) obj;
                e_2.e("this$0", productAdapter);
                String str = MainActivity.proProductId;
                // When the preference keyed by proProductId is true, a product_already dialog is
                // shown and no billing request is made.
                if (productAdapter.prefs.getBoolean(str, false)) {
                    f3_2 dialogBuilder2 = new f3_2(productAdapter.getContext());
                    dialogBuilder2.q(R.string.alert);
                    dialogBuilder2.o(R.string.product_already);
                    dialogBuilder2.p(R.string.ok, new ButtonClickListener(2));
                    Dialog dialog2 = dialogBuilder2.g();
                    dialog2.setCancelable(false);
                    dialog2.show();
                } else {
                    Context context = productAdapter.getContext();
                    e_2.d("context", context);
                    // Without a network the request is skipped and an internet_connection dialog
                    // is shown instead.
                    if (MainViews.isNetworkAvailable(context)) {
                        MainActivity activity = MainActivity.instance;
                        // With no MainActivity.instance the method throws here, before any request
                        // or state change.
                        if (activity == null) {
                            e_2.g("activity");
                            throw null;
                        }
                        ArrayList arrayList = new ArrayList();
                        e2.h_2 productBuilder = new e2.h_2();
                        // The one-element list holds the product id and the string "inapp";
                        // SubscriptionClickListener builds the same list with "subs".
                        productBuilder.a = str;
                        productBuilder.b = "inapp";
                        arrayList.add(productBuilder.a());
                        // Set before the call below, so it already names this product when
                        // BillingCallbacks runs.
                        activity.pendingProductId = str;
                        androidx.fragment.app.d_2 paramsBuilder = new androidx.fragment.app.d_2(12, false);
                        paramsBuilder.A(arrayList);
                        p1.k_2 params = new p1.k_2(paramsBuilder);
                        // Passes BillingCallbacks code 7 here, while SubscriptionClickListener
                        // passes 6 for the same kind of request.
                        activity.getBillingClient().c(params, new BillingCallbacks(activity, 7));
                    } else {
                        f3_2 dialogBuilder3 = new f3_2(productAdapter.getContext());
                        dialogBuilder3.q(R.string.alert);
                        dialogBuilder3.o(R.string.internet_connection);
                        dialogBuilder3.p(R.string.ok, new ButtonClickListener(2));
                        Dialog dialog3 = dialogBuilder3.g();
                        dialog3.setCancelable(false);
                        dialog3.show();
                    }
                }
                break;
        }
    }
}
