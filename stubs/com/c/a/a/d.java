// Stand-in for the obfuscated HTTP response handler (com.c.a.a.d) that com.c.a.a.b calls back on
// the main looper.
package com.c.a.a;

import org.apache.http.Header;

public abstract class d {
	/** Success: a 2xx status with its headers and body. */
	public abstract void a(int status, Header[] headers, byte[] body);

	/** Failure: an error status (0 when no response came), headers and body when any, the cause. */
	public abstract void a(int status, Header[] headers, byte[] body, Throwable error);
}
