/*
 * Runs Google Play in-app purchases for a page shown in the activity's web view. A caller passes a
 * JSON product array to setProduct, which builds the SKU list and starts a billing connection.
 * Once connected, loadAllSkus fetches product details into a map keyed by SKU. Purchase results
 * come back through the client's listener to methodForPurchaseUpdated, which passes each purchased
 * item to handlePurchase. handlePurchase reports the item to the page with a JavaScript call and
 * then consumes it. The SKU list, details map, billing client and last SKU are fields that these
 * asynchronous callbacks share.
 */
package com.taltaza.library;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import fenbetro.android.utils.ActivityBase;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity  extends ActivityBase implements AcknowledgePurchaseResponseListener {

    private static String TAG = PaymentActivity.class.getSimpleName();
    /**
     * Null until setProduct has run, and rebuilt on every setProduct call.
     */
    private BillingClient billingClient;

    /**
     * Only ever appended to, so repeated setProduct calls keep earlier entries and may add
     * duplicate IDs.
     */
    private List<String> skuList = new ArrayList<>();
    /**
     * Filled asynchronously by loadAllSkus and keyed by SKU string; a repeated SKU replaces the
     * earlier entry, and the map stays empty until the query returns OK.
     */
    private Map<String, SkuDetails> skuDetailsList = new HashMap<>();



    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * Returns the live map rather than a copy, so callers see entries as the query adds them.
     */
    public Map<String, SkuDetails> getSkuDetailsList() {
        return skuDetailsList;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Always puts 1prema first, then each object's product_id in array order; for example
     * [{product_id:a},{product_id:b}] gives [1prema, a, b]. getString throws JSONException when an
     * object lacks product_id, and the IDs added before that stay in the list.
     */
    public void setProduct(JSONArray json) throws JSONException {
        skuList.add("1prema");
        for( int k = 0 ; k < json.length(); k++ ) {
            JSONObject jsonObject = json.getJSONObject( k );
            String product_id = jsonObject.getString("product_id");
            Log.d(TAG, "product_id = " + product_id );
            skuList.add( product_id );
        }//for

        // The list holds at least 1prema at this point, so setup runs on every call and replaces
        // any previous client.
        if( skuList.size() > 0 ) {
            setupBillingClient();
        }
    }


    /**
     * Pending purchases must be enabled before build, and every purchase result is routed to
     * purchaseUpdateListener.
     */
    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(purchaseUpdateListener)
                .build();

        // The connection is asynchronous, and SKUs are loaded only from the OK callback; response
        // codes other than OK, ERROR and BILLING_UNAVAILABLE end with no message.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    loadAllSkus();

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {

                    Toast.makeText( PaymentActivity.this, "buy_credits_added_error", Toast.LENGTH_SHORT ).show();


                } else if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ) {

                    Toast.makeText( PaymentActivity.this, "buy_credits_client_unavailable", Toast.LENGTH_SHORT ).show();


                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                // Only shows a toast; the client is not restarted here.
                Toast.makeText( PaymentActivity.this, "buy_credits_client_disconnected", Toast.LENGTH_SHORT ).show();
            }
        });
    }


    private void loadAllSkus() {
        Log.d(TAG, "loadAllSkus");
        // make sure that the connection is working before loading SKUs
        if (billingClient.isReady()) {
            // Queries one-time INAPP products only, using the whole accumulated SKU list.
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsResults) {

                    // Non-OK results are dropped, which leaves the map as it was.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                          // Process the result.
                        for( SkuDetails skuDetails : skuDetailsResults ) {

                            Log.d(TAG, "skuDetails.getSku() = " + skuDetails.getSku() );
                            skuDetailsList.put( skuDetails.getSku(), skuDetails );

                            skuDetails.getSku().equals(sku1);
                        }
                    }


                }
            });
        } else {

            Toast.makeText( PaymentActivity.this, "buy_credits_client_notready", Toast.LENGTH_SHORT ).show();

        }
    }



    /**
     * In App Purchase 시작 function
     */
    private String sku1 = "1prema";
    /**
     * Builds a click handler that opens the Play purchase screen for the given product; the
     * outcome arrives later through purchaseUpdateListener, not from launchBillingFlow.
     */
    private View.OnClickListener buyCreditsOnClickListener(final SkuDetails skuDetails) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                billingClient.launchBillingFlow(PaymentActivity.this, billingFlowParams);
            }
        };
    }


    /**
     * In App Purchase Code 작성
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // methods that handle what happens after a purchase attempt was made
            methodForPurchaseUpdated(billingResult, purchases );
        }
    };


    /**
     * SKU the page last asked to buy, set through setLast_sku; it is read only when Play reports
     * the item as already owned.
     */
    private String last_sku = null;
    public String getLast_sku() { return last_sku; }
    public void setLast_sku(String last_sku) { this.last_sku = last_sku; }

    /**
     * When the code is OK but the purchase list is null, none of the specific branches match, so
     * the call ends in the final else and is logged like a decline.
     */
    public void methodForPurchaseUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // methods that handle what happens after a purchase attempt was made

        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "methodForPurchaseUpdated.responseCode.0 = " + responseCode );
        Log.d(TAG, "methodForPurchaseUpdated.debugMessage.0 = " + billingResult.getDebugMessage() );

        if ( responseCode == BillingClient.BillingResponseCode.OK && purchases != null ) {

            for (Purchase purchase : purchases) {

                handlePurchase( purchase );
            }
        } else if( responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ) {

            // Asks the page to fetch the token for last_sku through its getPurchaseToken function;
            // if setLast_sku was never called, the page receives the text null.
            Log.d(TAG, "buy_item_owned / " + ( ( purchases != null ) ? purchases.size() : 0 ) );

            // call product
            getWebView().loadUrl("javascript:getPurchaseToken('" + getLast_sku() + "');");




        } else if( responseCode == BillingClient.BillingResponseCode.USER_CANCELED ) {

            Log.d(TAG, "buy_credits_added_cancel" );

        } else if( responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ) {

            Toast.makeText( PaymentActivity.this, "buy_credits_added_error", Toast.LENGTH_SHORT ).show();

        } else {

            Log.d(TAG, "buy_credits_card_declined" );

        }

    }


    /**
     * 결제내용을 처리하는 과정
     * @param purchase
     */
    public void handlePurchase(Purchase purchase) {
        Log.d(TAG, "결제에 대해 응답 받은 데이터 :" + purchase.getOriginalJson() );

        // Only PURCHASED items are credited and consumed; PENDING and UNSPECIFIED_STATE only show
        // a toast.
        if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {

            // Uses a fixed amount of 1000, whichever SKU was bought.
            addCreditsinBackend(1000);

            // The order is: credit, record the token, pass the raw purchase JSON to the page
            // inside single quotes, then consume.
            String purchase_token = purchase.getPurchaseToken();
            addPurchaseToken( purchase_token );

            //javascript run!
            getWebView().loadUrl("javascript:do_iap_new('" + purchase.getOriginalJson() + "');");

            // Consuming lets the same product be bought again and also acknowledges it to Play;
            // the result goes to consumeResponseListener.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        } else if( purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ){

            Toast.makeText( PaymentActivity.this, "buy_credits_card_slow", Toast.LENGTH_SHORT ).show();

        } else if( purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE ) {
            Toast.makeText( PaymentActivity.this, "buy_credits_card_unspecified", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * The string argument is the token of the consumed purchase; every response is only logged.
     */
    private ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String s) {
            Log.d(TAG, "onConsumeResponse.responseCode" + billingResult.getResponseCode() );
            Log.d(TAG, "onConsumeResponse.debugMessage" + billingResult.getDebugMessage() );
            Log.d(TAG, "onConsumeResponse.s" + s );

            if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                Log.d(TAG, "onConsumeResponse." + billingResult.getResponseCode() );
            }
        }
    };


    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d(TAG, "onAcknowledgePurchaseResponse.responseCode" + billingResult.getResponseCode() );
            Log.d(TAG, "onAcknowledgePurchaseResponse.debugMessage" + billingResult.getDebugMessage() );
        }
    };

    /**
     * The activity is itself an acknowledge listener; on OK it shows a confirmation toast, and
     * other codes are only logged.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d(TAG, "onAcknowledgePurchaseResponse.BillingResult.responseCode = " + billingResult.getResponseCode() );
        Log.d(TAG, "onAcknowledgePurchaseResponse.BillingResult.debugMessage = " + billingResult.getDebugMessage() );
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Toast.makeText( PaymentActivity.this, "Purchase Acknowledged", Toast.LENGTH_SHORT ).show();

        }
    }


    /**
     * Logs the amount; this class keeps no balance.
     */
    private void addCreditsinBackend(int credits) {

        Log.d(TAG, "addCreditsinBackend.credits = " + credits );

    }


    /**
     * Logs the token; this class does not keep it.
     */
    private void addPurchaseToken(String token) {

        Log.d(TAG, "addPurchaseToken.token = " + token );

    }
}
