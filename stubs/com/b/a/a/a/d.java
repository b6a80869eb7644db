// Stand-in for the obfuscated in-app billing helper (com.b.a.a.a.d, IabHelper) and its listeners
// (d.a purchase finished, d.b setup finished, d.c inventory queried). There is no store here: it
// answers unpaid. Purchases fail and inventories hold nothing, unless a test calls
// setPurchasedForTest.
package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class d {
	/** Purchase finished: a failure result comes with a null purchase. */
	public interface a {
		void a(e result, g purchase);
	}

	/** Setup finished. */
	public interface b {
		void a(e result);
	}

	/** Inventory queried. */
	public interface c {
		void a(e result, f inventory);
	}

	// Test only: the sku a test marked purchased and its price (null: nothing purchased).
	private static volatile String testSku;
	private static volatile String testPrice;

	final Context context;
	final String key;  // the public key as passed; kept, never decoded
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean setupDone;
	private boolean disposed;

	public d(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	/**
	 * Test only, never called by the app: makes later inventory queries report sku purchased and,
	 * when details are queried, priced at price. A null sku clears it.
	 */
	public static void setPurchasedForTest(String sku, String price) {
		testPrice = price;
		testSku = sku;
	}

	/** Starts setup; the listener hears success on the main looper. */
	public void a(b listener) {
		checkNotDisposed();
		main.post(() -> {
			if (disposed) return;
			setupDone = true;
			listener.a(new e(0, "Setup successful."));
		});
	}

	/** Flags the end of an async operation (nothing to do here). */
	public void b() {
	}

	/** Queries the inventory; the listener hears on the main looper. */
	public void a(boolean querySkuDetails, List<String> moreSkus, c listener) {
		checkSetupDone();
		main.post(() -> {
			if (disposed) return;
			listener.a(new e(0, "Inventory refresh successful."), a(querySkuDetails, moreSkus));
		});
	}

	/** Queries the inventory: the purchases owned and, when asked, the details of owned and more skus. */
	public f a(boolean querySkuDetails, List<String> moreSkus) {
		checkSetupDone();
		f inventory = new f();
		String sku = testSku;
		String price = testPrice;
		if (sku != null) {
			inventory.purchases.put(sku, new g(sku, 0));
			if (querySkuDetails && price != null) inventory.details.put(sku, new h(sku, price));
		}
		return inventory;
	}

	/** An activity result: none belongs to a purchase here, as none is ever pending. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Launches a purchase: without a store the listener hears failure and a null purchase. */
	public void a(Activity activity, String sku, int requestCode, a listener) {
		checkSetupDone();
		main.post(() -> {
			if (disposed) return;
			listener.a(new e(3, "Billing unavailable: no payment for " + sku + "."), null);
		});
	}

	/** Disposes; later calls throw and pending answers are dropped. */
	public void a() {
		disposed = true;
		setupDone = false;
	}

	private void checkNotDisposed() {
		if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
	}

	private void checkSetupDone() {
		checkNotDisposed();
		if (!setupDone) throw new IllegalStateException("IabHelper is not set up.");
	}
}
