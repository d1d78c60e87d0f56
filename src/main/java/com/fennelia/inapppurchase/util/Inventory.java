/*
 * Holds a query's results in two maps keyed by SKU; their insertion order makes the SKU lists
 * follow the order in which Google Play answered. IabHelper fills the maps through the
 * package-private add methods, and callers only read them.
 */
package com.fennelia.inapppurchase.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that a query found, by SKU.
 */
public class Inventory {

	/**
	 * A second entry with the same SKU replaces the first but keeps the first one's position in
	 * the order.
	 */
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<String> getAllDetailsSkus() {
		return new ArrayList<String>(mSkuMap.keySet());
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}
}
