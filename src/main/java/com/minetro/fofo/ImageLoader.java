/*
 * Loads bitmaps into ImageViews on background threads behind an LruCache keyed by source, size and
 * options, and also applies color and frame effects and saves files to the public Pictures folder.
 * On a cache miss, load puts a TaggedDrawable that weakly references a new LoadTask into the view,
 * so a later load on the same view can find that task and cancel or keep it. The task decodes the
 * source, applies the F, G and R option effects in that order, and sets and caches the result only
 * if the view still carries it. initCache must run before any load or cache call.
 */
package com.minetro.fofo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

public class ImageLoader {
	static LruCache<String, Bitmap> memoryCache;

	/**
	 * Placeholder with no bitmap that marks a view as owned by a pending task; once the task is
	 * collected, getTask returns null and the view counts as free.
	 */
	static class TaggedDrawable extends BitmapDrawable {
		WeakReference<LoadTask> taskRef;

		public TaggedDrawable(Bitmap b, LoadTask t) {
			super(Main.activity.getResources(), b);
			taskRef = new WeakReference<>(t);
		}

		public LoadTask getTask() {
			return taskRef.get();
		}
	}

	static class LoadTask extends AsyncTask<String, Void, Bitmap> {
		int width, height;
		String url, options;
		WeakReference<ImageView> viewRef;
		float targetAlpha;

		@Override protected void onPostExecute(Bitmap bitmap) {
			applyResult(bitmap);
		}

		public LoadTask(ImageView imageView, float alpha) {
			viewRef = new WeakReference<>(imageView);
			targetAlpha = alpha;
		}

		@Override protected Bitmap doInBackground(String... params) {
			return loadInBackground(params);
		}

		protected Bitmap loadInBackground(String... params) {
			while (paused)
				SystemClock.sleep(100);
			url = params[0];
			width = AppUtils.parseInteger(params[1]);
			height = AppUtils.parseInteger(params[2]);
			options = params[3];

			if (viewRef.get() == null) // maybe weak ref was garbage-collected
				return null;

			try {
				Bitmap bitmap;
				if (url.startsWith("http://") || url.startsWith("https://")) {
					String file = FotoManager.ensurePhotoFile(url);
					bitmap = decodeSampledBitmap(file, width, height);
				} else if (url.startsWith("rig://")) {
					bitmap = FotoManager.renderFibo(url);
				} else
					bitmap = decodeSampledBitmap(url, width, height);
				// Checking for cancellation between steps lets a superseded task stop before the
				// next effect; an options string of "FR" runs sepia, then the frame.
				if (isCancelled())
					return null;
				if (options != null) {
					if (options.contains("F"))
						bitmap = toSepia(bitmap);
					if (isCancelled())
						return null;
					if (options.contains("G"))
						bitmap = toGrayscale(bitmap);
					if (isCancelled())
						return null;
					if (options.contains("R"))
						bitmap = applyFrame(bitmap);
					if (isCancelled())
						return null;
				}
				return bitmap;
			} catch (Exception ex) {
				// ignore: image file may be missing or corrupt
			}
			return null;
		}

		protected void applyResult(Bitmap bitmap) {
			if (isCancelled())
				return;
			if (viewRef == null || bitmap == null)
				return;
			ImageView imageView = viewRef.get();
			if (imageView == null)
				return;

			// Only the task still tagged on the view may set it; once needsLoad or a cache hit in
			// load has replaced the drawable, this result is dropped and not cached.
			if (this == getLoadTask(imageView)) {
				imageView.setImageBitmap(bitmap);
				cacheBitmap(buildKey(url, width, height, options), bitmap);
				if (targetAlpha != 0 && imageView.getAlpha() != targetAlpha)
					imageView.animate().alpha(targetAlpha).setDuration(200);
			}
		}
	}

