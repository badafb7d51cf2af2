// Stand-in for the in-app billing helper's product details: a SKU and its price from the store's
// product list. Part of the billing stand-in (see IabHelper).
package com.android.vending.billing;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
