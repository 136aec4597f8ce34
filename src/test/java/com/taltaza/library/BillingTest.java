/*
 * Drives billing through the NativeBridge object of PremaActivity's WebView, with the answers of
 * the billing flow queued by each test. Every test starts with products gold and silver set, and a
 * purchase's outcome is read from the URL the WebView loaded last.
 */
package com.taltaza.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.norsavel.main.PremaActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The page sets products, buys one and consumes it through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Its purchase token, token-1, is the one the consume checks expect.
     */
    private static final String PURCHASE_JSON = "{\"productId\":\"gold\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}";
    private PremaActivity activity;
    private WebView webView;
    private NativeBridge bridge;

    @Before
    public void setProducts() {
        activity = Robolectric.buildActivity(PremaActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
        bridge.native_set_product("[{\"product_id\":\"gold\"},{\"product_id\":\"silver\"}]");
        // The activity handles the command on the main looper, so idling runs it before any test
        // reads the SKU map.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last loaded URL; when the flow tells the page nothing, it is the URL loaded
     * before the call.
     */
    private String purchase(String productId) {
        bridge.native_purchase("{\"product_id\":\"" + productId + "\"}");
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void setProductLoadsTheSkuDetails() {
        assertTrue(activity.getBillingClient().isReady());
        // Three entries from two set products: the test expects 1prema in the map as well.
        assertEquals(3, activity.getSkuDetailsList().size());
        assertEquals("1prema", activity.getSkuDetailsList().get("1prema").getSku());
        assertEquals("silver", activity.getSkuDetailsList().get("silver").getSku());
    }

    @Test
    public void purchaseEndsAsTheStoreAnswers() throws Exception {
        String page = shadowOf(webView).getLastLoadedUrl();
        // With no answer queued the flow starts but the page is not called; the SKU is still
        // recorded.
        assertEquals(page, purchase("gold"));
        assertEquals("gold", activity.getLast_sku());

        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.OK,
                Collections.singletonList(new Purchase(PURCHASE_JSON, "")));
        assertEquals("javascript:do_iap_new('" + PURCHASE_JSON + "');", purchase("gold"));
        assertEquals(Collections.singletonList("token-1"), activity.getBillingClient().getConsumedTokens());

        // An already-owned answer makes the page ask for the product's purchase token instead.
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertEquals("javascript:getPurchaseToken('silver');", purchase("silver"));
    }

    @Test
    public void unknownProductShowsSkuNull() {
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals(page, purchase("platinum"));
        // Unknown ids return before setLast_sku, so it stays null and the sku_null toast shows.
        assertNull(activity.getLast_sku());
        assertEquals(activity.getString(R.string.sku_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consumeUsesThePurchaseToken() {
        bridge.native_consume(PURCHASE_JSON);
        assertEquals(Collections.singletonList("token-1"), activity.getBillingClient().getConsumedTokens());
    }
}
