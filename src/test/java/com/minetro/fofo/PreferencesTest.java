/*
 * Drives the preferences screen opened from the feed and checks where each row leads: a failed
 * upgrade leaves the account locked, a premium account sees no upgrade row, reset wipes local
 * state and returns to the birth-year screen, the about screen links to the store, and ten quick
 * title taps show the user key. Each test gets a fresh AppDriver with AppDriver.grantAll applied.
 * openPreferences is the shared entry for most tests. tearDown clears the value passed to
 * setPurchasedForTest before stopping the app, so one test's purchase state does not reach the
 * next.
 */
package com.minetro.fofo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the feed's preferences button: upgrade, reset, about, the user key. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	AppDriver app;

	@Before public void setUp() throws Exception { app = new AppDriver(); AppDriver.grantAll(37.5, 127.0); }
	/**
	 * The purchase value is reset first because premiumUserHasNoUpgradeRow sets it through a
	 * static call that outlives the driver.
	 */
	@After public void tearDown() { com.b.a.a.a.d.setPurchasedForTest(null, null); app.stop(); }

	/**
	 * Starts a new user, taps the feed's view 110 and blocks until PreferencesScreen is on top, so
	 * callers can tap preference rows at once.
	 */
	PreferencesScreen openPreferences() throws Exception {
		app.startNewUser();
		app.tap(110);
		return app.waitForScreen(PreferencesScreen.class);
	}

	@Test public void upgradeUnpaidShowsFailureAndStaysLocked() throws Exception {
		openPreferences();
		app.tap(120);
		// The popup is awaited, with a 5000 ms limit, rather than asserted right after the tap.
		app.waitFor(() -> Screen.popupDialog != null, 5000);
		// The expected title goes through localize so the check holds in whatever language the app
		// runs.
		assertEquals(FotoManager.localize("Failed to upgrade. Please try again later."), Screen.popupDialog.title);
		assertFalse(FotoManager.isPremium());
		app.answerPopup(true);
		assertNotNull(app.view(120));  // the upgrade row stays
	}

	@Test public void premiumUserHasNoUpgradeRow() throws Exception {
		// Set before openPreferences so the screen is built with isPremium already true; row 130
		// is still expected to be there.
		com.b.a.a.a.d.setPurchasedForTest("com.minetro.fofo.premium1", "$1");
		openPreferences();
		assertTrue(FotoManager.isPremium());
		assertNull(app.view(120));
		assertNotNull(app.view(130));
	}

	@Test public void resetClearsEverythingAndStartsOver() throws Exception {
		app.startNewUser();
		app.sendSight();
		// Waits until the sent sight appears as one room, so the reset has a room and the Lucky
		// file to remove.
		assertTrue(app.waitFor(() -> FotoManager.getLuckyList().size() == 1, 10000));
		String key = FotoManager.getUserKey();
		app.tap(110);
		app.waitForScreen(PreferencesScreen.class);

		app.tap(130);
		app.choose("Reset and Start Over");
		// The confirmation is recognised by its index 1000 and its localized RESET button label.
		assertEquals(1000, Screen.popupDialog.index);
		assertEquals(FotoManager.localize("RESET"), Screen.popupDialog.label);
		app.answerPopup(true);

		app.waitForScreen(BirthYearScreen.class);
		// Reset leaves only the birth-year screen on the stack, with the stored birth year back at
		// 0.
		assertEquals(1, Screen.screenStack.size());
		assertEquals(0, AppUtils.getIntPref("ff_sBY"));
		assertTrue(FotoManager.getLuckyList().isEmpty());
		assertFalse(new File(AppUtils.getFilesPath("", null) + "Lucky").exists());
		// Kept from before the reset to show that the user key survives it.
		assertEquals(key, FotoManager.getUserKey());  // the same user, reset on the server

		app.tap(100);
		FeedScreen feed = app.waitForScreen(FeedScreen.class);
		// After the feed's refresh finishes the list stays empty, and view 300 shows, as it does
		// for a feed with no rooms.
		assertTrue(app.waitFor(() -> !FotoManager.isNeedsRefresh(), 10000));
		assertTrue(FotoManager.getLuckyList().isEmpty());
		assertEquals(View.VISIBLE, feed.screenLayout.findViewById(300).getVisibility());
	}

	@Test public void aboutShowsVersionOpensStoreAndCloses() throws Exception {
		openPreferences();
		// Inside preferences, view 110 opens About; on the About screen the same id closes it
		// again.
		app.tap(110);
		AboutScreen about = app.waitForScreen(AboutScreen.class);
		assertEquals(Screen.Transition.BOTTOM, about.transition);
		// hasText searches the whole layout, because the version label sits somewhere inside it.
		assertTrue(hasText(about.screenLayout, FotoManager.localize("Version") + " 1.0"));

		app.tap(100);
		Intent store = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.minetro.fofo", store.getDataString());

		app.tap(110);
		app.waitForScreen(PreferencesScreen.class);
		// Closing About returns to the feed plus preferences: two screens.
		assertEquals(2, Screen.screenStack.size());
	}

	@Test public void tenQuickTitleTapsShowUserKeyNineDoNot() throws Exception {
		openPreferences();
		View title = app.view(140);
		for (int i = 0; i < 9; i++) quickTap(title);
		assertNull(Screen.popupDialog);

		// the window is on the wall clock: a tap after a pause starts a new count
		Thread.sleep(400);
		quickTap(title);
		assertNull(Screen.popupDialog);
		for (int i = 0; i < 8; i++) quickTap(title);
		assertNull(Screen.popupDialog);
		// This is the tenth tap in the new count: nine after the pause did nothing, the tenth
		// opens the popup whose title is the user key.
		quickTap(title);
		assertNotNull(Screen.popupDialog);
		assertEquals(FotoManager.getUserKey(), Screen.popupDialog.title);
	}

	/** A finger down and up, with only a moment of the looper after it. */
	void quickTap(View v) {
		// Down and up share the point (1,1) and are 20 ms apart, so the view sees a tap, not a
		// drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
		// Only 10 ms of the looper runs, which keeps a run of taps inside the window.
		app.idle(10);
	}

	/**
	 * Depth-first search that stops at the first TextView whose whole text equals the argument; a
	 * view that is neither a matching TextView nor a ViewGroup gives false.
	 */
	static boolean hasText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