	/**
	 * Writes a quality-90 JPEG into getPictureDir(folder) and asks the media scanner to index it
	 * only when compression succeeded; any exception returns false.
	 */
	static boolean saveJpeg(Bitmap bitmap, String folder, String fName) {
		File file = new File(getPictureDir(folder), fName);
		boolean success;
		try (FileOutputStream out = new FileOutputStream(file)) {
			success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (Exception ignored) {
			success = false;
		}
		if (success)
			MediaScannerConnection.scanFile(Main.activity, new String[]{file.getAbsolutePath()}, null, null);
		return success;
	}

	static File getPictureDir(String folder) {
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// A non-empty folder puts the file in a subfolder. A null or empty folder uses the Pictures
		// folder itself.
		if (folder != null && !folder.isEmpty()) {
			directory = new File(directory, folder);
			directory.mkdirs();
		}
		return directory;
	}

	static Bitmap applyFrame(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		// select the frame by screenWidth
		int frameRes = FotoManager.screenWidth > 512 ? R.drawable.frame_1024 : (FotoManager.screenWidth > 256 ? R.drawable.frame_512 : R.drawable.frame_256);
		// Above 512 picks frame_1024, 257 to 512 picks frame_512, and 256 or less picks frame_256;
		// the frame is then stretched to the photo's size.
		Bitmap frame = BitmapFactory.decodeResource(Main.activity.getResources(), frameRes);
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Rect dst = new Rect(0, 0, result.getWidth(), result.getHeight());
		canvas.drawBitmap(frame, null, dst, paint);
		// With SRC_IN the photo is drawn only where the frame has alpha, and takes that alpha, so
		// the frame acts as a mask and its own colors are replaced.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, dst, paint);
		return result;
	}

	static Bitmap cropSquare(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Negative offsets centre the crop: a 400x300 bitmap gets side 300 and is drawn at x =
		// -50, keeping its middle 300 columns.
		canvas.drawBitmap(bitmap, (int)((side - width) / 2f), (int)((side - height) / 2f), null);
		return result;
	}

	static Bitmap toSepia(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap sepiaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(sepiaBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		// Each channel keeps 80% of itself plus 10% of each other channel and an offset; mid gray
		// 100,100,100 becomes 110,105,115, and alpha is unchanged.
		ColorMatrix tempColorMatrix = new ColorMatrix(new float[]{
				0.8f, 0.1f, 0.1f, 0.0f, 10,
				0.1f, 0.8f, 0.1f, 0.0f, 5,
				0.1f, 0.1f, 0.8f, 0.0f, 15,
				0.0f, 0.0f, 0.0f, 1.0f, 0});
		colorMatrix.preConcat(tempColorMatrix);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return sepiaBitmap;
	}

	static Bitmap toGrayscale(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		Bitmap grayscaleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grayscaleBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return grayscaleBitmap;
	}

	////////////////////////
	// Memory Cache and LoadTasks

	static String buildKey(String url, int width, int height, String options) {
		return url.startsWith("rig://") ?
				url : url + "/" + width + "/" + height + "/" + options;
	}

	static void initCache() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// For a 256 MB heap limit this gives 262144 KB / 8 = 32768 KB of bitmaps.
		final int cacheSize = maxMemory / 8; // Use 1/8th of the available memory for this memory cache.
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			protected int bitmapSize(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmapSize(key, bitmap); // The cache size will be measured in kilobytes rather than number of items.
			}
		};
	}

	static void cacheBitmap(String key, Bitmap bitmap) {
		if (getCached(key) == null)
			memoryCache.put(key, bitmap);
	}

	static Bitmap getCached(String key) {
		return memoryCache.get(key);
	}

	static void evict(String key) {
		memoryCache.remove(key);
	}

	/**
	 * Volatile so that the flag written by pause and resume is seen by the loading threads that
	 * poll it.
	 */
	static volatile boolean paused;

	static void pause() {
		paused = true;
	}

	static void resume() {
		paused = false;
	}

	static LoadTask getLoadTask(ImageView v) {
		if (v != null) {
			Drawable d = v.getDrawable();
			if (d instanceof TaggedDrawable)
				return ((TaggedDrawable) d).getTask();
		}
		return null;
	}

