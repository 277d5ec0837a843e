// Stand-in for the Play store's billing service. It answers unpaid: it knows no item and holds no
// purchase until a test's own call adds them (addItem, purchase). Purchases are signed with the
// store's own RSA key, SHA1withRSA, as the store signs them.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInStore extends IInAppBillingService.Stub {

    static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, String> prices = new LinkedHashMap<>();
    /** Owned purchases by token: {purchase data, signature, sku}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int orders = 0;

    public StandInStore(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    public void addItem(String sku, String price) {
        prices.put(sku, price);
    }

    /** The store's public key, base64 X.509, as the app is given it. */
    public String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Completes a purchase of a known item as the store's buy screen does, and gives the result
     * data that screen returns.
     */
    public Intent purchase(String sku) throws JSONException, GeneralSecurityException {
        String token = "token." + (++orders);
        // The purchase data never carries a developerPayload, even when getBuyIntent was given
        // one, where the Play store returns it in the purchase.
        String data = new JSONObject().put("orderId", "order." + orders)
                .put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[] {data, signature, sku});
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    public boolean owns(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[2].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        // apiVersion, packageName, type and developerPayload are ignored here: only whether the
        // sku was added and is already owned picks the code.
        int code = !prices.containsKey(sku) ? ITEM_UNAVAILABLE : owns(sku) ? ITEM_ALREADY_OWNED : OK;
        result.putInt("RESPONSE_CODE", code);
        if (code == OK) {
            Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending").putExtra("sku", sku);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, 0));
        }
        return result;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                try {
                    // Each detail holds only productId, type and price, without the title,
                    // description and price_amount_micros fields the Play store includes.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", prices.get(sku)).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        // Type and continuation token are ignored, so every owned purchase comes back in one page,
        // and no INAPP_PURCHASE_ITEM_LIST of skus is given, unlike the Play store.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
