/*
 * Stand-in for Google Play's in-app billing service, the service that the billing client binds to;
 * it is not the real store. It keeps the store's subscription listings and the subscriptions that a
 * user owns in memory and answers from them. By default it lists nothing and nobody owns anything
 * (unpaid); its purchase screen answers "user cancelled", so nothing is bought, and it signs nothing.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ALREADY_OWNED = 7;

    /** Listings by product id, as the store's JSON. */
    public final Map<String, String> listings = new LinkedHashMap<>();
    /** Owned subscriptions: product id to purchase time in milliseconds. */
    public final Map<String, Long> owned = new LinkedHashMap<>();
    private Application app;

    /** Does Android's part: makes the service found and bound, and runs AsyncTasks in place. */
    public PlayBillingService register(Application app) throws Exception {
        this.app = app;
        ComponentName name = new ComponentName("com.android.vending", getClass().getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(name, this);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return this;
    }

    public void list(String productId, double price, String currency) throws JSONException {
        listings.put(productId, new JSONObject().put("productId", productId).put("type", "subs").put("price", price + " " + currency)
                .put("price_amount_micros", Math.round(price * 1e6)).put("price_currency_code", currency).toString());
    }

    /** The purchase screen: answers the activity's last purchase request as not completed. */
    public void answerPurchase(Activity activity) {
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for every API version and type, whereas Google Play can report an unsupported
        // version or type.
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
            if (listings.containsKey(id)) details.add(listings.get(id));
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        if (!listings.containsKey(sku)) return answer(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku)) return answer(ALREADY_OWNED);
        Bundle answer = answer(OK);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        // The buy intent opens an activity with productId set rather than Google Play's purchase
        // screen, which is why tests can read it as the next started activity.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        if ("subs".equals(type)) {
            for (Map.Entry<String, Long> sub : owned.entrySet()) {
                // The purchase token is just the product id, not a token issued by the store.
                data.add("{\"productId\":\"" + sub.getKey() + "\",\"purchaseTime\":" + sub.getValue() + ",\"purchaseToken\":\"" + sub.getKey() + "\"}");
                // No purchase is given a real signature here, unlike Google Play, which signs each
                // purchase's data.
                signatures.add("");
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private static Bundle answer(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    // The rest is not called on this screen's jobs.
    @Override public int consumePurchase(int v, String p, String token) { return BILLING_UNAVAILABLE; }
    @Override public int stub(int v, String p, String type) { return BILLING_UNAVAILABLE; }
    @Override public int isBillingSupportedExtraParams(int v, String p, String type, Bundle extra) { return BILLING_UNAVAILABLE; }
    /**
     * These calls answer billing unavailable whatever they are asked, while Google Play serves
     * them.
     */
    @Override public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> old, String sku, String type, String payload) { return answer(BILLING_UNAVAILABLE); }
    @Override public Bundle getBuyIntentExtraParams(int v, String p, String sku, String type, String payload, Bundle extra) { return answer(BILLING_UNAVAILABLE); }
    @Override public Bundle getPurchaseHistory(int v, String p, String type, String token, Bundle extra) { return answer(BILLING_UNAVAILABLE); }
}
