// Stand-in for Google Play's billing client, which only talks to the Play Store's billing service (not here).
// It connects at once and knows every product asked for. A billing flow answers unpaid
// (USER_CANCELED, no purchase) unless a test's own call to answerNextFlow has set its answer.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Google Play's client, every call here answers at once on the caller's thread: a
 * connection always succeeds, and any product id asked for is known. answerNextFlow and
 * getConsumedTokens exist only in this stub.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static BillingResult nextFlowResult;
    private static List<Purchase> nextFlowPurchases;

    private final PurchasesUpdatedListener listener;
    private final List<String> consumedTokens = new ArrayList<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Sets what the next billing flow answers; only tests call this. */
    public static void answerNextFlow(int responseCode, List<Purchase> purchases) {
        nextFlowResult = new BillingResult(responseCode, "set by a test");
        nextFlowPurchases = purchases;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject().put("productId", sku).put("type", params.getSkuType());
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.toString()), details);
            return;
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /**
     * The real call returns whether the purchase screen opened and reports the purchase later.
     * This one sends the listener its answer before it returns that same result.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = nextFlowResult;
        List<Purchase> purchases = nextFlowPurchases;
        nextFlowResult = null;
        nextFlowPurchases = null;
        if (result == null) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid");
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        consumedTokens.add(params.getPurchaseToken());
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }

    /** The purchase tokens consumed through this client. */
    public List<String> getConsumedTokens() {
        return consumedTokens;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
