package com.minetro.fofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.CameraStandIn;

/** The feed, taking a photo and sending a sight, driven from Main. */
@RunWith(RobolectricTestRunner.class)
public class SightTest {
	AppDriver app;

	@Before public void setUp() throws Exception {
		app = new AppDriver();
		AppDriver.grantAll(37.5, 127.0);
	}

	@After public void tearDown() {
		System.clearProperty(CameraStandIn.JPEG_PROPERTY);
		app.stop();
	}

	@Test public void feedShowsRoomsAsCollagesRefreshesAndOpensThem() throws Exception {
		app.startNewUser();
		app.sendSight(); // user B's sight waits: nobody else has sent settings yet
		rooms(1);
		String bRoom = FotoManager.getRoomKey(room(0));
		app.newPhone();
		FeedScreen feed = app.startNewUser();
		assertTrue(FotoManager.getLuckyList().isEmpty());
		assertEquals(View.VISIBLE, app.view(300).getVisibility());

		// A's sight: B's waiting room is given to A meanwhile; the feed refreshes on show
		app.sendSight();
		rooms(2);
		assertNotNull(FotoManager.findRoom(bRoom));
		assertEquals(View.GONE, app.view(300).getVisibility());
		int w = FotoManager.screenWidth - 2 * FotoManager.margin, h = (int) (w * 0.618f);
		for (int i = 0; i < 2; i++) {
			View row = row(feed, i);
			ImageView image = row.findViewById(210);
			assertTrue(app.waitFor(() -> bitmapOf(image) != null, 10000));
			assertEquals(w, bitmapOf(image).getWidth());
			assertEquals(h, bitmapOf(image).getHeight());
			String key = FotoManager.getRoomKey(room(i));
			assertTrue(new File(AppUtils.getFilesPath("Fibos", key)).length() > 0);
			// the mark shows the rooms where it is A's turn: B's room, which A was given
			assertEquals(key.equals(bRoom) ? View.VISIBLE : View.GONE, row.findViewById(220).getVisibility());
		}

		// pull to refresh: a new `ga` brings the server's message
		app.backend.setMessage("Hello fofoers");
		pullDown(feed.refreshLayout);
		assertTrue(app.waitFor(() -> Screen.popupDialog != null, 10000));
		assertEquals("Hello fofoers", Screen.popupDialog.title);
		assertFalse(feed.refreshLayout.isRefreshing());
		app.answerPopup(true);

		app.tap(row(feed, 1).findViewById(200));
		ConversationScreen conversation = app.waitForScreen(ConversationScreen.class);
		assertEquals(1, conversation.argument);
		assertSame(room(1), conversation.conversation);
		app.back();
		app.waitForScreen(FeedScreen.class);
		app.tap(110);
		assertTrue(app.waitForScreen(PreferencesScreen.class) instanceof PreferencesScreen);
	}

	@Test public void takePhotoRetakeCloseAndAcceptSavesSepiaJpeg() throws Exception {
		int colour = Color.rgb(200, 100, 50);
		System.setProperty(CameraStandIn.JPEG_PROPERTY, solidJpeg(colour, 320, 240).getPath());
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.startNewUser();

		app.tap(100);
		assertTrue(app.top() instanceof FeedScreen);
		grantAtPrompt(10, Manifest.permission.CAMERA);
		PhotoResultScreen result = app.waitForScreen(PhotoResultScreen.class);
		assertNull(result.photo); // the countdown runs first
		app.takePhoto();
		Bitmap first = result.photo;
		assertEquals(240, first.getWidth()); // 320x240 turned upright, cut square
		assertEquals(240, first.getHeight());

		app.tap(210);
		assertTrue(app.waitFor(() -> result.photo != first, 15000));
		app.idle(500);
		assertEquals(result.photo.getWidth(), result.photo.getHeight());

		app.tap(220);
		app.waitForScreen(FeedScreen.class);

		app.tap(100);
		PhotoResultScreen again = app.takePhoto();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fofo");
		List<String> before = dir.exists() ? Arrays.asList(dir.list()) : new ArrayList<>();
		app.tap(200);
		assertTrue(app.top() instanceof PhotoResultScreen);
		grantAtPrompt(30, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.waitForScreen(SendScreen.class);
		File[] saved = dir.listFiles((d, name) -> !before.contains(name));
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("fofo-\\d{8}-\\d{6}\\.jpg"));

		// the photo keeps its colours; the saved JPEG has ImageLoader.toSepia's matrix applied
		int p = again.photo.getPixel(120, 120);
		assertEquals(Color.red(colour), Color.red(p), 4);
		assertEquals(Color.green(colour), Color.green(p), 4);
		int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
		int s = BitmapFactory.decodeFile(saved[0].getPath()).getPixel(120, 120);
		assertEquals(0.8 * r + 0.1 * g + 0.1 * b + 10, Color.red(s), 4);
		assertEquals(0.1 * r + 0.8 * g + 0.1 * b + 5, Color.green(s), 4);
		assertEquals(0.1 * r + 0.1 * g + 0.8 * b + 15, Color.blue(s), 4);
	}

