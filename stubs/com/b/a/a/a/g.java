// Stand-in for the obfuscated in-app billing purchase (com.b.a.a.a.g, Purchase): its sku and
// purchase state (0 purchased).
package com.b.a.a.a;

public class g {
	final String sku;
	final int state;

	g(String sku, int state) {
		this.sku = sku;
		this.state = state;
	}

	/** The sku. */
	public String b() {
		return sku;
	}

	/** The purchase state: 0 purchased, 1 canceled, 2 refunded. */
	public int c() {
		return state;
	}
}
