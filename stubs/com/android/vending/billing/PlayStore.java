// Stand-in for Google Play's store behind the in-app billing service, for the device of a run or a
// test: a catalogue that the run fills, an RSA key pair of its own (the public key is what a
// developer copies from Play's console), and the owned purchases. Its buy screen answers unpaid:
// the user backs out. Only pay(), which a test calls itself, buys the item.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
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
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {

    /** The action of the store's buy screen. */
    public static final String BUY_SCREEN = "com.android.vending.stand_in.BUY";

    private final Context context;
    private final KeyPair keys;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by token: SKU, signed data, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private int orders = 0;

    public PlayStore(Context context) throws GeneralSecurityException {
        this.context = context.getApplicationContext();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    public String getPublicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void addProduct(String sku, String title, String description, String price) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("title", title).put("description", description));
    }

    public boolean owns(String sku) {
        for (String[] purchase : owned.values())
            if (purchase[0].equals(sku))
                return true;
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Google Play also supports subscriptions; this stub answers code 3 for any type other
        // than inapp.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalogue.containsKey(sku))
                details.add(catalogue.get(sku).toString());
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku))
            return response(4);
        if (owns(sku))
            return response(7);
        Intent screen = new Intent(BUY_SCREEN).putExtra("packageName", packageName)
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++orders, screen, PendingIntent.FLAG_ONE_SHOT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? 8 : 0;
    }

    /** The buy screen as the player meets it: they back out. */
    public Instrumentation.ActivityResult answer(Intent buyScreen) {
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    /** The buy screen paid: the signed purchase of that buy intent, now owned. */
    public Instrumentation.ActivityResult pay(Intent buyScreen) throws GeneralSecurityException, JSONException {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA.0000-" + (++orders))
                .put("packageName", buyScreen.getStringExtra("packageName"))
                .put("productId", buyScreen.getStringExtra("productId"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", buyScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[]{buyScreen.getStringExtra("productId"), data, signature});
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
