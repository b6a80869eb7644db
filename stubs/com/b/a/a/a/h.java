// Stand-in for the obfuscated in-app billing product details (com.b.a.a.a.h, SkuDetails): the
// price as the store formats it.
package com.b.a.a.a;

public class h {
	final String sku;
	final String price;

	h(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	/** The formatted price. */
	public String b() {
		return price;
	}
}
