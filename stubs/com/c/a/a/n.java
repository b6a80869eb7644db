// Stand-in for the obfuscated request params (com.c.a.a.n): hands on to loopj's RequestParams.
package com.c.a.a;

import com.loopj.android.http.RequestParams;

import java.io.InputStream;

public class n {
	final RequestParams params = new RequestParams();

	/** A plain string form field. */
	public void a(String key, String value) {
		params.put(key, value);
	}

	/** A stream field; the request is then sent multipart. */
	public void a(String key, InputStream stream, String fileName, String contentType) {
		if (stream == null) throw new IllegalArgumentException("no stream for " + key);
		params.put(key, stream, fileName, contentType);
	}
}
