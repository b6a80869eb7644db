// Stand-in for the obfuscated in-app billing result (com.b.a.a.a.e, IabResult): a response code,
// 0 for success, and a message.
package com.b.a.a.a;

public class e {
	final int response;
	final String message;

	e(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/** Success. */
	public boolean b() {
		return response == 0;
	}

	/** Failure. */
	public boolean c() {
		return !b();
	}

	@Override public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