	@Test public void sendSightStoresSettingsLocatesAndUploads() throws Exception {
		Locale.setDefault(Locale.GERMANY);  // numbers with decimal commas
		app.startNewUser();
		SendScreen send = openSendScreen();
		assertTrue(send.girlSelected && send.boySelected);
		app.tap(120);
		assertFalse(send.girlSelected);

		pick(send, 1, "30");
		pick(send, 0, "40"); // min above max pulls max up
		assertEquals("40", send.pickers[1].getSelectedItem());
		pick(send, 1, "25"); // max below min pulls min down
		assertEquals("25", send.pickers[0].getSelectedItem());

		app.tap(140);
		assertEquals(1, send.distance);
		app.tap(160);
		assertEquals(3, send.distance);
		app.tap(150);
		assertEquals(2, send.distance);

		app.tap(100);
		assertTrue(app.waitFor(() -> app.top() instanceof FeedScreen && Screen.currentWaiter == null, 15000));
		assertEquals(0, AppUtils.getIntPref("ff_sGO"));
		assertEquals(1, AppUtils.getIntPref("ff_sBO"));
		assertEquals(25, AppUtils.getIntPref("ff_sMBY"));
		assertEquals(25, AppUtils.getIntPref("ff_sXBY"));
		assertEquals(2, AppUtils.getIntPref("ff_sA")); // kept: the place was found
		assertEquals("Country N3E12", AppUtils.getStringPref("ff_lo1"));
		assertEquals("Locality N375E1270", AppUtils.getStringPref("ff_lo3"));
		rooms(1); // the room is on the server: the feed's refresh brings it
		assertNotNull(room(0).get("f1"));

		// the server is told boys only; with both toggled off, it is told both
		JSONObject sent = settings();
		assertFalse(sent.getBoolean("sGO"));
		assertTrue(sent.getBoolean("sBO"));
		AppUtils.setIntPref("ff_sBO", 0);
		sent = settings();
		assertTrue(sent.getBoolean("sGO") && sent.getBoolean("sBO"));
	}

	@Test public void lockedRowsThenTooManyRoomsThenServerDown() throws Exception {
		app.startNewUser();
		app.sendSight(); // the server locks age and distance for a day after a first sight
		app.restorePhone(app.savePhone());
		app.start();
		app.waitForScreen(FeedScreen.class);
		long now = System.currentTimeMillis();
		assertTrue(AppUtils.getLongPref("ff_dAL") > now);
		assertTrue(AppUtils.getLongPref("ff_dLL") > now);

		SendScreen send = openSendScreen();
		assertNotNull(app.view(300));
		assertNotNull(app.view(310));
		pick(send, 0, "50"); // moved under the lock panels: the locked values go out
		app.tap(140);
		app.tap(100);
		assertTrue(app.waitFor(() -> app.top() instanceof FeedScreen && Screen.currentWaiter == null, 15000));
		assertEquals(0, AppUtils.getIntPref("ff_sMBY"));
		assertEquals(130, AppUtils.getIntPref("ff_sXBY"));
		assertEquals(3, AppUtils.getIntPref("ff_sA"));

		for (int i = 0; i < 3; i++) app.sendSight(); // five rooms wait
		openSendScreen();
		assertSendError("Maximum number of unmatched rooms reached. Please try again later.");
		app.answerPopup(true);

		app.backend.stop();
		assertSendError("Try again later.");
	}

