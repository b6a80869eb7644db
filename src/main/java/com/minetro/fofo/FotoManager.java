/*
 * Keeps the app's local store of rooms, their photos and rendered collages, along with location
 * lookup, purchase state, layout metrics and localized strings, all in static members. Remote
 * photo names map through a persisted table of names to random files, which hold JPEGs under
 * Fotos. The room list is a sorted, persisted list, and each room's photo list lives in its own
 * file under Rooms. Server replies flow through mergeRooms, mergeRoom, updateRoom and
 * mergeRoomData, and a changed room loses its cached collage so that renderFibo draws it again
 * from the photos. initLayout must run (through initDefaults) before renderFibo, and
 * loadLocalization before localize, since these read the static fields those calls fill.
 */
package com.minetro.fofo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FotoManager {

	/**
	 * Flags read by screens elsewhere: mergeRooms clears needsRefresh and handleCurrentScreen sets
	 * it, mergeRoomData clears needsReload, and deleteRoom sets needsSync.
	 */
	private static boolean needsRefresh;
	private static boolean needsReload;
	private static boolean needsSync;
	
// Photo
	
	static String getPhotoFile(String fileName) {		
		// Maps a remote photo name to a random file under Fotos, making and recording that file on
		// first request. Lookup and insert share the map's lock, so two threads asking for the
		// same name get one file.
		String subPath = null;
		Map<String, Object> addrFileMap = getAddrFileMap();
		synchronized (addrFileMap) {
			subPath = (String) addrFileMap.get(fileName);
			if (subPath == null) {
				subPath = AppUtils.createRandomFile("Fotos", "");
				if (subPath != null) addrFileMap.put(fileName, subPath);
			}
		}
		// The map is saved on every successful call, even when the entry already existed. Null
		// means no random file could be created.
		if (subPath == null) return null;
		else { saveAddrFileMap(); return AppUtils.getFilesPath("Fotos", subPath); }
	}

	static void saveBitmap(Bitmap bitmap, JsonWrapper reply) {
		// The reply's fN field names the photo, so the bitmap lands in the file mapped to that
		// name.
		saveBitmapToFile(bitmap, reply.getString("fN"));
	}
	
	/**
	 * Encodes the bitmap as JPEG at quality 90 into the mapped file, overwriting it. A failed
	 * mapping or write leaves no trace and is not reported.
	 */
	static void saveBitmapToFile(Bitmap bitmap, String fileName) {
		String path = getPhotoFile(fileName);
		if (path == null) return;
		try {
			final FileOutputStream out = new FileOutputStream(path);  
			try { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
			finally { out.close(); }
		}
		catch (Exception e) { }
	}	

	static String ensurePhotoFile(String fileName) {
		String path = getPhotoFile(fileName);
		if (path == null) return null;
		File file = new File(path);
		// A missing or empty file triggers a download. Decoding only checks that the bytes form an
		// image; the original bytes are written unchanged. The path is returned even if the
		// download or the write failed, and null if no local file could be made.
		if (!file.exists() || file.length() == 0) {
			// The request uses the name with =s0 appended, while the map key stays the bare name.
			byte[] jpeg = AppUtils.downloadBytes(fileName + "=s0");
			Bitmap buffer = (jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
			if (buffer != null) {
				try {
					final FileOutputStream out = new FileOutputStream(file);
					try { out.write(jpeg); }
					finally { out.close(); }
				}
				catch (Exception e) { }
			}
		}
		return path;
	}

	/**
	 * Forgets a photo's mapping and deletes its file. With refresh false the map is not saved, so
	 * a caller that removes many photos, as deleteRoom does, can save once at the end.
	 */
	static void removePhoto(String fotoUrl, boolean refresh) {
		Map<String, Object> addrFileMap = getAddrFileMap();
		String subPath;
		synchronized (addrFileMap) {
			subPath = (String) addrFileMap.remove(fotoUrl);
		}
		if (subPath != null) {
			AppUtils.deleteFilePath(AppUtils.getFilesPath("Fotos", subPath));
			if (refresh) saveAddrFileMap();
		}
	}
	
	// Photo Map
	
	static Map<String, Object> addrFileMap;

	/**
	 * Loads the persisted map lazily under the class lock, so only one load happens. Later callers
	 * lock on the map itself to read or change its entries.
	 */
	static synchronized Map<String, Object> getAddrFileMap() {
		if (addrFileMap != null) return addrFileMap; 
		addrFileMap = (Map<String, Object>) AppUtils.readObjectFromApp("AddrFileMap");
		if (addrFileMap == null) addrFileMap = AppUtils.newMap();
		return addrFileMap;
	}
	
	static void saveAddrFileMap() {
		// Written under the map's lock, so no other thread changes it while it is serialized.
		Map<String, Object> addrFileMap = getAddrFileMap();
		synchronized (addrFileMap) { AppUtils.writeObjectFile(addrFileMap, "AddrFileMap"); }
	}
	
	// Lucky List
	
	private static List<Object> luckyList;

	/**
	 * Loads the room list from the Lucky file on first use, or starts empty. clearLocalData resets
	 * this cache, so the next call reads the file again.
	 */
	static List<Object> getLuckyList() {
		if (luckyList == null) {
			luckyList = (List<Object>) AppUtils.readObjectFromApp("Lucky");
			if (luckyList == null) luckyList = new ArrayList();
		}
		return luckyList;
	}
	
	/**
	 * saveLuckyList keeps the list newest first, so element 0 carries the latest dS stamp. An
	 * empty list or a missing or non-Long stamp gives null.
	 */
	static Long getLatestStamp() {
		try { return (Long) ((Map) getLuckyList().get(0)).get("dS"); }
		catch (Exception e) { return null; }
	}

	static void saveLuckyList() {
		// Sorting before every write keeps the order on disk newest first.
		Collections.sort(getLuckyList(), (first, second) -> compareByStamp(first, second));
		AppUtils.writeObjectFile(getLuckyList(), "Lucky");		
	}
	
	/**
	 * Sorts descending by dS: stamps 5 and 9 put 9 before 5. When either stamp is missing, the two
	 * entries compare as equal.
	 */
	private static int compareByStamp(Object first, Object second) {
		Map b = (Map) second;
		Map a = (Map) first;
		Long bStamp = (Long) b.get("dS");
		Long aStamp = (Long) a.get("dS");
		if (bStamp != null && aStamp != null) return bStamp.compareTo(aStamp);
		else return 0;
	}

	/**
	 * Merges the reply's rMS rooms into the room list, skipping any room whose merge throws, then
	 * writes the list once if anything changed. The dL and mSG fields are stored as prefs whether
	 * or not rooms were present.
	 */
	static void mergeRooms(JsonWrapper response) {
		boolean changed = false;
		setNeedsRefresh(false);
		JsonWrapper rooms = response.getArray("rMS");
		if (rooms != null) {
			changed = false;
			for (int i = 0; i < rooms.length(); i++) {
				// Passing false stops each mergeRoom from saving, so the sort and write happen
				// only once, below.
				try { changed |= mergeRoom(rooms.getObject(i), false); }
				catch (Exception e) { }
			}
		}
		if (changed) saveLuckyList();
		AppUtils.setLongPref("ff_tlu", response.getLong("dL"));
		AppUtils.setStringPref("ff_msg", response.getString("mSG"));
	}

	/**
	 * Adds or updates one room. Its rO key is used as a file name under both Rooms and Fibos, so a
	 * key that does not resolve strictly inside both folders is dropped and false is returned. New
	 * rooms are appended unsorted, and their order is set when saveLuckyList runs.
	 */
	static boolean mergeRoom(JsonWrapper lucky, boolean refreshAndWrite) {
		boolean changed = false;
		List<Object> luckyList = getLuckyList();
		String roomKey = lucky.getString("rO");
		if (roomKey != null && isInFolder("Rooms", roomKey) && isInFolder("Fibos", roomKey)) {
			Map<String, Object> existingLucky = findRoom(roomKey);
			if (existingLucky != null) {
				changed |= updateRoom(existingLucky, lucky);
			}
			else {
				existingLucky = AppUtils.newMap();
				changed |= updateRoom(existingLucky, lucky);
				luckyList.add(existingLucky);
			}
			if (changed && refreshAndWrite) { saveLuckyList(); }
		}
		return changed;
	}
	
	/**
	 * Copies the seven tracked fields from the server object and reports whether any of them
	 * differed. A change deletes the room's cached collage, so the next renderFibo draws it again.
	 */
	static boolean updateRoom(Map<String, Object> luckyDict, JsonWrapper luckyObject) {
		boolean changed = false;

		String roomKey = luckyObject.getString("rO");
		changed |= AppUtils.putAndCheckChanged(luckyDict, "rO", roomKey);

		changed |= AppUtils.putAndCheckChanged(luckyDict, "f1", luckyObject.getString("f1"));
		changed |= AppUtils.putAndCheckChanged(luckyDict, "f2", luckyObject.getString("f2"));
		changed |= AppUtils.putAndCheckChanged(luckyDict, "f3", luckyObject.getString("f3"));
		changed |= AppUtils.putAndCheckChanged(luckyDict, "f4", luckyObject.getString("f4"));
		changed |= AppUtils.putAndCheckChanged(luckyDict, "dS", luckyObject.getLong("dS"));
		changed |= AppUtils.putAndCheckChanged(luckyDict, "rSF", luckyObject.getInt("rSF"));
		
		if (changed) deleteRoomImage(roomKey);

		return changed;
	}

	/**
	 * Searches the list in order by rO. A null key, or an element that is not a map, throws inside
	 * the try and yields null, as does finding no match.
	 */
	static Map<String, Object> findRoom(String roomKey) {
		try {
			List<Object> list = getLuckyList();
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> d = (Map<String, Object>) list.get(i);
				if (roomKey.equals(getRoomKey(d))) return d;
			}
		}
		catch (Exception e) { }
		return null;
	}
	
	static String getRoomKey(Map<String, Object> dict) { return (String) dict.get("rO"); }

	private static boolean isInFolder(String folder, String name) {
		try {
			// A null name gives the folder itself as base. Requiring base plus a
			// separator as the prefix of the resolved target accepts only names that stay strictly
			// inside the folder. A name that resolves to the folder itself or climbs out of it
			// gives false, and so does an I/O error.
			String base = new File(AppUtils.getFilesPath(folder, null)).getCanonicalPath();
			String target = new File(AppUtils.getFilesPath(folder, name)).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch (IOException e) { return false; }
	}
	
	// Server Query
	
	static void resolveLocation(final Runnable callback) {
		// Without a last known location, ff_sA is set to 3 and the callback runs at once on the
		// calling thread.
		Location cLoc = Main.getLastLocation();
		if (cLoc == null) {
			AppUtils.setIntPref("ff_sA", 3);
			if (callback != null) callback.run();
			return;
		}
		// The coordinates are stored before the lookup, so they are kept even if the lookup fails.
		AppUtils.setFloatPref("ff_sLT", (float) cLoc.getLatitude());
		AppUtils.setFloatPref("ff_sLN", (float) cLoc.getLongitude());
		final String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=false&language=en",
				cLoc.getLatitude(), cLoc.getLongitude());
		// The download runs as one task while a second task waits on it, so the wait has a time
		// limit without holding the UI thread.
		class AWebTask extends AsyncTask<String, Void, String> {
			@Override protected String doInBackground(String... params) {
				byte[] data = AppUtils.downloadBytes(params[0]);
				if (data == null) return null;
				else return new String(data);
			}
		}
		final AWebTask wt = new AWebTask();
		wt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		class AGeoTask extends AsyncTask<String, Void, String> {
			@Override protected String doInBackground(String... params) {
				String res = null;
				// Waits at most 3000 ms. A timeout, a failure or a missing download leaves res
				// null.
				try { res = wt.get(3000, TimeUnit.MILLISECONDS); } catch (Exception e) { }
				return res;
			}
			/**
			 * AsyncTask runs onPostExecute on the UI thread, so on this path the callback is
			 * called there too.
			 */
			@Override protected void onPostExecute(String result) {
				boolean found = false;
				if (result != null && !result.isEmpty()) {
					String[] keys = { "country", "administrative_area_level_1", "locality",
							"administrative_area_level_2", "sublocality_level_1", "sublocality",
							"neighborhood" };
					Map<String, Object> info = AppUtils.newMap();
					JsonWrapper jsonResult = new JsonWrapper(result);
					JsonWrapper addrArr = jsonResult.getArray("results");
					if (addrArr != null) {
						// Scans every result and every component. When several components carry
						// the same type, the last one seen wins for that key.
						for (int i = 0; i < addrArr.length(); i++) {
							JsonWrapper obj = addrArr.getObject(i);
							if (obj == null) continue;
							JsonWrapper addrCompArr = obj.getArray("address_components");
							if (addrCompArr == null) continue;
							for (int j = 0; j < addrCompArr.length(); j++) {
								JsonWrapper addrComp = addrCompArr.getObject(j);
								if (addrComp == null) continue;
								JsonWrapper typeArr = addrComp.getArray("types");
								if (typeArr == null) continue;
								for (String key : keys) {
									if (typeArr.indexOf(key) != -1) {
										String loc = addrComp.getString("long_name");
										if (loc != null) { info.put(key, loc); }
									}
								}
							}
						}
					}
					// Each of the three prefs takes the first present key in its own order of
					// indexes into keys. Example: with only country and locality found, ff_lo1
					// gets the country, ff_lo2 skips the missing level_1 and gets the locality,
					// and ff_lo3 falls through 4, 5, 6 and 1 to the locality as well.
					if (info.size() > 0) {
						int[] idx = new int[] { 0, 1, 2, 3, 4, 5, 6 };
						for (int i : idx) { String loc = (String) info.get(keys[i]); if (loc != null) { AppUtils.setStringPref("ff_lo1", loc); break; } }
						idx = new int[] { 1, 2, 3, 4, 5, 6, 0 };
						for (int i : idx) { String loc = (String) info.get(keys[i]); if (loc != null) { AppUtils.setStringPref("ff_lo2", loc); break; } }
						idx = new int[] { 4, 5, 6, 1, 2, 3, 0 };
						for (int i : idx) { String loc = (String) info.get(keys[i]); if (loc != null) { AppUtils.setStringPref("ff_lo3", loc); break; } }
						found = true;
					}
				}
				else wt.cancel(true);
				// A null or empty reply cancels the download task. Any outcome without a parsed
				// place sets ff_sA to 3, as in the case with no location.
				if (!found) AppUtils.setIntPref("ff_sA", 3);
				if (callback != null) callback.run();
			}
		}
		new AGeoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	// Room & Collage
	
	static boolean isNeedsRefresh() { return needsRefresh; }

	static void setNeedsRefresh(boolean needsRefresh) { FotoManager.needsRefresh = needsRefresh; }

	/**
	 * Reads dRU, which mergeRoomData stores in a room's data map.
	 */
	static Long getRoomTime(Map<String, Object> dict) { return (Long) dict.get("dRU"); }

	static boolean isNeedsReload() { return needsReload; }

	static void setNeedsReload(boolean needsReload) { FotoManager.needsReload = needsReload; }

	static boolean isNeedsSync() { return needsSync; }

	static void setNeedsSync(boolean needsSync) { FotoManager.needsSync = needsSync; }
	
	/**
	 * Appends a photo to the room's fOS list unless an entry with the same uRL is already there,
	 * creating the list when it is absent. Returns true only when an entry was added;
	 * mergeRoomData uses this to decide whether to write.
	 */
	static boolean addPhotoUrl(JsonWrapper fotoObject, Map<String, Object> roomData) {
		String url = fotoObject.getString("uRL");
		List<Object> fotos = (List<Object>) roomData.get("fOS");
		if (fotos != null) {
			for (int i = 0; i < fotos.size(); i++) {
				if (url.equals(((Map) fotos.get(i)).get("uRL"))) return false;
			}
		}
		else {
			fotos = new ArrayList<Object>();
			roomData.put("fOS", fotos);
		}
		Map<String, Object> map = AppUtils.newMap();
		map.put("dC", fotoObject.getLong("dC"));
		map.put("uRL", url);
		fotos.add(map);
		return true;
	}

	/**
	 * Removes a room and everything stored for it: each photo's file and mapping, then the map
	 * saved once, the room file, the list entry with the list written again, and the cached
	 * collage.
	 */
	static void deleteRoom(Map<String, Object> roomObject) {
		setNeedsSync(true);
		// The photo list is read from the room file, so this must happen before that file is
		// deleted below.
		List<Object> photos = (List<Object>) getRoomData(roomObject).get("fOS");
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				Map<String, Object> entry = (Map<String, Object>) photos.get(i);
				if (entry == null) continue;
				removePhoto((String) entry.get("uRL"), false);
			}
		}
		saveAddrFileMap();
		AppUtils.deleteFilePath(roomFilePath(roomObject));
		// List.remove matches by equals, so a map equal to a listed room removes the first such
		// entry.
		getLuckyList().remove(roomObject);
		saveLuckyList();
		deleteRoomImage((String) roomObject.get("rO"));
	}
	
	/**
	 * Draws a room's collage at the content width, with a height of 0.618 of that width. It uses
	 * the cached JPEG under Fibos when one exists, else the room's photos, then masks the result
	 * with a drawable.
	 */
	static Bitmap renderFibo(String roomKey) {
		if (roomKey.startsWith("rig://")) roomKey = roomKey.substring("rig://".length());
		String cachePath = AppUtils.getFilesPath("Fibos", roomKey);
		File cacheFile = new File(cachePath);
		Bitmap bitmap;
		Canvas canvas; Paint paint;
		// With a 1080-pixel screen and a 20-pixel margin, width is 1040 and height is (int)(1040 *
		// 0.618) = 642.
		int width = (screenWidth - margin * 2), height = (int) (width * 0.618f);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setFilterBitmap(true);
		Rect destRect = new Rect(0, 0, width, height);
		// A missing or empty cache file triggers a full redraw. The cache is written before the
		// mask is applied, so the stored image is the unmasked collage and masking is redone on
		// every call.
		if (!cacheFile.exists() || cacheFile.length() == 0) {			
			Map<String, Object> info = findRoom(roomKey);
			Map<String, Object> roomData = getRoomData(info);
			List<String> fotoUrls = new ArrayList();
			List<Object> fotos = (List<Object>) roomData.get("fOS");
			// Takes up to eight stored photos, in the order the room file keeps them (newest dC
			// first).
			if (fotos != null) { for (int i = 0; i < Math.min(8, fotos.size()); i++) { fotoUrls.add((String) ((Map) fotos.get(i)).get("uRL")); } }
			String u1 = (String) info.get("f1"), u2 = (String) info.get("f2"), u3 = (String) info.get("f3"), u4 = (String) info.get("f4");
			// Forces the room's f1 to f4 into slots 0 to 3 unless the same URL already sits there.
			// Example: photos [A, B] with f1 = A and f2 = C give [A, C, B], since A already fills
			// slot 0 and C is inserted before B.
			if (u1 != null && (fotoUrls.size() < 1 || !u1.equals(fotoUrls.get(0)))) fotoUrls.add(0, u1);
			if (u2 != null && (fotoUrls.size() < 2 || !u2.equals(fotoUrls.get(1)))) fotoUrls.add(1, u2);
			if (u3 != null && (fotoUrls.size() < 3 || !u3.equals(fotoUrls.get(2)))) fotoUrls.add(2, u3);
			if (u4 != null && (fotoUrls.size() < 4 || !u4.equals(fotoUrls.get(3)))) fotoUrls.add(3, u4);
			canvas = new Canvas(bitmap);
			paint.setColor(Color.WHITE);
			canvas.drawRect(destRect, paint);
			float h = height;
			// Positions and sizes are in units of the height: cell 0 is the left square of side h,
			// cell 1 is the 0.618h square to its right, and each later cell is smaller. Drawing
			// from 7 down to 0 lets lower cells paint over higher ones where their one-pixel
			// borders overlap.
			drawCollageCell(fotoUrls, 7, h * 1.146f, h * 0.729f, h * 0.034f, canvas, paint);
			drawCollageCell(fotoUrls, 6, h * 1.180f, h * 0.708f, h * 0.056f, canvas, paint);
			drawCollageCell(fotoUrls, 5, h * 1.146f, h * 0.618f, h * 0.090f, canvas, paint);
			drawCollageCell(fotoUrls, 4, h + h * 0.000f, h * 0.618f, h * 0.146f, canvas, paint);
			drawCollageCell(fotoUrls, 3, h + h * 0.000f, h * 0.764f, h * 0.236f, canvas, paint);
			drawCollageCell(fotoUrls, 2, h * 1.236f, h * 0.618f, h * 0.382f, canvas, paint);
			drawCollageCell(fotoUrls, 1, h + h * 0.000f, h * 0.000f, h * 0.618f, canvas, paint);
			drawCollageCell(fotoUrls, 0, h * 0.000f, h * 0.000f, h * 1.000f, canvas, paint);
			try {
				final FileOutputStream out = new FileOutputStream(cacheFile);
				try { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
				finally { out.close(); }
			}
			catch (Exception e) { }
		}
		else {
			canvas.drawBitmap(ImageLoader.decodeSampledBitmap(cachePath, width, height), null, destRect, paint);
		}
		
		int maskId;
		// Chooses the mask resource by content width: above 590 pixels, above 295, or otherwise
		// the smallest. The mask is scaled into destRect in every case.
		if ((screenWidth - margin * 2) > 590) maskId = R.drawable.fibo_1180; 
		else if ((screenWidth - margin * 2) > 295) maskId = R.drawable.fibo_590;
		else maskId = R.drawable.fibo_295;
		Bitmap maskBitmap = BitmapFactory.decodeResource(Main.activity.getResources(), maskId);
		// Keep only the parts of the collage covered by the mask
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(maskBitmap, null, destRect, paint);
		return bitmap;
	}
	
	/**
	 * Draws one square cell, one pixel larger than size on each side. When photo idx exists and
	 * decodes, it is toned sepia and drawn over white with the alpha from transTable, so idx 0 is
	 * opaque (255) and idx 7 gets 20 * 255 / 100 = 51.
	 */
	static void drawCollageCell(List<String> fotoUrls, int idx, float x, float y, float size, Canvas canvas, Paint paint) {
		int[] transTable = new int[] { 100, 95, 88, 79, 68, 55, 40, 20 }; 
		Rect r = new Rect((int) x - 1, (int) y - 1, (int) (x + size + 1), (int) (y + size + 1));
		if (fotoUrls.size() > idx && fotoUrls.get(idx) != null) {
			String url = fotoUrls.get(idx);
			// Fetches the photo on demand, so rendering may wait on a download.
			String path = ensurePhotoFile(url);
			int siz = (int) size + 2; 
			Bitmap foto = ImageLoader.decodeSampledBitmap(path, siz, siz);
			foto = ImageLoader.toSepia(foto);
			if (foto != null) {
				paint.setColor(Color.WHITE);
				canvas.drawRect(r, paint);
				int trans = transTable[Math.min(idx, 7)];
				paint.setColor((trans * 255 / 100) << 24);
				canvas.drawBitmap(foto, null, r, paint);
				return;
			}
		}
		// idx -> default color
		
		int eBase = 36; 
		// With no usable photo the cell is a flat gray that gets lighter as idx grows: idx 0 gives
		// 255 - 100 * 36 / 100 = 219, and idx 7 gives 255 - 7 = 248.
		int d = Math.min(255, 255 - transTable[Math.min(idx, 7)] * eBase / 100);
		paint.setColor(Color.rgb(d, d, d));
		canvas.drawRect(r, paint);
	}
	
	static void deleteRoomImage(String roomKey) {
		AppUtils.deleteFilePath(AppUtils.getFilesPath("Fibos", roomKey));
		ImageLoader.evict("rig://" + roomKey);
	}
	
	// Misc

	static String permuteBytes(String s) {
		// Reorders the bytes of s using swaps only, so the result has the same bytes and the same
		// length. Each of 18 passes walks s from its end. A cursor moves backward through the
		// fixed byte table, wrapping at its start, and the swap partner is the table byte minus
		// 97, plus one, plus the current index, modulo the length of s.
		final byte[] s0 = "ehdgoanfrhkqorentksdlakfmrhekfgehfhrgksmsladlqhdngktkdnflskfkakstp".getBytes();
		byte[] s1 = s.getBytes();
		int l0 = s0.length, l1 = s1.length;
		// The cursor starts at (length * 18) mod the table length. An empty s never enters the
		// inner loop, so no division by zero occurs and an empty string comes back.
		int loop = 18, loop2 = l1 * loop, p0 = loop2 % l0, i, j;
		for (i = 0; i < loop; i++) {
			for (j = l1 - 1; j >= 0; j--) {
				p0--;
				if (p0 < 0) p0 = l0 - 1;
				byte b0 = s0[p0];
				int p1 = (j + b0 - 97 + 1) % l1;
				byte b1 = s1[p1];
				s1[p1] = s1[j];
				s1[j] = b1;
			}
		}
		return new String(s1);
	}

	/**
	 * Deletes the photo, room and collage folders, the room list and the photo map, and clears
	 * ff_sBY; with clearKeys the four stored key prefs are removed too. Nulling the caches makes
	 * the next getLuckyList and getAddrFileMap read from disk, where nothing remains, so both
	 * start empty.
	 */
	static void clearLocalData(boolean clearKeys) {
		String basePath = AppUtils.getFilesPath("", null);
		AppUtils.deleteFilePath(basePath + "Fotos");
		AppUtils.deleteFilePath(basePath + "Rooms");
		AppUtils.deleteFilePath(basePath + "Fibos");
		AppUtils.deleteFilePath(basePath + "Lucky");
		AppUtils.deleteFilePath(basePath + "AddrFileMap");
		AppUtils.removePref("ff_sBY");
		if (clearKeys) {
			AppUtils.removePref("ff_gcmv");
			AppUtils.removePref("ff_gcm");
			AppUtils.removePref("ff_uk");
			AppUtils.removePref("ff_lk");
		}
		addrFileMap = null;
		luckyList = null;
	}

	static void showTryAgain(Screen screen) {
		// localize returns the key itself when no translation exists, so the English text also
		// serves as the lookup key.
		screen.showPopup(0, localize("Try again later."), localize("OK"), null);
	}
	
	/**
	 * Disposes any earlier helper first, so billingHelper holds one instance. The new helper gets
	 * the string from getBillingKey.
	 */
	static void initBilling() {
		disposeBilling();
		billingHelper = new com.b.a.a.a.d(Main.activity, getBillingKey());
		billingHelper.a(result -> launchPurchaseListener(result));
	}

	private static void launchPurchaseListener(com.b.a.a.a.e result) {
		// The premium SKU list and purchaseListener, which routes to onInventoryQueried, are
		// passed to the helper only when result.b() is true.
		if (result.b()) {
		List<String> additionalSkuList = new ArrayList<String>();
		purchaseListener = (result2, inventory) -> onInventoryQueried(result2, inventory);
		additionalSkuList.add("com.minetro.fofo.premium1");
		billingHelper.b();
		billingHelper.a(true, additionalSkuList, purchaseListener);
		}
	}

	/**
	 * The helper is asked only after onInventoryQueried has set premiumPrice and while a helper
	 * exists, and its answer is copied into ff_up. Otherwise, or when the query throws, the last
	 * stored ff_up decides, so the result lasts across restarts.
	 */
	static boolean isPremium() {
		if (premiumPrice != null) {
			List<String> moreSkus = new ArrayList<String>();
			moreSkus.add("com.minetro.fofo.premium1");
			try {
				if (billingHelper != null) {
					com.b.a.a.a.f sd = billingHelper.a(false, moreSkus);
					// The two parts join to the same SKU listed in launchPurchaseListener.
					String zzzIsPremium = "com.minetro.fofo.premiu";
					zzzIsPremium += "m1";
					com.b.a.a.a.g checkSku = sd.b(zzzIsPremium);
					boolean isPremium = (checkSku != null && checkSku.c() == 0);
					if (isPremium) AppUtils.setIntPref("ff_up", 1772); else AppUtils.removePref("ff_up");
					
					return isPremium;
				}
			}
			catch (Exception e) { }
		}
		return (AppUtils.getIntPref("ff_up") == 1772);
	}
	
	private static void onInventoryQueried(com.b.a.a.a.e result2, com.b.a.a.a.f inventory) {
		String zzzIsPremium = "com.minetro.fofo.premiu";
		zzzIsPremium += "m1";
		// premiumPrice stays null until this succeeds, and until then isPremium relies on the
		// stored pref.
		if (result2.b() && inventory.c(zzzIsPremium)) {
			premiumPrice = inventory.a(zzzIsPremium).b();
		}
	}
	
	static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return (billingHelper != null ? billingHelper.a(requestCode, resultCode, data) : false);
	}
	
	/**
	 * Returns false when the user is already premium or when starting the flow throws, including
	 * when billingHelper is null. True means the request was handed to the helper, not that a
	 * purchase was made.
	 */
	static boolean launchPurchase(com.b.a.a.a.d.a launchPurchaseListener) {
		if (isPremium()) return false;
		boolean launched = true;
		try {
			billingHelper.b();
			String zzzIsPremium = "com.minetro.fofo.premiu";
			zzzIsPremium += "m1";
			billingHelper.a(Main.activity, zzzIsPremium, 4285, launchPurchaseListener);
		}
		catch (Exception e) { launched = false; }
		return launched;
	}

	static void disposeBilling() {
		if (billingHelper != null) {
			billingHelper.a(); billingHelper= null;
		}
	}

	/**
	 * Opens the app's store page. If starting the market: intent throws, as it does when no app
	 * handles that scheme, the web page opens instead.
	 */
	static void openPlayStore() {
		final String appPackageName = Main.activity.getPackageName();
		Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try { Main.activity.startActivity(marketIntent); }
		catch (Exception e) {
			Main.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * A conversation screen is marked for refresh and reloaded now, and a feed screen reloads its
	 * room list. Any other screen is left to the two flags set here.
	 */
	static void handleCurrentScreen() {
		Screen cs = Screen.topScreen();
		if (cs instanceof ConversationScreen) {
			setNeedsRefresh(true);
			((ConversationScreen) cs).reloadAndCheck();
		}
		else if (cs instanceof FeedScreen) {
			((FeedScreen) cs).loadRoomList();
		}
		else {			
			setNeedsRefresh(true);
			setNeedsReload(true);
		}
	}

	/**
	 * Set only by onInventoryQueried; null means the inventory has not answered yet.
	 */
	static String premiumPrice;

	static com.b.a.a.a.d billingHelper;

	static com.b.a.a.a.d.c purchaseListener;
	
	/**
	 * loadLocalization sets this to the millisecond value of a cleared calendar, which is the
	 * start of the epoch in that calendar's time zone.
	 */
	static long startTime;

// Keys
	
	static void initDefaults() {
		// On first run, stamps ff_dv1 with the current time and turns on ff_sG once. The ff_rd
		// guard keeps a later change to ff_sG from being overwritten. initLayout runs on every
		// call.
		if (AppUtils.getLongPref("ff_dv1") == 0) AppUtils.setLongPref("ff_dv1", System.currentTimeMillis());
		if (AppUtils.getIntPref("ff_rd") == 0) { AppUtils.setIntPref("ff_sG", 1); AppUtils.setIntPref("ff_rd", 1); }
		initLayout(Main.activity);
	}

	static String getUserKey() { return AppUtils.getStringPref("ff_uk"); }
	
	static String getLicenseKey() { return AppUtils.getStringPref("ff_lk"); }
	
	/**
	 * Returns the stored string after permuteBytes; initBilling passes the permuted value to the
	 * helper.
	 */
	static String getBillingKey() {
		String v = "BWGSfMmACMwwBYC3PIKOqGUuaQxlRfNIKlZO0BayUklWTQGigI7nJkQ+LqmHAhcUtII82Oa/xwG0WkCah5D4BJihfj/HdkAC+yQdmdRZ3VIsWgC2QTVLvK3QERdkRdfwSXd2Ydh7aAOqgnQ41I17GD2YZJregx9/cjgQPB7gfGROrncXAxOmO7xbstpV2NOvUZ7zwODGh34zmL/jpcKBKws0br9JhQ8iOU0ydOiGCrLcYaPs1p+u9IDOc+cUyd6d7tLwnc+i8omkZEqyHMAnrBAqZ5YS6OzgEfMVCOWLnAxBLQlezgCgUKBZ5SoaSMDD0A8IVFAK0jiPoWA2VeAqZl1bx0IOA4oMRpt4Q943OBcCrruWWPBFB+bHkQqM+3BCBgH6Mo8B";
		v = permuteBytes(v);
		return v;
	}

// Layout

	static boolean isTablet; static float density, uiScale;
	/**
	 * Pixel sizes derived from the display by initLayout; they stay zero until it runs.
	 */
	static int screenWidth, screenHeight, scaleFactor, baseUnit, smallUnit, tinyUnit,
		halfUnit, largeGap, mediumGap, gapSize, smallGap, cellSize, margin;
	
	/**
	 * Example: scaledDensity 2.0 and a width of 1080 pixels give 540 dp, which counts as a phone,
	 * so baseUnit is 100, cellSize 100, smallUnit 40, tinyUnit 30, halfUnit 20, gapSize 32,
	 * largeGap 38, mediumGap 27, smallGap 24 and margin 20. A tablet multiplies baseUnit by 1.5
	 * and uses smaller factors for cellSize and gapSize.
	 */
	static void initLayout(Context context) {
		density = context.getResources().getDisplayMetrics().scaledDensity;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// The tablet test uses the current width in scaled dp, so a rotation can change the result
		// between calls.
		isTablet = (screenWidth / density) >= 600;
		scaleFactor = (density > 1.0f ? 2 : 1);
		uiScale = (isTablet ? 0.7f : 1.0f);
		baseUnit = Math.round(50 * density * (isTablet ? 1.5f : 1.0f));
		cellSize = (isTablet ? (int) (baseUnit * 0.75f) : baseUnit);
		smallUnit = Math.round(baseUnit * 0.4f);
		tinyUnit = Math.round(smallUnit * 0.75f);
		halfUnit = Math.round(smallUnit * 0.5f);
		gapSize = Math.round(baseUnit * (isTablet ? 0.25f : 0.32f));
		largeGap = Math.round(gapSize * 1.2f);
		mediumGap = Math.round(gapSize * 0.85f);
		smallGap = Math.round(gapSize * 0.75f);
		margin = (int) (cellSize * 0.20f);		
	}

// Localization

	static String language;
	/**
	 * Each fontTable row holds a name, an asset file, an x shift, a size factor and a line height,
	 * which loadFont reads.
	 */
	static Object[][] fontTable; static String fontName; static Typeface typeface;
	static Map<String, Object> stringTable;
	static float fontShiftX, fontSize, fontLineHeight;
	
	/**
	 * Resetting fontTable makes loadFont read the table again and filter it for the current
	 * language.
	 */
	static void loadLocalization() {
		language = Locale.getDefault().getLanguage();
		fontTable = null;
		loadFont();
		Calendar calendar = AppUtils.currentCalendar();
		calendar.clear();
		long offset = calendar.getTimeInMillis();
		startTime = offset;
		
		stringTable = AppUtils.newMap();
		try {
			InputStream is = null;
			try {
				is = Main.activity.getResources().openRawResource(R.raw.strings);
				// strings is a tab-separated table: the first line holds column names, which
				// localize matches against language, and each later line holds a key and its
				// texts. Rows with one column are skipped, and cells past the header are ignored.
				// An error stops reading but keeps the rows loaded so far.
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
			    String line; String[] header = null, arr;  
			    try {
					while ((line = r.readLine()) != null) { 
						arr = line.split("\t");
						if (header == null) { header = arr; continue; }
						Map<String, Object> map;
						String key = null;
						if (arr.length > 1) { key = arr[0]; map = AppUtils.newMap();  } else { continue; }
						int c0 = arr.length, c1 = header.length; int i;
						for (i = 1; i < Math.min(c0, c1); i++) {
							String hdr = header[i];
							map.put(hdr, arr[i]);
						}
						stringTable.put(key, map);
					}
			    } finally {
			    	r.close();
			    }
			} finally {
				if (is != null) is.close();
			}
		}
		catch (Exception e) { }
		
		// Creates the three storage folders, which also restores them after clearLocalData.
		AppUtils.ensureDir(AppUtils.getFilesPath("Fotos", null));
		AppUtils.ensureDir(AppUtils.getFilesPath("Rooms", null));
		AppUtils.ensureDir(AppUtils.getFilesPath("Fibos", null));
	}

	/**
	 * Falls back to the key when the key or the current language has no entry, so untranslated
	 * text shows as given.
	 */
	static String localize(String key) {
		Map<String, Object> row = (Map<String, Object>) stringTable.get(key);
		if (row != null) {
			String result = (String) row.get(language);
			if (result != null) return result;
		}
		return key;
	}

	/**
	 * Merges one server room object into the room's stored data, reading it from its file first.
	 * The data is sorted and written back only when rSF, dRU or a new photo changed something;
	 * needsReload is cleared in every case.
	 */
	static void mergeRoomData(Map<String, Object> roomData, JsonWrapper roomObject) {
		setNeedsReload(false);
		Map<String, Object> roomPhotos = getRoomData(roomData);
		boolean changed = false;
		
		changed |= AppUtils.putAndCheckChanged(roomPhotos, "rSF", roomObject.getInt("rSF"));
		changed |= AppUtils.putAndCheckChanged(roomPhotos, "dRU", roomObject.getLong("dRU"));

		JsonWrapper arr = roomObject.getArray("fOS");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				try { changed |= addPhotoUrl(arr.getObject(i), roomPhotos); }
				catch (Exception e) { }
			}
		}
		
		if (changed) {
			saveRoomPhotos(roomPhotos, roomData);
		}
	}
	
	/**
	 * Reads the room file on every call, with no caching. A missing or unreadable file gives a new
	 * empty map, which is not saved.
	 */
	static Map<String, Object> getRoomData(Map<String, Object> room) {
		Map<String, Object> roomData = (Map<String, Object>) AppUtils.readObjectFromApp(roomFilePath(room));
		if (roomData == null) roomData = AppUtils.newMap();
		return roomData;
	}
	
	/**
	 * Sorts the photos newest first by dC, then writes to the file named by roomObject's rO.
	 */
	static void saveRoomPhotos(Map<String, Object> roomData, Map<String, Object> roomObject) {
		List<Object> arr = (List<Object>) roomData.get("fOS");
		if (arr != null) Collections.sort(arr, (first, second) -> compareByCreated(first, second));
		AppUtils.writeObjectFile(roomData, roomFilePath(roomObject));
	}
	
	static String roomFilePath(Map<String, Object> roomObject) {
		return AppUtils.getFilesPath("Rooms", getRoomKey(roomObject));
	}
	
	/**
	 * Uses the same descending rule as compareByStamp, applied to dC.
	 */
	private static int compareByCreated(Object first, Object second) {
		Map b = (Map) second;
		Map a = (Map) first;
		Long bStamp = (Long) b.get("dC");
		Long aStamp = (Long) a.get("dC");
		if (bStamp != null && aStamp != null) return bStamp.compareTo(aStamp);
		else return 0;
	}

	/**
	 * Resets to default metrics, then picks the row that matches fontName, which is always Noto
	 * Sans here. A row with an asset file name loads the font from fonts/. An empty file name maps
	 * Serif, Sans Serif and Monospace to built-in faces. An error is printed, and the values set
	 * so far stay.
	 */
	static void loadFont() {
		typeface = null;
		fontShiftX = 0; fontSize = 1.0f; fontLineHeight = 0.9f;
		fontName = "Noto Sans";
		if (fontTable == null) {
			fontTable = AppUtils.readTsvResource(R.raw.fonts);
			// Nanum fonts are offered only for English and Korean
			if (!"/en/ko/".contains(language)) {
				List<Object[]> list = new ArrayList<Object[]>();
				for (Object[] row : fontTable) { if (!((String) row[0]).contains("Nanum")) { list.add(row); } }
				Object[][] newArray = new Object[list.size()][];
				int c = list.size(); for (int i = 0; i < c; i++) { newArray[i] = list.get(i); }
				fontTable = newArray;
			}
		}
		try {
			for (Object[] row : fontTable) {
				if (row[0].equals(fontName)) {
					if (!row[1].equals("")) typeface = Typeface.createFromAsset(Main.activity.getAssets(), "fonts/" + row[1]);
					else if (row[0].equals("Serif")) typeface = Typeface.SERIF;
					else if (row[0].equals("Sans Serif")) typeface = Typeface.SANS_SERIF;
					else if (row[0].equals("Monospace")) typeface = Typeface.MONOSPACE;
					fontShiftX = AppUtils.parseFloat(row[2]); fontSize = AppUtils.parseFloat(row[3]); fontLineHeight = AppUtils.parseFloat(row[4]);
					break;
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Builds a name of the form fofo-YYYYMMDD-HHMMSS.jpg from the current calendar. MONTH is
	 * zero-based, hence the + 1. String.format without a locale uses the default one, which the
	 * annotation allows.
	 */
	@SuppressLint("DefaultLocale")
	static String buildPhotoFileName() {
		Calendar calendar = AppUtils.currentCalendar();
		String path = String.format("fofo-%04d%02d%02d-%02d%02d%02d.jpg", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
		return path;
	}
}