	static boolean needsLoad(ImageView v, String url, int width, int height) {
		LoadTask task = getLoadTask(v);
		if (task != null) {
			// A queued or paused task has no url yet, so it is always cancelled; otherwise the
			// existing task is kept only when url, width and height all match.
			if (task.url == null || !task.url.equals(url) || task.width != width || task.height != height)
				task.cancel(true);
			else
				return false;
		}
		return true;
	}

	static void load(ImageView imageView, String u, int w, int h, float alpha, String options) {
		// An empty source only cancels a pending task; the view keeps whatever drawable it already
		// shows.
		if (u == null || u.isEmpty()) {
			needsLoad(imageView, null, 0, 0);
			return;
		}

		String key = buildKey(u, w, h, options);
		Bitmap bitmap = getCached(key);
		// on miss, schedule loadTask
		if (bitmap != null) {
			// Setting the bitmap replaces any TaggedDrawable, so an older task that is still
			// running loses ownership and drops its result.
			imageView.setImageBitmap(bitmap);
			if (alpha != 0 && imageView.getAlpha() != alpha)
				imageView.setAlpha(alpha);
		} else if (needsLoad(imageView, u, w, h)) {
			LoadTask task = new LoadTask(imageView, alpha);
			imageView.setImageDrawable(new TaggedDrawable(null, task));

			try {
				// The pool runs tasks in parallel; the four strings must stay in the order
				// loadInBackground reads them. If the executor refuses the task, the view keeps
				// the empty placeholder.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, u, "" + w, "" + h, options);
			} catch (Exception ignored) {
				// ignore
			}
		}
	}

	static boolean copyFile(String originFile, String folder, String fName) {
		File src = new File(originFile);
		File dst = new File(getPictureDir(folder), fName);
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
			FileChannel fin = in.getChannel();
			FileChannel fout = out.getChannel();
			fin.transferTo(0, fin.size(), fout);
			MediaScannerConnection.scanFile(Main.activity, new String[]{dst.getAbsolutePath()}, null, null);
		} catch (Exception ignored) {
			return false;
		}

		return true;
	}

	static Bitmap decodeSampledBitmap(String file, int photoWidth, int photoHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// When both limits are zero the file is decoded at full resolution; otherwise a first pass
		// reads only the dimensions to pick a power-of-two sample size.
		if (photoWidth != 0 || photoHeight != 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, options);

			int width = options.outWidth;
			int height = options.outHeight;
			int inSampleSize = 1;
			if (width > photoWidth || height > photoHeight) {
				int halfWidth = width / 2;
				int halfHeight = height / 2;
				// Doubles while both halves still exceed the target: 4000x3000 into 500x500 goes
				// 1, 2, 4 and stops because 2000/4 is not above 500, decoding at 1000x750.
				while ((halfWidth / inSampleSize) > photoWidth
						&& (halfHeight / inSampleSize) > photoHeight)
					inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
		}

		Bitmap origin = null;
		for (int i = 0; i < 10; i++) {
			try {
				origin = BitmapFactory.decodeFile(file, options);
				break;
			} catch (Error error) {
				// Each Error, such as running out of memory, doubles the sample size and retries,
				// up to ten tries; with no size limits the first retry uses 2. If all ten fail,
				// origin stays null.
				options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
			}
		}

		ExifInterface exif;
		try {
			exif = new ExifInterface(file);
		} catch (Exception e) {
			return origin;
		}
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		// Only the plain 90, 180 and 270 orientations rotate; any other EXIF value, including
		// mirrored ones, returns the bitmap as decoded.
		int rotate = 0;
		// rotate image if needed
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			rotate = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			rotate = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			rotate = 270;
		}
		if (rotate != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			float step = 1.0f;

			for (int i = 0; i < 10; i++) {
				float inc = 1.0f / step;
				try {
					// Each failed attempt scales the matrix down further before retrying; ten
					// failures return null.
					matrix.preScale(inc, inc);
					return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
				} catch (Error error) {
					step *= 2;
				}
			}

			return null;
		} else {
			return origin;
		}
	}

}
