package com.minetro.fofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

/** A room's photos, reply, report, delete, resend, push. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	AppDriver app;
	Map<String, ?> a, b;
	String roomA, roomB;

	@Before public void setUp() throws Exception { app = new AppDriver(); AppDriver.grantAll(37.5, 127.0); }
	@After public void tearDown() { app.stop(); }

	/** A sends a sight, B sends one: B gets A's room (B's turn), A gets B's room (A's turn). B's app stays open. */
	void pair() throws Exception {
		app.startNewUser();
		app.sendSight();
		settle(1);
		a = app.savePhone();
		roomA = FotoManager.getRoomKey((Map) FotoManager.getLuckyList().get(0));
		app.newPhone();
		app.startNewUser();
		app.sendSight();
		settle(2);
		b = app.savePhone();
		for (Object room : FotoManager.getLuckyList()) {
			String key = FotoManager.getRoomKey((Map) room);
			if (!key.equals(roomA)) roomB = key;
		}
		assertEquals(0xA, flags(roomA));
		assertEquals(0x8, flags(roomB));
	}

	/** Back on a saved phone: the app started, its feed loaded. */
	void phone(Map<String, ?> prefs, int rooms) throws Exception {
		app.restorePhone(prefs);
		app.start();
		app.waitForScreen(FeedScreen.class);
		settle(rooms);
	}

	/** Waits until no request is pending and the feed holds the given number of rooms. */
	void settle(int rooms) {
		assertTrue(app.waitFor(() -> ServerApi.inFlight.isEmpty() && Screen.currentWaiter == null
				&& FotoManager.getLuckyList().size() == rooms, 15000));
		app.idle(600);
	}

	int flags(String key) {
		return (Integer) FotoManager.findRoom(key).get("rSF");
	}

	/** Taps the feed row of the room and waits for its photos. */
	ConversationScreen open(String key) {
		assertTrue(app.waitFor(() -> ServerApi.inFlight.isEmpty(), 10000));
		int index = FotoManager.getLuckyList().indexOf(FotoManager.findRoom(key));
		app.tap(app.view(2000000 + index).findViewById(200));
		ConversationScreen room = app.waitForScreen(ConversationScreen.class);
		assertTrue(app.waitFor(() -> room.items != null && ServerApi.inFlight.isEmpty(), 10000));
		app.idle(600);
		return room;
	}

	String popup() {
		return Screen.popupDialog == null ? null : Screen.popupDialog.title;
	}

	void waitPopup(int index, String key) {
		assertTrue(app.waitFor(() -> Screen.popupDialog != null && Screen.popupDialog.index == index, 10000));
		app.idle(600);
		assertEquals(text(key), popup());
	}

	static String text(String key) {
		return FotoManager.localize(key);
	}

	/** Whether the reply button's image (300) is the given drawable. */
	boolean replyShows(int res) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) app.view(300)).getDrawable()).getBitmap();
		return shown.sameAs(BitmapFactory.decodeResource(app.main.getResources(), res));
	}

	/**
	 * Pull to refresh: the layout's listener, as the layout calls it once the spinner has settled. (A
	 * dragged finger does start the refresh, but the spinner's view animation, whose end calls the
	 * listener, does not end under Robolectric.)
	 */
	void pull(SwipeRefreshLayout layout) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		app.idle(100);
	}

	/** A single finger down and up at the view's centre, with no looper turn between. */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The other user's phone, as its requests reach the server (the app runs one phone at a time). */
	Map<String, Object> postAs(Map<String, ?> phone, String name, Object... fields) throws Exception {
		Map<String, Object> j = new HashMap<>();
		j.put("uK", phone.get("ff_uk"));
		j.put("lK", phone.get("ff_lk"));
		for (int i = 0; i < fields.length; i += 2) j.put((String) fields[i], fields[i + 1]);
		Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Method request = Backend.class.getDeclaredMethod("request", String.class, Map.class, byte[].class);
		request.setAccessible(true);
		Map<String, Object> out = (Map<String, Object>) request.invoke(app.backend, name, j, jpeg.toByteArray());
		assertEquals(9, out.get("eR"));
		return out;
	}

	static boolean near(int c1, int c2, int tolerance) {
		return Math.abs(Color.red(c1) - Color.red(c2)) <= tolerance && Math.abs(Color.green(c1) - Color.green(c2)) <= tolerance
				&& Math.abs(Color.blue(c1) - Color.blue(c2)) <= tolerance;
	}

	// Photos, zoom viewer, save, pull to refresh
	@Test public void roomPhotosZoomSaveAndRefresh() throws Exception {
		pair();
		phone(a, 2);
		ConversationScreen room = open(roomA);
		assertEquals(1, room.items.size());
		String url = (String) room.items.get(0).get("uRL");
		View row = app.view(2000000);
		ImageView image = row.findViewById(210);
		int size = (int) (room.screenWidth * 0.85f - FotoManager.margin);
		String key = url + "/" + size + "/" + size + "/FR";
		assertTrue(app.waitFor(() -> ImageLoader.getCached(key) != null, 10000));
		assertSame(ImageLoader.getCached(key), ((BitmapDrawable) image.getDrawable()).getBitmap());

		// Tap: the viewer; double tap zooms; a single tap closes it once 300 ms pass without a second
		app.tap(row.findViewById(200));
		ZoomableImageView zoom = (ZoomableImageView) app.view(400);
		float width = zoom.imageRect.width();
		touch(zoom);
		touch(zoom);
		assertTrue(app.waitFor(() -> zoom.imageRect.width() > 2 * width, 5000));
		Thread.sleep(400);
		touch(zoom);
		assertSame(zoom, app.view(400));
		assertTrue(app.waitFor(() -> app.view(400) == null, 5000));
		// Back closes an open viewer, not the room
		app.tap(row.findViewById(200));
		assertNotNull(app.view(400));
		app.back();
		assertNull(app.view(400));
		assertSame(room, app.top());

		// Long press: Save Image -> a sepia JPEG in Pictures/fofo
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fofo");
		AppUtils.deleteRecursively(dir);
		dir.mkdirs();
		app.longPress(row.findViewById(200));
		app.choose("Save Image");
		assertEquals(text("Saved."), popup());
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		Bitmap copy = BitmapFactory.decodeFile(saved[0].getPath());
		Bitmap photo = BitmapFactory.decodeFile(FotoManager.getPhotoFile(url));
		Bitmap sepia = ImageLoader.toSepia(photo);
		int x = photo.getWidth() / 2, y = photo.getHeight() / 10;
		assertTrue(near(copy.getPixel(x, y), sepia.getPixel(x, y), 8));
		assertFalse(near(copy.getPixel(x, y), photo.getPixel(x, y), 12));
		// a photo not downloaded yet (its file still empty): not saved, and said so
		new FileOutputStream(FotoManager.getPhotoFile(url)).close();
		app.longPress(row.findViewById(200));
		app.choose("Save Image");
		assertEquals(text("Try again later."), popup());

		// B replies meanwhile: pulling the list fetches it, and the turn is A's
		assertTrue(replyShows(R.drawable.reply_off));
		postAs(b, "up", "rO", roomA);
		app.idle(1000);
		assertEquals(1, room.items.size());
		pull(room.refreshLayout);
		assertTrue(app.waitFor(() -> room.items.size() == 2, 10000));
		assertTrue(replyShows(R.drawable.reply));
	}

	// Reply when it is this user's turn; the turn passes to the other user
	@Test public void replyPassesTheTurn() throws Exception {
		pair();
		ConversationScreen room = open(roomA);
		assertTrue(replyShows(R.drawable.reply));
		app.tap(100);
		app.takePhoto();
		app.tap(200);
		assertSame(room, app.waitForScreen(ConversationScreen.class));
		assertTrue(app.waitFor(() -> room.items.size() == 2, 10000));
		assertTrue(replyShows(R.drawable.reply_off));
		app.tap(100);
		assertEquals(text("Not your turn. : )"), popup());

		phone(a, 2);
		ConversationScreen back = open(roomA);
		assertEquals(2, back.items.size());
		assertTrue(replyShows(R.drawable.reply));
	}

	/** Opens the room and reports it from its menu, back on the feed. */
	void report(String key) {
		open(key);
		app.tap(120);
		app.choose("Report And Block");
		assertEquals(1040, Screen.popupDialog.index);
		app.answerPopup(true);
		app.waitForScreen(FeedScreen.class);
	}

	// Report and block; the reported user asks for review; the verdicts
	@Test public void reportReviewAndVerdicts() throws Exception {
		pair();
		report(roomA);
		assertNull(FotoManager.findRoom(roomA));

		// A was reported: asks for review from the dialog; cleared (4), shown once
		phone(a, 2);
		ConversationScreen room = open(roomA);
		waitPopup(1050, "Your content was reported as inappropriate. You can ask for review to recover your reputation.");
		app.answerPopup(true);
		waitPopup(1060, "Your request was queued successfully.");
		app.answerPopup(true);
		settle(2);
		assertTrue(app.backend.judge(roomA, false));
		pull(room.refreshLayout);
		waitPopup(0, "We felt your content had no problem. Your reputation was recovered. Thank you.");
		app.answerPopup(true);
		app.back();
		open(roomA);
		assertNull(Screen.popupDialog);
		app.tap(120);
		app.choose("View Report Status");
		assertEquals(text("We felt your content had no problem. Your reputation was recovered. Thank you."), popup());
		app.answerPopup(true);

		// A reports B's room; B asks for review from the menu; judged inappropriate (3)
		app.back();
		report(roomB);
		phone(b, 1);
		room = open(roomB);
		waitPopup(1050, "Your content was reported as inappropriate. You can ask for review to recover your reputation.");
		// the reported photo, as first drawn, is struck through
		ImageView photo = app.view(2000000).findViewById(210);
		assertTrue(app.waitFor(() -> !(photo.getDrawable() instanceof ImageLoader.TaggedDrawable), 10000));
		Bitmap shot = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		photo.draw(new Canvas(shot));
		int mid = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
		assertTrue(Color.red(mid) > 200 && Color.blue(mid) < 100);
		app.answerPopup(false);
		app.tap(120);
		app.choose("Ask For Review");
		waitPopup(1060, "Your request was queued successfully.");
		app.answerPopup(true);
		settle(1);
		assertTrue(app.backend.judge(roomB, true));
		pull(room.refreshLayout);
		waitPopup(0, "We felt your content was inappropriate for fofo. Please be careful.");
		app.answerPopup(true);
		app.tap(100);
		assertEquals(text("Conversation reported. : ("), popup());
	}

	// Delete from the menu; the other side sees it deleted
	@Test public void deleteConversation() throws Exception {
		pair();
		open(roomA);
		app.tap(120);
		app.choose("Delete This Conversation");
		assertEquals(1020, Screen.popupDialog.index);
		assertEquals(text("Are you sure you want to delete this conversation? (You will have no more chance to meet this fofoer.)"), popup());
		app.answerPopup(true);
		app.waitForScreen(FeedScreen.class);
		assertNull(FotoManager.findRoom(roomA));

		phone(a, 2);
		open(roomA);
		app.tap(100);
		assertEquals(text("Conversation deleted."), popup());
	}

	// A failed search offers delete or resend; resent, the server matches the room
	@Test public void failedSearchDeleteOrResend() throws Exception {
		app.startNewUser();
		app.sendSight();
		app.sendSight();
		settle(2);
		a = app.savePhone();
		String first = FotoManager.getRoomKey((Map) FotoManager.getLuckyList().get(0));
		String second = FotoManager.getRoomKey((Map) FotoManager.getLuckyList().get(1));
		open(first);
		app.tap(100);
		assertEquals(text("Still searching for a fofoer... : )"), popup());
		assertEquals(2, app.backend.expireSearches());
		// B, who fits A's rooms, comes after their search ended
		app.newPhone();
		app.startNewUser();
		app.sendSight();
		settle(1);

		phone(a, 3);
		open(first);
		waitPopup(1030, "Failed to find a fofoer. Try to widen the ranges. : )");
		app.answerPopup(false);
		app.waitForScreen(FeedScreen.class);
		assertNull(FotoManager.findRoom(first));

		ConversationScreen room = open(second);
		waitPopup(1030, "Failed to find a fofoer. Try to widen the ranges. : )");
		app.answerPopup(true);
		SendScreen send = app.waitForScreen(SendScreen.class);
		assertSame(room.conversation, send.sightData);
		app.tap(100);
		assertSame(room, app.waitForScreen(ConversationScreen.class));
		// Matched with B (rSF 0x8, loadData's partnerFound), and it is B's turn
		assertTrue(app.waitFor(() -> ServerApi.inFlight.isEmpty() && room.partnerFound, 10000));
		app.tap(100);
		assertEquals(text("Not your turn. : )"), popup());
	}

	void push(String text) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aL", text).putExtra("bG", "1");
		new FFReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
	}

	// A push notifies in the background and refreshes the screen in the foreground
	@Test public void pushNotifiesOrRefreshes() throws Exception {
		pair();
		app.controller.pause();
		assertFalse(Main.isAppResumed());
		push("A new foto arrived.");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getNotification(1);
		assertEquals("A new foto arrived.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("A new foto arrived.", n.tickerText.toString());
		assertEquals("android.resource://com.minetro.fofo/2131230720", String.valueOf(n.sound));
		app.controller.resume();
		app.idle(1000);

		// Feed: a room A sent meanwhile shows up
		postAs(a, "up", "sBY", 2000, "sXBY", 130, "sBO", true, "sGO", true, "sA", 3);
		push("A new sight.");
		settle(3);

		// Room: A's reply in B's room shows up
		ConversationScreen room = open(roomB);
		assertEquals(1, room.items.size());
		postAs(a, "up", "rO", roomB);
		push("A new reply.");
		assertTrue(app.waitFor(() -> room.items.size() == 2, 10000));
	}
}
