/*
 * Checks FotoManager's data rules directly, without going through screens: how mergeRooms folds a
 * server reply into the lucky list, when mergeRoom reports a change and drops a cached collage,
 * how mergeRoomData merges a room's photos, and how renderFibo lays photos out in the collage.
 * Each test starts a fresh AppDriver and stops it afterwards. room builds the JSON a reply carries
 * for one room, and solid makes flat-colour bitmaps, so the colour of a pixel shows which photo
 * was drawn in which cell.
 */
package com.minetro.fofo;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the feed and the rooms rest on: merging, ordering and the collage. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	AppDriver app;

	@Before public void setUp() throws Exception {
		app = new AppDriver();
		app.start();
	}

	@After public void tearDown() { app.stop(); }

	/**
	 * Photos become f1, f2 and so on, in argument order. For example, room("c1", 5, 8, "A", "C")
	 * gives rO=c1, dS=5, rSF=8, f1=A, f2=C; with no photos only the three keys are set.
	 */
	static JSONObject room(String key, long stamp, int flags, String... fotos) throws Exception {
		JSONObject room = new JSONObject().put("rO", key).put("dS", stamp).put("rSF", flags);
		for (int i = 0; i < fotos.length; i++) room.put("f" + (i + 1), fotos[i]);
		return room;
	}

	@Test public void roomsMergeNewestFirstAndSkipKeysOutsideTheirFolders() throws Exception {
		// Three rooms come in, but the key that reaches outside its folder is skipped. That leaves
		// two, ordered by dS with 300 first, and the latest stamp is 300, not the skipped room's
		// 500. dL and mSG are stored as ff_tlu and ff_msg.
		JSONObject reply = new JSONObject().put("dL", 77L).put("mSG", "hello")
				.put("rMS", new JSONArray().put(room("older", 100, 8)).put(room("newer", 300, 10)).put(room("../escape", 500, 8)));
		FotoManager.mergeRooms(new JsonWrapper(reply));

		List<Object> lucky = FotoManager.getLuckyList();
		assertEquals(2, lucky.size());
		assertEquals("newer", FotoManager.getRoomKey((Map<String, Object>) lucky.get(0)));
		assertEquals(Long.valueOf(300), FotoManager.getLatestStamp());
		assertEquals("hello", AppUtils.getStringPref("ff_msg"));
		assertEquals(77L, AppUtils.getLongPref("ff_tlu"));

		// The same room again changes nothing; a changed flag drops the room's cached collage.
		File cache = new File(AppUtils.getFilesPath("Fibos", "older"));
		assertTrue(cache.createNewFile());
		// An identical room returns false and leaves the file. With stamp 400 and flag 2 the merge
		// returns true and deletes it, and older moves ahead of newer because 400 is above 300.
		assertFalse(FotoManager.mergeRoom(new JsonWrapper(room("older", 100, 8)), true));
		assertTrue(cache.exists());
		assertTrue(FotoManager.mergeRoom(new JsonWrapper(room("older", 400, 2)), true));
		assertFalse(cache.exists());
		assertEquals("older", FotoManager.getRoomKey((Map<String, Object>) FotoManager.getLuckyList().get(0)));
	}

	@Test public void roomPhotosAreKeptOnceNewestFirst() throws Exception {
		// Room r1 has to be in the lucky list before findRoom can return it for mergeRoomData.
		FotoManager.mergeRooms(new JsonWrapper(new JSONObject().put("rMS", new JSONArray().put(room("r1", 1, 10)))));
		Map<String, Object> room = FotoManager.findRoom("r1");
		JSONArray fotos = new JSONArray().put(new JSONObject().put("uRL", "u1").put("dC", 10L))
				.put(new JSONObject().put("uRL", "u2").put("dC", 30L));
		FotoManager.mergeRoomData(room, new JsonWrapper(new JSONObject().put("rSF", 10).put("dRU", 30L).put("fOS", fotos)));
		// The same array gains a second u1 and a new u3, so the second merge receives all four
		// entries.
		fotos.put(new JSONObject().put("uRL", "u1").put("dC", 10L)).put(new JSONObject().put("uRL", "u3").put("dC", 20L));
		FotoManager.mergeRoomData(room, new JsonWrapper(new JSONObject().put("rSF", 8).put("dRU", 40L).put("fOS", fotos)));

		Map<String, Object> data = FotoManager.getRoomData(room);
		List<Map<String, Object>> saved = (List<Map<String, Object>>) data.get("fOS");
		// u1 is kept once, and the three are ordered by dC, highest first: u2 (30), u3 (20), u1
		// (10). rSF and dRU take the second reply's 8 and 40.
		assertEquals(3, saved.size());
		assertEquals("u2", saved.get(0).get("uRL"));
		assertEquals("u3", saved.get(1).get("uRL"));
		assertEquals("u1", saved.get(2).get("uRL"));
		assertEquals(8, data.get("rSF"));
		assertEquals(40L, data.get("dRU"));
	}

	/**
	 * 64x64 single-colour bitmap; its only job is to make the photo's colour readable in the
	 * collage.
	 */
	static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test public void collagePutsTheRoomsLeadPhotosFirst() throws Exception {
		// Photos A (newest) and B in the room, f1 = A and f2 = C: the cells hold A, C, B.
		FotoManager.saveBitmapToFile(solid(Color.RED), "A");
		FotoManager.saveBitmapToFile(solid(Color.BLUE), "B");
		FotoManager.saveBitmapToFile(solid(Color.GREEN), "C");
		FotoManager.mergeRooms(new JsonWrapper(new JSONObject().put("rMS", new JSONArray().put(room("c1", 5, 8, "A", "C")))));
		Map<String, Object> room = FotoManager.findRoom("c1");
		JSONArray fotos = new JSONArray().put(new JSONObject().put("uRL", "A").put("dC", 2L)).put(new JSONObject().put("uRL", "B").put("dC", 1L));
		FotoManager.mergeRoomData(room, new JsonWrapper(new JSONObject().put("rSF", 8).put("fOS", fotos)));

		// Sample points are multiples of the collage height, so the checks do not depend on the
		// size renderFibo draws at.
		Bitmap collage = FotoManager.renderFibo("rig://c1");
		float h = collage.getHeight();
		int cell0 = collage.getPixel((int) (h * 0.5f), (int) (h * 0.5f));
		int cell1 = collage.getPixel((int) (h * 1.309f), (int) (h * 0.309f));
		int cell2 = collage.getPixel((int) (h * 1.427f), (int) (h * 0.809f));
		// Each cell must favour its expected channel by a clear margin (60 or 40), which leaves
		// room for scaling and blending.
		assertTrue(Color.red(cell0) > Color.blue(cell0) + 60 && Color.red(cell0) > Color.green(cell0) + 60);
		assertTrue(Color.green(cell1) > Color.red(cell1) + 40 && Color.green(cell1) > Color.blue(cell1) + 40);
		assertTrue(Color.blue(cell2) > Color.red(cell2) + 40 && Color.blue(cell2) > Color.green(cell2) + 40);
		// Rendering also writes the room's collage file under Fibos.
		assertTrue(new File(AppUtils.getFilesPath("Fibos", "c1")).length() > 0);

		// No file can be made for a new photo (Fotos is no folder): its cell is drawn empty
		File folder = new File(AppUtils.getFilesPath("Fotos", null));
		AppUtils.deleteRecursively(folder);
		// Replacing the Fotos folder with a plain file means no photo file can be written inside
		// it.
		assertTrue(folder.createNewFile());
		// Room c2 names photo D, which has no saved bitmap.
		FotoManager.mergeRooms(new JsonWrapper(new JSONObject().put("rMS", new JSONArray().put(room("c2", 6, 8, "D")))));
		int empty = FotoManager.renderFibo("rig://c2").getPixel((int) (h * 0.5f), (int) (h * 0.5f));
		// The empty cell's red channel is checked against 219 with a tolerance of 2.
		assertEquals(219, Color.red(empty), 2);
	}
}
