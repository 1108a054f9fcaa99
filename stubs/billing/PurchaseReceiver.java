// Stand-in for Play Billing's purchase broadcast receiver: turns a Play Store purchase broadcast into Purchases for the client's listener.
package billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import e2.c;

public final class PurchaseReceiver extends BroadcastReceiver {
    public boolean registered;
    public final PurchaseBroadcastManager manager;
    private final PlayBillingClient client;

    public PurchaseReceiver(PurchaseBroadcastManager manager, PlayBillingClient client) {
        this.manager = manager;
        this.client = client;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int code = intent.getIntExtra("RESPONSE_CODE", 6);
        ArrayList<String> data = intent.getStringArrayListExtra("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = intent.getStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST");
        ArrayList<Purchase> purchases = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                try {
                    purchases.add(new Purchase(data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : ""));
                } catch (org.json.JSONException e) {
                    Log.w("BillingClient", "Got an exception trying to decode the purchase", e);
                }
            }
        }
        client.purchasesListener.onPurchasesUpdated(new c(code, ""), purchases);
    }
}
