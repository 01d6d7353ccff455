// Stand-in for the in-app billing helper: no store is reached. It answers unpaid; only a test's own
// call to recordPurchase makes an item owned.
package com.evnenex.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private static final Inventory RECORDED = new Inventory();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests alone: the store now reports this item as bought with this payload.
     */
    public static void recordPurchase(String sku, String developerPayload) {
        RECORDED.addPurchase(new Purchase(sku, developerPayload));
    }

    /**
     * For tests alone: forgets every recorded purchase.
     */
    public static void clearPurchases() {
        RECORDED.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), RECORDED);
    }

    /**
     * Ends at once: with the recorded purchase of that item, as it was recorded, or in failure.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        Purchase purchase = RECORDED.getPurchase(sku);
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE), null);
        }
    }

    /**
     * No flow is ever left waiting for a result, so no result is this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
