/*
 * Exercises Main across its life cycle, covering the following. On the first start it asks for a
 * birth year, and on the next start it goes straight to the feed. It stores the push token and
 * logs in, closes one layer per back key press, and handles the camera permission when it is
 * refused outright and when it is refused with a rationale. It also shows how pause and resume
 * hide and re-show the top screen. Each test makes a new AppDriver and stops it afterwards; setUp
 * grants no permissions here, so the camera tests go through Main's permission request.
 */
package com.minetro.fofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Start, birth year, push token; back key, permissions, pause/resume. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Used both to check what Main asked for and as the permission list passed back to
	 * onRequestPermissionsResult.
	 */
	static final String[] CAMERA = { Manifest.permission.CAMERA };
	AppDriver app;

	@Before public void setUp() throws Exception { app = new AppDriver(); }
	@After public void tearDown() { app.stop(); }

	@Test public void firstStartAsksBirthYearThenFeedAndSecondStartGoesToFeed() throws Exception {
		Main main = app.start();
		assertNull(main.controller);
		BirthYearScreen years = app.waitForScreen(BirthYearScreen.class);
		assertEquals(1, Screen.screenStack.size());
		assertEquals(0, AppUtils.getIntPref("ff_sBY"));
		// The year the picker shows before any change; tapping 100 must store exactly this value.
		String shown = (String) years.picker.getSelectedItem();

		app.tap(100);
		app.waitForScreen(FeedScreen.class);
		assertEquals(Integer.parseInt(shown), AppUtils.getIntPref("ff_sBY"));
		assertEquals(1, Screen.screenStack.size());
		// The birth-year screen is replaced by the feed rather than left underneath it.
		assertNull(Screen.findScreen(BirthYearScreen.class));

		// push token: stored, then the login (which needs it) succeeds
		assertTrue(app.waitFor(() -> ServerApi.ready, 10000));
		assertNotNull(AppUtils.getStringPref("ff_gcm"));
		// The token is stored together with the app's version code.
		assertEquals(AppUtils.getVersionCode(), AppUtils.getIntPref("ff_gcmv"));
		assertNotNull(FotoManager.getUserKey());

		// a request while logged out waits for the login it sends, then answers once
		assertTrue(app.waitFor(() -> ServerApi.inFlight.isEmpty(), 10000));
		// Clearing ready makes postRoomList see the client as logged out.
		ServerApi.ready = false;
		// answers[0] counts successes and answers[1] counts errors; {1, 0} means one success, no
		// error and no repeated callback.
		int[] answers = new int[2];
		ServerApi.postRoomList(new ServerApi.Callback() {
			@Override public void onSuccess(String url, int code, JsonWrapper json) { answers[0]++; }
			@Override public void onError(String url, int code, int error) { answers[1]++; }
		});
		assertTrue(app.waitFor(() -> ServerApi.inFlight.isEmpty() && answers[0] > 0, 10000));
		assertArrayEquals(new int[] { 1, 0 }, answers);

		// same phone, Main rebuilt
		app.controller.pause().stop().destroy();
		app.start();
		assertTrue(app.top() instanceof FeedScreen);
		assertEquals(1, Screen.screenStack.size());
	}

	@Test public void backKeyClosesListThenPopupThenScreenThenLeaves() throws Exception {
		app.startNewUser();
		Main main = app.main;
		app.tap(110);
		app.waitForScreen(PreferencesScreen.class);

		// Row 130 opens a list dialog, and the back key closes that list first.
		app.tap(130);
		assertNotNull(Screen.listDialog);
		app.back();
		assertNull(Screen.listDialog);
		assertTrue(app.top() instanceof PreferencesScreen);

		// an overlay takes the back key until it is hidden
		Screen prefs = app.top();
		prefs.showOverlay(0xffffffff);
		app.back();
		assertSame(prefs, app.top());
		prefs.hideOverlay();
		// Hiding takes time, so overlayView is checked after 300 ms of looper time.
		app.idle(300);
		assertNull(Screen.overlayView);

		app.tap(130);
		app.choose("Reset and Start Over");
		Popup popup = Screen.popupDialog;
		assertEquals(1000, popup.index);
		app.back();
		assertNull(Screen.popupDialog);
		// Pressing back on the confirmation cancels it, so the birth year is still set.
		assertEquals(-1, popup.result);  // onResult hears cancelled
		assertTrue(app.top() instanceof PreferencesScreen);
		assertNotEquals(0, AppUtils.getIntPref("ff_sBY"));  // no reset

		app.back();
		assertTrue(app.top() instanceof FeedScreen);
		assertEquals(1, Screen.screenStack.size());
		assertFalse(main.isFinishing());

		app.back();  // base screen: not consumed
		assertTrue(main.isFinishing());
	}

	@Test public void cameraRefusedForGoodLeadsToAppSettings() throws Exception {
		app.startNewUser();
		ShadowActivity activity = shadowOf(app.main);

		app.tap(100);
		ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
		assertArrayEquals(CAMERA, request.requestedPermissions);
		// A denial with no rationale to show is stored as ff_p10 = 1, and the feed stays on top.
		app.main.onRequestPermissionsResult(request.requestCode, CAMERA, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(1, AppUtils.getIntPref("ff_p10"));
		assertTrue(app.top() instanceof FeedScreen);

		app.tap(100);
		// After a lasting refusal the next tap asks for nothing and shows popup 9000 instead;
		// answering yes opens the app's details page in system settings.
		assertSame(request, activity.getLastRequestedPermission());  // not asked again
		assertEquals(9000, Screen.popupDialog.index);
		assertEquals(FotoManager.localize("Permission needed to use camera for taking fotos."), Screen.popupDialog.title);
		app.answerPopup(true);
		Intent settings = activity.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.minetro.fofo", settings.getDataString());
	}

	@Test public void cameraRefusedWithRationaleIsAskedAgainAndGrantedOpensCamera() throws Exception {
		app.startNewUser();
		ShadowActivity activity = shadowOf(app.main);
		// With a rationale, a denial is not stored, so ff_p10 stays 0 and the next tap asks again
		// without a popup.
		shadowOf(app.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

		app.tap(100);
		ShadowActivity.PermissionsRequest first = activity.getLastRequestedPermission();
		app.main.onRequestPermissionsResult(first.requestCode, CAMERA, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(0, AppUtils.getIntPref("ff_p10"));
		assertTrue(app.top() instanceof FeedScreen);

		app.tap(100);
		ShadowActivity.PermissionsRequest second = activity.getLastRequestedPermission();
		assertNotSame(first, second);
		assertNull(Screen.popupDialog);
		// The permission is granted in the shadow package state as well as reported in the result,
		// so both agree when the camera opens.
		shadowOf(app.main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		app.main.onRequestPermissionsResult(second.requestCode, CAMERA, new int[] { PackageManager.PERMISSION_GRANTED });
		app.waitForScreen(PhotoResultScreen.class);
	}

	@Test public void pauseHidesTopAndResumeShowsItAfterHalfASecondUnlessPausedFirst() throws Exception {
		FeedScreen feed = app.startNewUser();
		// While the feed is shown, its list sits inside the refresh layout.
		assertSame(feed.refreshLayout, feed.list.getParent());

		// Within 100 ms of pause the list is detached and view 299793591 is removed.
		app.controller.pause();
		app.idle(100);
		assertNull(feed.list.getParent());
		assertNull(feed.screenLayout.findViewById(299793591));  // shadow

		app.controller.resume();
		app.idle(300);
		// 300 ms after resume the feed is still hidden; by 600 ms it is back, so the show happens
		// in between.
		assertNull(feed.list.getParent());
		app.idle(300);
		assertSame(feed.refreshLayout, feed.list.getParent());
		assertNotNull(feed.screenLayout.findViewById(299793591));

		// paused again within 500 ms: the show is skipped
		app.controller.pause();
		app.controller.resume();
		app.idle(200);
		// A pause 200 ms after resume, before the show is due, leaves the feed hidden even after
		// another 600 ms.
		app.controller.pause();
		app.idle(600);
		assertNull(feed.list.getParent());
	}
}
