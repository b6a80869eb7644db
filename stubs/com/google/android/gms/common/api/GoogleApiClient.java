// Stand-in for Play services' API client (GoogleApiClient), its builder and connection callbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
		private final List<Api> apis = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks, apis);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<Api> apis;
	private boolean connecting;

	GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<Api> apis) {
		this.context = context;
		this.callbacks = new ArrayList<>(callbacks);
		this.apis = new ArrayList<>(apis);
	}

	/**
	 * Connects, once until disconnected; like a real connect the callbacks come later, on the main
	 * looper.
	 */
	public void connect() {
		if (connecting) return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
		});
	}

	/** Disconnects; the next connect calls back again. */
	public void disconnect() {
		connecting = false;
	}

	/** The context the client was built with. */
	public Context getContext() {
		return context;
	}

	/** Whether the client was built with the api. */
	public boolean hasApi(Api api) {
		return apis.contains(api);
	}
}
