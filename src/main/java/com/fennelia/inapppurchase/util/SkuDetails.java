/*
 * Reads three fields from the JSON in the constructor and keeps the whole text for toString.
 */
package com.fennelia.inapppurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one product, as Google Play answers them.
 */
public class SkuDetails {

	private final String mSku;
	private final String mPrice;
	private final String mDescription;
	private final String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		// Missing fields become empty strings, so details without a productId are stored in
		// Inventory under the empty key.
		mSku = json.optString("productId");
		mPrice = json.optString("price");
		mDescription = json.optString("description");
		mJson = jsonSkuDetails;
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getDescription() { return mDescription; }

	@Override
	public String toString() {
		return "SkuDetails: " + mJson;
	}
}
