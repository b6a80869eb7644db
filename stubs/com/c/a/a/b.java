// Stand-in for the obfuscated async HTTP client (com.c.a.a.b): hands on to loopj's
// AsyncHttpClient (com.loopj.android:android-async-http). Callbacks arrive on the main looper.
package com.c.a.a;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class b {
	private final AsyncHttpClient client = new AsyncHttpClient();

	/** Connect timeout in milliseconds. */
	public void a(int timeout) {
		client.setConnectTimeout(timeout);
	}

	/** Response (socket read) timeout in milliseconds. */
	public void b(int timeout) {
		client.setResponseTimeout(timeout);
	}

	/** POSTs the params (form fields, multipart when a stream is present) to url. */
	public void a(String url, n params, final d handler) {
		// The main looper even when called from a background thread, where loopj would otherwise
		// call back on its own worker thread.
		client.post(url, params.params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int status, cz.msebera.android.httpclient.Header[] headers, byte[] body) {
				handler.a(status, convert(headers), body);
			}

			@Override
			public void onFailure(int status, cz.msebera.android.httpclient.Header[] headers, byte[] body, Throwable error) {
				handler.a(status, convert(headers), body, error);
			}
		});
	}

	private static Header[] convert(cz.msebera.android.httpclient.Header[] headers) {
		if (headers == null) return null;
		Header[] out = new Header[headers.length];
		for (int i = 0; i < headers.length; i++) {
			out[i] = new BasicHeader(headers[i].getName(), headers[i].getValue());
		}
		return out;
	}
}
