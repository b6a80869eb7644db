// Stand-in for Play services' API token (Api) that an API client builder is given, e.g. the
// location API.
package com.google.android.gms.common.api;

public final class Api {
	final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override public String toString() {
		return name;
	}
}
