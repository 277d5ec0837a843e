/*
 * Drives SimpleInAppBillingSession through RunAndDish against StandInStore, which Robolectric
 * returns for the billing BIND intent, and the local game server from HostTest. The tests cover
 * binding and unbinding, launching a buy, posting a paid receipt and then consuming it,
 * consumeAll, price lookup and signature checks. A purchase is fed back by handing the store's
 * result intent to onActivityResult with request code 1001. Completion is read from the native
 * callback line on stderr or from the store's ownership state.
 */
package com.cyledex.rnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.android.vending.billing.StandInStore;
import com.cyledex.android.mmiap.SimpleInAppBillingSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class BillingTest extends HostTest {

    StandInStore store;

    /**
     * This must run before start, because the activity binds the billing service during setup and
     * finds the store only if it is already registered.
     */
    void startWithStore() throws Exception {
        store = new StandInStore(app);
        store.addItem("gem", "$0.99");
        store.addItem("coin", "$1.99");
        // The action and package must match the intent the session binds with, or Robolectric has
        // no service to hand back.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInStore"), store);
        start();
    }

    @Test
    public void startBindsTheStoreAndDestroyUnbindsIt() throws Exception {
        startWithStore();
        // The list is copied so the check after destroy compares against the connections that
        // existed before it.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertEquals(1, bound.size());
        // A successful buy shows that the bound connection is live, not merely registered.
        assertTrue(SimpleInAppBillingSession.buy("gem"));
        controller.destroy();
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void buyLaunchesTheStoresBuyIntentOnlyForAKnownItem() throws Exception {
        startWithStore();
        assertTrue(SimpleInAppBillingSession.buy("gem"));
        ShadowActivity.IntentSenderRequest launched = shadowOf(activity).getLastIntentSenderRequest();
        // 1001 is the request code that RunAndDish routes back to billing.
        assertEquals(1001, launched.requestCode);
        assertNotNull(launched.intentSender);

        // An unknown sku returns false and logs instead of launching anything.
        assertFalse(SimpleInAppBillingSession.buy("unknown"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("Can't buy item. Item unavailable")));
    }

    @Test
    public void withoutAStoreBuyFailsAndThereAreNoPrices() {
        start();
        assertFalse(SimpleInAppBillingSession.buy("gem"));
        // With no store bound, getProductPrice returns an empty string rather than throwing.
        assertEquals("", SimpleInAppBillingSession.getProductPrice("gem,coin", ","));
    }

    @Test
    public void aPaidPurchaseIsPostedThenConsumed() throws Exception {
        startWithStore();
        Intent result = store.purchase("gem");
        activity.onActivityResult(1001, Activity.RESULT_OK, result);
        // The receipt carries the raw purchase JSON and its signature unchanged, together with the
        // uid from HostTest's setUserInfo.
        Map<String, String> receipt = nextRequest(server);
        assertEquals("ITEM", receipt.get("c"));
        assertEquals("ADD_LOG", receipt.get("sc"));
        assertEquals("gem", receipt.get("name"));
        assertEquals("A", receipt.get("store"));
        assertEquals("order.1", receipt.get("store_order_id"));
        assertEquals(result.getStringExtra("INAPP_PURCHASE_DATA"), receipt.get("store_purchase_data"));
        assertEquals(result.getStringExtra("INAPP_DATA_SIGNATURE"), receipt.get("store_purchase_data_signature"));
        assertEquals("uid1", receipt.get("uid"));
        // Waiting for the native completion line ensures that the server's reply has been handled
        // before ownership is checked.
        await("onCompletedPurchase", () -> stderr().contains("native onCompletedPurchase()"));
        // The item is consumed only after the server has accepted the receipt.
        assertFalse(store.owns("gem"));
    }

    @Test
    public void aCanceledPurchaseWithNoResultIntentOnlyLogs() {
        start();
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("Request Buy Failed")));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aPurchaseStaysOwnedWhenTheServerDoesNotAnswer() throws Exception {
        startWithStore();
        // Nothing listens on port 1, so the receipt post fails.
        RunAndDish.setNetworkInfo("http://localhost:1/index.php", "sender-1");
        activity.onActivityResult(1001, Activity.RESULT_OK, store.purchase("gem"));
        await("onCompletedPurchase", () -> stderr().contains("native onCompletedPurchase()"));
        // The completion callback still fires, but without a server reply the purchase is not
        // consumed.
        assertTrue(store.owns("gem"));
    }

    @Test
    public void consumeAllPostsAndConsumesEachOwnedPurchase() throws Exception {
        startWithStore();
        // These are bought directly in the store and skip onActivityResult, so only consumeAll can
        // post them.
        store.purchase("gem");
        store.purchase("coin");
        SimpleInAppBillingSession.consumeAll("uid9");
        // There is one post per owned purchase, each carrying the uid passed to consumeAll, not
        // the one from setUserInfo.
        assertEquals("uid9", nextRequest(server).get("uid"));
        assertEquals("uid9", nextRequest(server).get("uid"));
        await("both consumed", () -> !store.owns("gem") && !store.owns("coin"));
    }

    @Test
    public void productPricesListTheKnownItems() throws Exception {
        startWithStore();
        // Each known id is followed by its price, with the separator after every field including
        // the last, as in "coin;$1.99;". Unknown ids are dropped.
        assertEquals("gem,$0.99,coin,$1.99,", SimpleInAppBillingSession.getProductPrice("gem,coin", ","));
        assertEquals("coin;$1.99;", SimpleInAppBillingSession.getProductPrice("unknown;coin", ";"));
    }

    @Test
    public void verifyPurchaseChecksTheSignature() throws Exception {
        startWithStore();
        Intent result = store.purchase("gem");
        String data = result.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = result.getStringExtra("INAPP_DATA_SIGNATURE");
        assertTrue(SimpleInAppBillingSession.verifyPurchase(store.publicKey(), data, signature));
        // Tampered data, an empty signature and a different store's key all fail.
        assertFalse(SimpleInAppBillingSession.verifyPurchase(store.publicKey(), data.replace("gem", "gen"), signature));
        assertFalse(SimpleInAppBillingSession.verifyPurchase(store.publicKey(), data, ""));
        assertFalse(SimpleInAppBillingSession.verifyPurchase(new StandInStore(app).publicKey(), data, signature));
    }
}
