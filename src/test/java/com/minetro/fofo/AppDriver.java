package com.minetro.fofo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;

/**
 * Runs the app as a user does: the server replacement on 127.0.0.1, Main under Robolectric, its
 * main looper turned until the server's replies arrive, and touches delivered as Screen.onTouch
 * receives them. The app keeps static state, and Robolectric keeps loaded classes between tests,
 * so each start begins from a clean slate.
 */
class AppDriver {
	final Backend backend;
	ActivityController<Main> controller;
	Main main;

	AppDriver() throws Exception {
		backend = Backend.start(0);
		System.setProperty("fofo.server", backend.baseUrl());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(backend.port()));
	}

	/** Grants what a user grants at the prompts and puts the device at a place. */
	static void grantAll(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Clears the app's statics, as a new process would have them. */
	static void resetStatics() throws Exception {
		ServerApi.ready = false;
		ServerApi.httpClient = null;
		ServerApi.inFlight.clear();
		Field lucky = FotoManager.class.getDeclaredField("luckyList");
		lucky.setAccessible(true);
		lucky.set(null, null);
		FotoManager.addrFileMap = null;
		FotoManager.setNeedsRefresh(false);
		FotoManager.setNeedsReload(false);
		FotoManager.setNeedsSync(false);
		FotoManager.premiumPrice = null;
		FotoManager.billingHelper = null;
		Main.activity = null;
		Main.permissionName = null;
		Main.pendingAction = null;
		Main.lastLocation = null;
		Screen.screenStack = null;
		Screen.paused = false;
		Screen.pressedView = null;
		ImageLoader.paused = false;
		CameraHelper.camera = null;
		CameraHelper.cameraInfo = null;
		AppUtils.shadowBitmap = null;
	}

	/** Starts Main and waits for LaunchScreen to hand over to the first screen. */
	Main start() throws Exception {
		resetStatics();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		waitFor(() -> main.controller == null && Screen.screenStack != null && !Screen.screenStack.isEmpty(), 10000);
		return main;
	}

	/** Closes the app, clears its data and keys, as on a new phone. */
	void newPhone() throws Exception {
		// A reply still on its way would land on the next phone.
		waitFor(() -> ServerApi.inFlight.isEmpty() && Screen.currentWaiter == null, 10000);
		idle(500);
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
		AppUtils.getPrefs().edit().clear().commit();
		AppUtils.deleteRecursively(RuntimeEnvironment.getApplication().getFilesDir());
		RuntimeEnvironment.getApplication().getFilesDir().mkdirs();
	}

	/** Keeps this phone's settings and keys, to come back to them with restorePhone. */
	Map<String, ?> savePhone() {
		return new HashMap<>(AppUtils.getPrefs().getAll());
	}

	/** Back on the phone whose settings were saved: its keys, no local files. */
	void restorePhone(Map<String, ?> prefs) throws Exception {
		newPhone();
		SharedPreferences.Editor editor = AppUtils.getPrefs().edit();
		for (Map.Entry<String, ?> e : prefs.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
			else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
			else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
			else if (v instanceof String) editor.putString(e.getKey(), (String) v);
		}
		editor.commit();
	}

	/** First start: the year picker, confirmed as shown, then the feed once logged in. */
	FeedScreen startNewUser() throws Exception {
		start();
		waitForScreen(BirthYearScreen.class);
		tap(100);
		FeedScreen feed = waitForScreen(FeedScreen.class);
		waitFor(() -> ServerApi.ready, 10000);
		return feed;
	}

	/** A photo taken on the camera screen: waits for the countdown and the capture. */
	PhotoResultScreen takePhoto() {
		PhotoResultScreen result = waitForScreen(PhotoResultScreen.class);
		waitFor(() -> result.photo != null, 15000);
		idle(500);
		return result;
	}

	/** From the feed: new sight, photo, accept, send with the settings shown, back on the feed. */
	void sendSight() {
		tap(100);
		takePhoto();
		tap(200);
		waitForScreen(SendScreen.class);
		tap(100);
		waitFor(() -> top() instanceof FeedScreen && Screen.currentWaiter == null, 15000);
		idle(1500);
	}

	void stop() {
		if (controller != null) controller.pause().stop().destroy();
		backend.stop();
	}

	/** Turns the main looper (animations, posts, replies) for the given time of the app's clock. */
	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Turns the looper until the condition holds; replies from the server take real time. */
	boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle(50);
			if (condition.getAsBoolean()) return true;
			try { Thread.sleep(15); } catch (InterruptedException e) { return false; }
		}
		return condition.getAsBoolean();
	}

	/** Waits until the top screen is of the given class, with no waiter and no popup running. */
	<T extends Screen> T waitForScreen(Class<T> cls) {
		waitFor(() -> cls.isInstance(top()) && Screen.currentWaiter == null, 15000);
		idle(1500);
		return cls.cast(top());
	}

	Screen top() {
		return Screen.screenStack == null || Screen.screenStack.isEmpty() ? null : Screen.topScreen();
	}

	View view(int id) {
		return top().screenLayout.findViewById(id);
	}

	/** A finger down and up inside the view, as Screen.onTouch receives it. */
	void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(600);
	}

	void tap(int id) {
		tap(view(id));
	}

	/** A finger held on the view until the long-press timer fires. */
	void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		try { Thread.sleep(600); } catch (InterruptedException e) { }
		idle(100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(600);
	}

	/** Answers the open popup: true for its label button, false for the other one. */
	void answerPopup(boolean label) {
		Popup popup = Screen.popupDialog;
		tap(popup.screenLayout.findViewById(label ? 100 : 101));
		idle(600);
	}

	/** Picks an option of the open list by its text. */
	void choose(String text) {
		OptionPopup list = Screen.listDialog;
		for (int i = 0; i < list.options.length; i++) {
			if (list.options[i].equals(FotoManager.localize(text))) {
				tap(list.screenLayout.findViewById(100 + i));
				idle(600);
				return;
			}
		}
		throw new AssertionError("no option " + text);
	}

	void back() {
		main.onBackPressed();
		idle(600);
	}
}
