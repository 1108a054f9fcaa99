/*
 * Handles Play Billing and in-app review results for MainActivity, with the kind number given at
 * construction choosing which body runs in the two switch-based callbacks. A product-details
 * response either writes a price text into the first row of a listing and rebuilds that list's
 * adapter, or builds purchase parameters from the first product and starts the purchase flow
 * through the activity's billing client. Purchase updates and purchase queries write ownership
 * booleans and a formatted subscription expiry into the activity's SharedPreferences, and the
 * product and subscription adapters are then rebuilt from those prefs. The expiry is computed from
 * the billing period that the kind 3 details response stored, so it depends on that response
 * having run first. A finished review request opens the review dialog activity.
 */
package app.billing;

import a3.g2_2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.emoji2.text.q_2;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.ads.e1_2;
import com.google.android.gms.internal.ads.o8;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.syrivex.word.search.generator.MainActivity;
import com.syrivex.word.search.generator.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import listeners.BillingListener;
import review.ReviewFlowListener;

// Billing and in-app review callbacks for MainActivity; `kind` selects which callback body runs.
public final class BillingCallbacks implements o4.b_2 {
    /**
     * Read only by onPurchasesUpdated's siblings that switch on it. Details responses handle 5, 3
     * and 6, with any other value falling to the default. Queries handle 2, with any other value
     * falling to the default. onPurchasesUpdated and c ignore it.
     */
    public final int kind;
    /**
     * Shared by every callback: its prefs hold the flags, and its billing client, list views,
     * purchaseView and pendingProductId are read or changed here.
     */
    public final MainActivity activity;
    public BillingCallbacks(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    // Product details query finished.
    public void onProductDetailsResponse(e2.c billingResult,
                                                           ArrayList productDetailsList) {
        switch (kind) {
            case 5: { // one-time product price for the listing
                y6.e_2.e("this$0", activity);
                y6.e_2.e("billingResult", billingResult);
                // Every returned entry is scanned, and only entries whose c equals PRODUCT_ID
                // change the listing. With an empty list nothing changes and no adapter is
                // rebuilt.
                for (e2.g_2 productDetails : (ArrayList<e2.g_2>) productDetailsList)
                {
                    if (y6.e_2.a(productDetails.c, MainActivity.PRODUCT_ID))
                    {
                        // Slot 0 of the first row array is overwritten in place with the formatted
                        // price. The adapter below is then built from a new d4.f.i() call.
                        String[] li = (String[]) d4.f.i().get(0);
                        String li2 = productDetails.a().a;
                        y6.e_2.d("li.oneTimePurchaseOfferDetails!!.formattedPrice", li2);
                        li[0] = li2;
                        // The adapter is replaced only while purchaseView is non-null. Otherwise
                        // only the row array changes.
                        if(activity.purchaseView != null) {
                            activity.getProductListView().setAdapter(new ProductAdapter(activity, (String[][]) d4.f.i().toArray(new String[0][]),activity.getPrefs()));
                        }
                    }
                }

                break;
            }
            case 3: { // subscription price and billing period for the listing
                y6.e_2.e("this$0", activity);
                y6.e_2.e("billingResult", billingResult);
                for (e2.g_2 productDetails : (ArrayList<e2.g_2>) productDetailsList)
                {
                    if(y6.e_2.a(productDetails.c, MainActivity.SUBSCRIPTION_ID))
                    {
                        List offerDetails = productDetails.h;
                        y6.e_2.b(offerDetails);
                        // The billing period is read from the first element of the list reached
                        // through the first offer's b.a. The price on the price line below comes
                        // from the same element.
                        String billingPeriod = ((e2.e_2) ((ArrayList) ((e2.f) offerDetails.get(0)).b.a).get(0)).b;
                        y6.e_2.d("li.subscriptionOfferDeta\u2026haseList[0].billingPeriod", billingPeriod);
                        SharedPreferences.Editor editor = activity.getPrefs().edit();
                        // This key is read back in onPurchasesUpdated and onPurchasesQueried to
                        // compute the expiry. commit writes synchronously, so the value is in
                        // place before this method returns.
                        editor.putString(MainActivity.subscriptionDurationKey + "_" + MainActivity.SUBSCRIPTION_ID, billingPeriod);
                        editor.commit();

                        String[] li2 = (String[]) d4.f.j().get(0);
                        // The price gets '/' appended, so the final text is the price, a slash,
                        // the count, a space and the unit string.
                        String liPrice = ((e2.e_2) ((ArrayList) ((e2.f) offerDetails.get(0)).b.a).get(0)).a + '/';

                        // Only the single character at index 1 is used as the count: for a period
                        // such as P3M it is '3'.
                        String period = String.valueOf(billingPeriod.charAt(1));
                        String duration = "";
                        // The tests run in order M, Y, W, D, and each match overwrites duration,
                        // so the last passing test wins. If none passes, duration stays empty and
                        // only the price and '/' remain.
                        if (f7.c.O(billingPeriod, "M")) {
                            duration = period + " " + activity.getString(R.string.month);
                        }
                        if (f7.c.O(billingPeriod, "Y")) {
                            duration = period + " " + activity.getString(R.string.year);
                        }
                        if (f7.c.O(billingPeriod, "W")) {
                            duration = period + " " + activity.getString(R.string.week);
                        }
                        if (f7.c.O(billingPeriod, "D")) {
                            duration = period + " " + activity.getString(R.string.day);
                        }
                        li2[0] = liPrice + duration;
                        if(activity.purchaseView != null) {
                            activity.getSubscriptionListView().setAdapter(new SubscriptionAdapter(activity, (String[][]) d4.f.j().toArray(new String[0][]),activity.getPrefs()));
                        }
                    }
                }
                break;
            }
            case 6: { // launch the purchase flow with the first subscription offer
                y6.e_2.e("billingResult", billingResult);
                // With an empty details list no purchase flow is launched.
                if (productDetailsList.size() > 0) {
                    List mutableOfferDetails = ((e2.g_2) productDetailsList.get(0)).h;
                    y6.e_2.b(mutableOfferDetails);

                    // get first() offer details
                    e2.f firstOffer = (e2.f) mutableOfferDetails.get(0);

                    // This check guards only a null first element.
                    if (firstOffer != null) {
                        e2.g_2 productDetails = (e2.g_2) productDetailsList.get(0);
                        String offerToken = firstOffer.a;
                        y6.e_2.d("it.offerToken", offerToken);
                        ArrayList productDetailsParamsList = new ArrayList();
                        q_2 productDetailsParamsBuilder = new q_2(13, false);

                        y6.e_2.b(productDetails);
                        productDetailsParamsBuilder.b = productDetails;
                        if(productDetails.a() != null) {
                            productDetails.a();
                            // This value is overwritten on the next line by the offer token, so
                            // the token from the first offer is what goes into the parameters.
                            productDetailsParamsBuilder.c_2 = productDetails.a().b;
                        }
                        productDetailsParamsBuilder.c_2 = offerToken;
                        // The product must be present before the parameters are wrapped. Otherwise
                        // a NullPointerException with this message is thrown.
                        if ((e2.g_2) productDetailsParamsBuilder.b == null) {
                            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                        }
                        productDetailsParamsList.add(new e2.b_2(productDetailsParamsBuilder));

                        // The single product entry is copied into a new list and combined with an
                        // e1_2 whose b is true. g() then produces the parameters passed with the
                        // activity to the billing client's b.
                        q_2 billingParamsBuilder = new q_2(12, false);
                        e1_2 paramsBuilder = new e1_2(6);
                        paramsBuilder.b = true;
                        billingParamsBuilder.c_2 = paramsBuilder;
                        billingParamsBuilder.b = new ArrayList(productDetailsParamsList);
                        o8 billingParams = billingParamsBuilder.g();

                        activity.getBillingClient().b(activity, billingParams);
                    }
                }
                break;
            }
            // Unlike case 6, no offer token is set here, so the token comes only from
            // productDetails.a().b. If a() is null, c_2 keeps whatever the q_2 constructor left,
            // and a null there makes the offerToken check throw.
            default: { // launch the purchase flow for the first product
                y6.e_2.e("billingResult", billingResult);
                if (productDetailsList.size() > 0) {
                    e2.g_2 productDetails = (e2.g_2) productDetailsList.get(0);
                    ArrayList productDetailsParamsList = new ArrayList();

                    q_2 productDetailsParamsBuilder = new q_2(13, false);

                    y6.e_2.b(productDetails);
                    productDetailsParamsBuilder.b = productDetails;
                    if(productDetails.a() != null) {
                        productDetails.a();
                        productDetailsParamsBuilder.c_2 = productDetails.a().b;
                    }
                    if ((e2.g_2) productDetailsParamsBuilder.b == null) {
                        throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                    }
                    if ((String) productDetailsParamsBuilder.c_2 == null) {
                        throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
                    }
                    productDetailsParamsList.add(new e2.b_2(productDetailsParamsBuilder));

                    q_2 billingParamsBuilder = new q_2(12, false);

                    e1_2 paramsBuilder = new e1_2(6);
                    paramsBuilder.b = true;
                    billingParamsBuilder.c_2 = paramsBuilder;
                    billingParamsBuilder.b = new ArrayList(productDetailsParamsList);
                    o8 billingParams = billingParamsBuilder.g();

                    activity.getBillingClient().b(activity, billingParams);
                }
                break;
            }
        }
    }

    // Purchase update: stores ownership flags, acknowledges new purchases and records the subscription expiry.
    public void onPurchasesUpdated(e2.c billingResult, List purchases) {
        y6.e_2.e("this$0", activity);
        y6.e_2.e("billingResult", billingResult);

        // Only the flag whose id equals activity.pendingProductId is changed. If it matches
        // neither id, neither flag is touched.
        if(billingResult.b == 7) // item already owned
        {
            if (y6.e_2.a(activity.pendingProductId, MainActivity.PRODUCT_ID)) {
                SharedPreferences.Editor editor = activity.getPrefs().edit();
                editor.putBoolean(MainActivity.PRODUCT_ID, true);
                editor.commit();
            }
            if (y6.e_2.a(activity.pendingProductId, MainActivity.SUBSCRIPTION_ID)) {
                SharedPreferences.Editor editor = activity.getPrefs().edit();
                editor.putBoolean(MainActivity.SUBSCRIPTION_ID, true);
                editor.commit();
            }
        }

        if(billingResult.b == 8) // item not owned
        {
            if (y6.e_2.a(activity.pendingProductId, MainActivity.PRODUCT_ID)) {
                SharedPreferences.Editor editor = activity.getPrefs().edit();
                editor.putBoolean(MainActivity.PRODUCT_ID, false);
                editor.commit();
            }
            if (y6.e_2.a(activity.pendingProductId, MainActivity.SUBSCRIPTION_ID)) {
                SharedPreferences.Editor editor = activity.getPrefs().edit();
                editor.putBoolean(MainActivity.SUBSCRIPTION_ID, false);
                editor.commit();
            }
        }

        // Cleared after both code checks, so a later callback with code 7 or 8 cannot reapply a
        // flag to the same id.
        activity.pendingProductId = "";

        // Any other code, or a null list, skips straight to the list refresh at the end.
        if (billingResult.b == 0 && purchases != null) {

            // Collects purchaseTime for each subscription entry, and the expiry is derived from
            // these values below.
            ArrayList purchaseTimes = new ArrayList();

            for (Purchase purchase : (List<Purchase>) purchases) {
                y6.e_2.b(purchase);

                // A missing acknowledged value defaults to true. Such purchases, and those already
                // acknowledged, are not sent to the billing client.
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    billing.PlayBillingClient billingClient = activity.getBillingClient();

                    // The token comes from "token", falling back to "purchaseToken". An empty
                    // result is caught by the TextUtils.isEmpty branch below.
                    String string = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                    if (string == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    g2_2 consumeParams = new g2_2();
                    consumeParams.a = string;

                    // This listener receives the result from whichever branch below ends the
                    // request.
                    BillingListener listener = new BillingListener(3, purchase, activity);

                    // Each early failure is logged through logger.R with d4.f.K and the branch's
                    // own code and result, then handed directly to the listener. Only when every
                    // check passes is the request scheduled through h, with 30000L and a second
                    // runnable. A null return from h reports billingClient.g() the same way.
                    if (!billingClient.a()) {
                        e2.c result = e2.l_2.j;
                        billingClient.logger.R(d4.f.K(2, 3, result));
                        listener.a(result);
                    } else if (TextUtils.isEmpty(consumeParams.a)) {
                        com.google.android.gms.internal.play_billing.n_2.e("BillingClient", "Please provide a valid purchase token.");
                        e2.c result = e2.l_2.g;
                        billingClient.logger.R(d4.f.K(26, 3, result));
                        listener.a(result);
                    } else if (!billingClient.l) {
                        e2.c result = e2.l_2.b;
                        billingClient.logger.R(d4.f.K(27, 3, result));
                        listener.a(result);
                    } else  if(billingClient.h(new e2.n_2(billingClient, consumeParams, listener, 1), 30000L, new a2.k_2(6, billingClient, listener), billingClient.e()) == null){
                        e2.c result = billingClient.g();
                        billingClient.logger.R(d4.f.K(25, 3, result));
                        listener.a(result);
                    }
                }

                // A purchaseState of 4 clears the matching flag. Any other value, including a
                // missing one that defaults to 1, sets it. Only the setting path records purchase
                // times.
                if(purchase.c.optInt("purchaseState",1) == 4){
                    Iterator it = ((ArrayList) purchase.a()).iterator();
                    while(it.hasNext())
                    {
                        Object product = it.next();
                        if (f7.k_2.L((String) product, MainActivity.PRODUCT_ID)){
                            Log.d("TAG", "Purchase is successful");
                            SharedPreferences.Editor editor = activity.getPrefs().edit();
                            editor.putBoolean(MainActivity.PRODUCT_ID, false);
                            editor.commit();
                        }

                        if (f7.k_2.L((String) product, MainActivity.SUBSCRIPTION_ID)){
                            Log.d("TAG", "Purchase is successful");
                            SharedPreferences.Editor editor = activity.getPrefs().edit();
                            editor.putBoolean(MainActivity.SUBSCRIPTION_ID, false);
                            editor.commit();
                        }
                    }
                }
                else {
                    Iterator it = ((ArrayList) purchase.a()).iterator();
                    while(it.hasNext())
                    {
                        Object product = it.next();
                        if (f7.k_2.L((String) product, MainActivity.PRODUCT_ID)) {
                            Log.d("TAG", "Purchase is successful");
                            SharedPreferences.Editor editor = activity.getPrefs().edit();
                            editor.putBoolean(MainActivity.PRODUCT_ID, true);
                            editor.commit();
                        }

                        if (f7.k_2.L((String) product, MainActivity.SUBSCRIPTION_ID)) {
                            Log.d("TAG", "Purchase is successful");

                            // One time is added per matching product entry, so a purchase listing
                            // the subscription id twice contributes twice.
                            purchaseTimes.add(purchase.c.optLong("purchaseTime"));
                            SharedPreferences.Editor editor = activity.getPrefs().edit();
                            editor.putBoolean(MainActivity.SUBSCRIPTION_ID, true);
                            editor.commit();
                        }
                    }
                }
            }

            // The expiry is written only when at least one subscription purchase took the setting
            // path. The value p6.d_2.x0 picks is treated as milliseconds since the epoch by Date.
            if (purchaseTimes.size() > 0){
                long lastPurchaseTime = ((Number) p6.d_2.x0(purchaseTimes)).longValue();

                Date purchaseDate = new Date(lastPurchaseTime);

                Date expireDate = null;
                // With no stored period, the default empty string is what addDuration receives.
                String duration = activity.getPrefs().getString(MainActivity.subscriptionDurationKey + "_" + MainActivity.SUBSCRIPTION_ID, "");
                if(duration != null){
                    expireDate = MainActivity.addDuration(duration, purchaseDate);
                }

                // SimpleDateFormat uses the default locale and time zone, so the stored text is
                // local time in this pattern.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final String expireDateStr = format.format(expireDate);
                SharedPreferences.Editor editor = activity.getPrefs().edit();
                editor.putString(MainActivity.subscriptionExpiryKey + "_" + MainActivity.SUBSCRIPTION_ID, expireDateStr);
                editor.commit();
            }
        }
        // Both lists are rebuilt whatever the result code, so the flags written above show at once
        // while the purchase view exists.
        if(activity.purchaseView != null) {
            activity.getProductListView().setAdapter(new ProductAdapter(activity, (String[][]) d4.f.i().toArray(new String[0][]),activity.getPrefs()));
            activity.getSubscriptionListView().setAdapter(new SubscriptionAdapter(activity, (String[][]) d4.f.j().toArray(new String[0][]),activity.getPrefs()));
        }

    }

    // In-app review request finished: on success, launch the review flow.
    @Override public void c(o4.i_2 task) {
        y6.e_2.e("this$0", activity);
        y6.e_2.e("task", task);
        // Nothing happens unless task.d() is true.
        if (task.d()) {
            o5.a_2 reviewInfo = (o5.a_2) task.c();
            q_2 manager = activity.reviewManager;
            if (manager == null) {
                // If g returns, throw null raises a NullPointerException.
                y6.e_2.g("manager");
                throw null;
            } else {
                if (MainActivity.instance == null) {
                    y6.e_2.g("activity");
                    throw null;
                }
                // When reviewInfo's b is set, a new task completed with null takes the place of
                // the dialog, and no activity is started.
                if (((o5.b_2) reviewInfo).b) {
                    task = new o4.i_2();
                    task.f(null);
                } else {
                    // The intent carries reviewInfo's a, the current system UI visibility of the
                    // decor view, and a result receiver built from manager.c_2 (cast to Handler)
                    // and a fresh task source. The intent is started from MainActivity.instance,
                    // not from activity.
                    final Intent intent = new Intent(MainActivity.instance, PlayCoreDialogWrapperActivity.class);
                    intent.putExtra("confirmation_intent", ((o5.b_2) reviewInfo).a);
                    final int windowFlags = MainActivity.instance.getWindow().getDecorView().getWindowSystemUiVisibility();
                    intent.putExtra("window_flags", windowFlags);
                    final o4.f taskSource = new o4.f();
                    intent.putExtra("result_receiver", new o5.c((Handler) manager.c_2, taskSource));
                    MainActivity.instance.startActivity(intent);
                    // Either branch leaves task pointing at the task to watch, and
                    // ReviewFlowListener is attached to that one.
                    task = taskSource.a;
                }
                y6.e_2.d("manager.launchReviewFlow(activity, reviewInfo)", task);

                task.a(new ReviewFlowListener());
            }
        }
    }

    // Purchase query finished: rebuild ownership flags and refresh the lists.
    public void onPurchasesQueried(e2.c billingResult,
                                                     List purchases) {
        switch (kind) {
            case 2: { // one-time product purchases
                y6.e_2.e("this$0", activity);
                y6.e_2.e("billingResult", billingResult);
                y6.e_2.e("purchases", purchases);
                // The flag is reset to false before scanning, so a product absent from the query
                // ends up false. It is set true if any purchase lists PRODUCT_ID.
                SharedPreferences.Editor editor = activity.getPrefs().edit();
                editor.putBoolean(MainActivity.PRODUCT_ID, false);
                editor.commit();
                Iterator it = ((List) purchases).iterator();
                // The labeled outer loop never repeats. Its only exit is the break taken when the
                // purchase iterator is exhausted, so the inner loop does the iteration.
                purchasesLoop:
                while (true) {
                    while (true) {
                        if (!it.hasNext()) {
                            break purchasesLoop;
                        }

                        Purchase purchase = (Purchase) it.next();
                        Iterator sku = ((ArrayList) purchase.a()).iterator();
                        while (sku.hasNext()) {
                            Object date = sku.next();
                            if (y6.e_2.a((String) date, MainActivity.PRODUCT_ID)) {
                                SharedPreferences.Editor editor2 = activity.getPrefs().edit();
                                editor2.putBoolean(MainActivity.PRODUCT_ID, true);
                                editor2.commit();
                            }
                        }
                    }
                }

                // Both lists are rebuilt after the flag settles, whether or not it changed.
                if(activity.purchaseView != null) {
                    activity.getProductListView().setAdapter(new ProductAdapter(activity, (String[][]) d4.f.i().toArray(new String[0][]),activity.getPrefs()));
                    activity.getSubscriptionListView().setAdapter(new SubscriptionAdapter(activity, (String[][]) d4.f.j().toArray(new String[0][]),activity.getPrefs()));
                }

                break;
            }
            default: { // subscription purchases
                y6.e_2.e("this$0", activity);
                y6.e_2.e("billingResult", billingResult);
                y6.e_2.e("purchases", purchases);
                // As with the product flag, the subscription flag is cleared first and set again
                // only if a queried purchase lists SUBSCRIPTION_ID.
                SharedPreferences.Editor editor = activity.getPrefs().edit();
                editor.putBoolean(MainActivity.SUBSCRIPTION_ID, false);
                editor.commit();

                ArrayList purchaseTimes = new ArrayList();

                for (Purchase purchase : (List<Purchase>) purchases) {
                    Iterator sku = ((ArrayList) purchase.a()).iterator();
                    while (sku.hasNext()) {
                        Object product = sku.next();
                        if (y6.e_2.a((String) product, MainActivity.SUBSCRIPTION_ID)) {

                            // The purchaseTime of each matching entry is kept, and the expiry
                            // below is derived from them.
                            purchaseTimes.add(purchase.c.optLong("purchaseTime"));

                            SharedPreferences.Editor editor2 = activity.getPrefs().edit();
                            editor2.putBoolean(MainActivity.SUBSCRIPTION_ID, true);
                            editor2.commit();
                        }
                    }
                }

                    // This is the same expiry computation as in onPurchasesUpdated, using the same
                    // stored period key. With no matching purchase, the previously stored expiry
                    // string is left as it was.
                    if (purchaseTimes.size() > 0){
                long lastPurchaseTime = ((Number) p6.d_2.x0(purchaseTimes)).longValue();

                Date purchaseDate = new Date(lastPurchaseTime);

                Date expireDate = null;
                String duration = activity.getPrefs().getString(MainActivity.subscriptionDurationKey + "_" + MainActivity.SUBSCRIPTION_ID, "");
                if(duration != null){
                    expireDate = MainActivity.addDuration(duration, purchaseDate);
                }

                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final String expireDateStr = format.format(expireDate);
                SharedPreferences.Editor editor2 = activity.getPrefs().edit();
                editor2.putString(MainActivity.subscriptionExpiryKey + "_" + MainActivity.SUBSCRIPTION_ID, expireDateStr);
                editor2.commit();
            }

                    // Refreshes both lists from the prefs just written.
                    if(activity.purchaseView != null) {
                    activity.getProductListView().setAdapter(new ProductAdapter(activity, (String[][]) d4.f.i().toArray(new String[0][]),activity.getPrefs()));
                    activity.getSubscriptionListView().setAdapter(new SubscriptionAdapter(activity, (String[][]) d4.f.j().toArray(new String[0][]),activity.getPrefs()));
                }

                break;
            }
        }
    }
}
