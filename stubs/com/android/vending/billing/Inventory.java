// Stand-in for the in-app billing helper's inventory: the details of the SKUs that the store
// knows. The billing stand-in's store holds no purchase (see IabHelper).
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
