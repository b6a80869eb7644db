// Stand-in for the obfuscated in-app billing inventory (com.b.a.a.a.f, Inventory): the purchases
// owned and the product details queried.
package com.b.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class f {
	final Map<String, g> purchases = new HashMap<>();
	final Map<String, h> details = new HashMap<>();

	/** The purchase of the sku, or null. */
	public g b(String sku) {
		return purchases.get(sku);
	}

	/** Whether the details of the sku are known. */
	public boolean c(String sku) {
		return details.containsKey(sku);
	}

	/** The details of the sku, or null. */
	public h a(String sku) {
		return details.get(sku);
	}
}