	@Test public void reportedUserIsPenalized() throws Exception {
		app.startNewUser();
		app.sendSight();
		rooms(1);
		String aRoom = FotoManager.getRoomKey(room(0));
		Map<String, ?> a = app.savePhone();
		app.newPhone();
		FeedScreen feed = app.startNewUser();
		app.sendSight(); // B is given A's waiting room
		rooms(2);

		Map<String, Object> room = FotoManager.findRoom(aRoom);
		app.tap(row(feed, FotoManager.getLuckyList().indexOf(room)).findViewById(200));
		ConversationScreen conversation = app.waitForScreen(ConversationScreen.class);
		assertTrue(app.waitFor(() -> conversation.myTurn, 10000));
		app.tap(120);
		app.choose("Report And Block");
		assertEquals(1040, Screen.popupDialog.index);
		app.answerPopup(true);
		app.waitForScreen(FeedScreen.class);
		assertNull(FotoManager.findRoom(aRoom));

		app.restorePhone(a);
		app.start();
		app.waitForScreen(FeedScreen.class);
		openSendScreen();
		assertSendError("Sending a new sight is restricted as a penalty for being reported.");
	}

	/** Waits for the feed's refresh to hold n rooms. */
	void rooms(int n) {
		assertTrue(app.waitFor(() -> FotoManager.getLuckyList().size() == n, 10000));
		app.idle(500);
	}

	Map<String, Object> room(int i) {
		return (Map<String, Object>) FotoManager.getLuckyList().get(i);
	}

	View row(FeedScreen feed, int i) {
		return feed.list.findViewById(2000000 + i);
	}

	/**
	 * A finger drags the list down and lets go: the spinner shows. On a device the end of its
	 * animation, run by drawn frames, calls the listener; the host draws no frames, so it is called here.
	 */
	void pullDown(SwipeRefreshLayout layout) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 10; i++) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + 80 * i, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 810, 0));
		assertTrue(layout.isRefreshing());
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	static Bitmap bitmapOf(ImageView image) {
		Drawable d = image.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	SendScreen openSendScreen() {
		app.tap(100);
		app.takePhoto();
		app.tap(200);
		return app.waitForScreen(SendScreen.class);
	}

	/** Turns a picker to the value, then tells the screen, as the picker does when it stops. */
	void pick(SendScreen send, int picker, String value) {
		send.pickers[picker].selectItem(value);
		app.idle(500);
		assertEquals(value, send.pickers[picker].getSelectedItem());
		send.onSelected(send.pickers[picker]);
		app.idle(500);
	}

	void assertSendError(String key) {
		app.tap(100);
		assertTrue(app.waitFor(() -> Screen.popupDialog != null && Screen.currentWaiter == null, 15000));
		assertEquals(FotoManager.localize(key), Screen.popupDialog.title);
		assertTrue(app.top() instanceof SendScreen);
	}

	/** What the app tells the server with its stored settings. */
	static JSONObject settings() throws Exception {
		JsonWrapper params = new JsonWrapper();
		ServerApi.addSettings(params);
		return new JSONObject(params.toString());
	}

	/** The user grants the permission at the prompt the app raised. */
	void grantAtPrompt(int request, String permission) {
		ShadowActivity shadow = shadowOf(app.main);
		assertEquals(request, shadow.getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permission })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED });
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		app.idle(600);
	}

	static File solidJpeg(int colour, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = File.createTempFile("solid", ".jpg");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}
}
