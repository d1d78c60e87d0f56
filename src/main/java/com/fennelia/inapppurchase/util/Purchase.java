/*
 * Parses the purchase JSON once in the constructor and keeps the fields callers read, together
 * with the untouched text and signature.
 */
package com.fennelia.inapppurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play signed it: its JSON data and signature.
 */
public class Purchase {

	private final String mItemType;
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		// optString turns a missing field into an empty string, so only text that is not a JSON
		// object throws; for example, {"productId":"gems"} gives an empty token and an empty order
		// id.
		mOrderId = json.optString("orderId");
		mSku = json.optString("productId");
		mDeveloperPayload = json.optString("developerPayload");
		mToken = json.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "): " + mOriginalJson;
	}
}
