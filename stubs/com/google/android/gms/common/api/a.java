// Stand-in for the obfuscated API token (com.google.android.gms.common.api.a, Api) that an API
// client builder is given, e.g. the location API.
package com.google.android.gms.common.api;

public final class a {
	final String name;

	public a(String name) {
		this.name = name;
	}

	@Override public String toString() {
		return name;
	}
}
