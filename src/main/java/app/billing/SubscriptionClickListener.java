/*
 * Decides what a tap on the subscription button does from a boolean preference under
 * MainActivity.subsProductId and two Date values held in shared Ref.ObjectRef holders. When the
 * flag is set and the first date is earlier than the second, a product_already dialog is shown.
 * Otherwise, with a network, the subscription id is sent with the "subs" string through the
 * activity's billing client; without a network, an internet_connection dialog appears.
 */
package app.billing;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.google.android.gms.internal.ads.f3_2;
import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;
import kotlin.jvm.internal.Ref;
import views.MainViews;
import y6.e_2;

import java.util.ArrayList;
import java.util.Date;

// Handles the subscribe button tap in SubscriptionAdapter: reports an active subscription, otherwise requests the product details
public final class SubscriptionClickListener implements View.OnClickListener {
    /**
     * The holders are read at click time, so values placed in them after this listener is created
     * are the ones compared.
     */
    public final Ref.ObjectRef endDate;
    public final SubscriptionAdapter adapter;
    public final Ref.ObjectRef startDate;

    public SubscriptionClickListener(SubscriptionAdapter subscriptionAdapter, Ref.ObjectRef dateRef, Ref.ObjectRef dateRef2) {
        this.adapter = subscriptionAdapter;
        this.startDate = dateRef;
        this.endDate = dateRef2;
    }

    @Override
    public final void onClick(View view) {
        SubscriptionAdapter subscriptionAdapter = this.adapter;
        e_2.e("this$0", subscriptionAdapter);
        Ref.ObjectRef dateRef = this.startDate;
        Ref.ObjectRef dateRef2 = this.endDate;
        String str = MainActivity.subsProductId;
        // The dates are read only when the flag is true because of the short-circuit &&, and then
        // both elements must hold non-null Dates. With the flag set, times of 1000 ms and 5000 ms
        // show the dialog, while equal times fall through to a new request.
        if (subscriptionAdapter.prefs.getBoolean(str, false) && ((Date) dateRef.element).getTime() < ((Date) dateRef2.element).getTime()) {
            f3_2 dialogBuilder = new f3_2(subscriptionAdapter.getContext());
            dialogBuilder.q(R.string.alert);
            dialogBuilder.o(R.string.product_already);
            dialogBuilder.p(R.string.ok, new ButtonClickListener(3));
            Dialog dialog = dialogBuilder.g();
            dialog.setCancelable(false);
            dialog.show();
            return;
        }
        Context context = subscriptionAdapter.getContext();
        e_2.d("context", context);
        if (MainViews.isNetworkAvailable(context)) {
            MainActivity activity = MainActivity.instance;
            // Throws if MainActivity.instance is unset, after the network check but before any
            // request.
            if (activity == null) {
                e_2.g("activity");
                throw null;
            }
            ArrayList arrayList = new ArrayList();
            e2.h_2 productBuilder = new e2.h_2();
            productBuilder.a = str;
            productBuilder.b = "subs";
            arrayList.add(productBuilder.a());
            // Set before the request so it already holds this subscription id when
            // BillingCallbacks runs; BillingCallbacks gets code 6 here and 7 in ItemClickListener.
            activity.pendingProductId = str;
            androidx.fragment.app.d_2 paramsBuilder = new androidx.fragment.app.d_2(12, false);
            paramsBuilder.A(arrayList);
            p1.k_2 params = new p1.k_2(paramsBuilder);
            activity.getBillingClient().c(params, new BillingCallbacks(activity, 6));
            return;
        }
        f3_2 dialogBuilder2 = new f3_2(subscriptionAdapter.getContext());
        dialogBuilder2.q(R.string.alert);
        dialogBuilder2.o(R.string.internet_connection);
        dialogBuilder2.p(R.string.ok, new ButtonClickListener(3));
        Dialog dialog2 = dialogBuilder2.g();
        dialog2.setCancelable(false);
        dialog2.show();
    }
}
