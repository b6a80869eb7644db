/*
 * Static helpers shared by the app's screens. They build views at absolute positions inside a
 * ViewGroup: colored panels, buttons, scaled or tinted images, one reusable shadow image and
 * aligned text. They also read and write values in the private SharedPreferences file "fofo",
 * serialize objects to files in the app's files directory, load tab-separated raw resources and
 * fetch bytes from a URL. Many helpers reach the Android context through Main.activity, so that
 * activity must be set before they are called. Sizes and text styling come from static values on
 * FotoManager, and views are measured with measure(0, 0) when they have not been measured yet.
 */
package com.minetro.fofo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUtils {
    /**
     * Decoded on the first shadow request and reused by every later shadow view.
     */
    static Bitmap shadowBitmap;

    /**
     * Measures with unspecified specs (0, 0) when the view has no width yet, so a view that has
     * not been laid out still reports its natural width.
     */
    static int measureWidth(View view) {
        if (view.getMeasuredWidth() == 0) view.measure(0, 0);
        return view.getMeasuredWidth();
    }

    /**
     * Rounds corners chosen by a bitmask: 1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left,
     * which is the order setCornerRadii expects. Each chosen corner gets radius baseUnit / 6; for
     * example, corners = 5 rounds only the top-left and bottom-right.
     */
    static GradientDrawable roundedCorners(int color, int corners) {
        float d = FotoManager.baseUnit / 6;
        float r1 = 0, r2 = 0, r3 = 0, r4 = 0;

        if ((corners & 1) > 0) r1 = d;
        if ((corners & 2) > 0) r2 = d;
        if ((corners & 4) > 0) r3 = d;
        if ((corners & 8) > 0) r4 = d;

        // Each corner takes an x and a y radius, so the array holds eight values.
        float[] radii = new float[]{r1, r1, r2, r2, r3, r3, r4, r4};
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadii(radii);
        gd.setColor(color);
        return gd;
    }

    /**
     * Sizes are truncated to whole pixels. The panel is returned so callers can add children, set
     * an id or change its alpha.
     */
    static ViewGroup addColorPanel(ViewGroup layout, float x, float y, float width, float height, int color) {
        ViewGroup panel = new RelativeLayout(layout.getContext());
        panel.setBackgroundColor(color);
        panel.setX(x);
        panel.setY(y);
        layout.addView(panel, (int) width, (int) height);
        return panel;
    }

    /**
     * Creates a FlatButton when flat is true and a plain Button otherwise. The id is what a shared
     * touch listener uses to tell buttons apart.
     */
    @SuppressLint("ClickableViewAccessibility")
    static Button addButton(ViewGroup layout, int id, float x, float y, float width, float height, int color,
                            View.OnTouchListener listener, boolean flat) {
        Button button;
        if (flat) {
            button = new FlatButton(layout.getContext());
        } else {
            button = new Button(layout.getContext());
        }
        button.setId(id);
        button.setX(x);
        button.setY(y);
        button.setBackgroundColor(color);
        layout.addView(button, (int) width, (int) height);
        if (listener != null) button.setOnTouchListener(listener);
        return button;
    }

    static ImageView addShadow(ViewGroup layout, float x, float y, float width, float height) {
        return addShadowIfAbsent(layout, x, y, width, height, false);
    }

    /**
     * Unless forceNew is set, returns the first shadow view already in the layout instead of
     * adding another. With forceNew, a further view with the same id is added; removeShadow clears
     * all of them.
     */
    static ImageView addShadowIfAbsent(ViewGroup layout, float x, float y, float width, float height, boolean forceNew) {
        if (shadowBitmap == null)
            shadowBitmap = BitmapFactory.decodeResource(Main.activity.getResources(), R.drawable.shadow);
        // 299793591 is the view id used for the shadow image
        ImageView view = forceNew ? null : layout.findViewById(299793591);
        if (view != null) return view;
        view = addBitmapView(layout, shadowBitmap, x, y, width, height);
        view.setId(299793591);
        return view;
    }

    /**
     * Decodes the resource and centres it on (x, y) through addScaledBitmap, which scales it to
     * the given height when that is not zero.
     */
    static ImageView addImageResource(ViewGroup layout, int resId, float x, float y, float height) {
        Bitmap bitmap = BitmapFactory.decodeResource(Main.activity.getResources(), resId);
        return addScaledBitmap(layout, bitmap, x, y, height);
    }

    /**
     * Recolors the image to one color while keeping its shape. The new canvas is filled with
     * tintColor, then the source is drawn with DST_IN, which keeps the fill only where the source
     * has alpha, multiplied by that alpha.
     */
    static ImageView addTintedImageResource(ViewGroup layout, int resId, float x, float y, float height, int tintColor) {
        Bitmap fromImage = BitmapFactory.decodeResource(Main.activity.getResources(), resId);
        Bitmap bitmap = Bitmap.createBitmap(fromImage.getWidth(), fromImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawColor(tintColor);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(fromImage, 0, 0, p);
        return addScaledBitmap(layout, bitmap, x, y, height);
    }

    /**
     * Fits the bitmap inside the layout's measured size while keeping its aspect ratio, centres it
     * on (x, y), then scales the view to the requested height. For example, a 400x200 bitmap in a
     * layout 300 wide and 1000 high gets width 300 and height 300 * 200 / 400 = 150. A requested
     * height of 75 then gives a scale of 0.5.
     */
    static ImageView addScaledBitmap(ViewGroup layout, Bitmap bitmap, float x, float y, float height) {
        int w0 = bitmap.getWidth();
        int h0 = bitmap.getHeight();
        int width = Math.min(w0, measureWidth(layout));
        // Integer arithmetic, so the height is truncated.
        int height2 = width * h0 / w0;
        if (height2 > AppUtils.measureHeight(layout)) {
            height2 = AppUtils.measureHeight(layout);
            width = w0 * height2 / h0;
        }
        ImageView view = addBitmapView(layout, bitmap, x - width / 2, y - height2 / 2, width, height2);
        // The scale is applied to the view, not to its layout size. Scaling pivots on the view's
        // centre by default, so the image stays centred on (x, y).
        if (height != 0 && height != height2) {
            float ratio = height / height2;
            view.setScaleX(ratio);
            view.setScaleY(ratio);
        }
        return view;
    }

    /**
     * FIT_XY stretches the bitmap to exactly width by height. A null bitmap still adds an empty
     * view.
     */
    static ImageView addBitmapView(ViewGroup layout, Bitmap bitmap, float x, float y, float width, float height) {
        ImageView view = new BlockedImageView(layout.getContext());
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (bitmap != null) view.setImageBitmap(bitmap);
        view.setX(x);
        view.setY(y);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(view, (int) width, (int) height);
        return view;
    }

    /**
     * Returns null when the layout is null or holds no view with that id. Otherwise it replaces
     * the text and keeps the old alignment anchor through setAlignedText.
     */
    static TextView setTextById(ViewGroup layout, int id, String text, int align) {
        if (layout == null) return null;
        TextView v = layout.findViewById(id);
        if (v == null) return null;
        return setAlignedText(v, text, align);
    }

    /**
     * Each '|' in the text becomes a line break, the size is fontSize * sizeFactor in pixels, and
     * spacing is a line-height multiplier. With align 0, x is the left edge; with 1 it is the
     * centre; with 2 it is the right edge. For example, align 1 with x = 500 and a measured width
     * of 200 places the view at 300.
     */
    @SuppressLint("RtlHardcoded")
    static TextView addText(ViewGroup layout, String text, float x, float y, float width, float sizeFactor,
                            float spacing, int color, int align) {
        TextView textView = new TextView(layout.getContext());
        if (FotoManager.typeface != null) textView.setTypeface(FotoManager.typeface);
        textView.setText(text.replace("|", "\n"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FotoManager.fontSize * sizeFactor);
        textView.setTextScaleX(FotoManager.fontLineHeight);
        textView.setIncludeFontPadding(false);
        textView.setLineSpacing(0, spacing);
        if (width != 0) textView.setWidth((int) width);
        // Measuring is needed only when alignment uses the width. A fixed width set above becomes
        // the measured width.
        if (align > 0) {
            textView.measure(0, 0);
            if (align == 1) x -= textView.getMeasuredWidth() / 2;
            else if (align == 2) x -= textView.getMeasuredWidth();
            textView.setGravity(align == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
        }
        textView.setX(x);
        positionText(textView, y, sizeFactor);
        textView.setTextColor(color);
        layout.addView(textView);
        return textView;
    }

    /**
     * addText with no fixed width and a line spacing of 1.2.
     */
    static TextView addSimpleText(ViewGroup layout, String text, float x, float y, float sizeFactor, int color, int align) {
        return addText(layout, text, x, y, 0, sizeFactor, 1.2f, color, align);
    }

    /**
     * Keeps the text anchored when its width changes: it measures the old width, sets the new
     * text, measures again and shifts x by the difference. With align 1 the shift is half the
     * difference, so the centre stays; with align 2 the right edge stays. For example, centred
     * text 200 wide at x 300 that is replaced by text 100 wide moves to x 350.
     */
    static TextView setAlignedText(TextView textView, String text, int align) {
        textView.measure(0, 0);
        int oldWidth = textView.getMeasuredWidth();
        textView.setText(text);
        textView.measure(0, 0);
        if (align > 0) {
            float x = textView.getX();
            if (align == 1) x += (oldWidth - textView.getMeasuredWidth()) / 2;
            else if (align == 2) x += oldWidth - textView.getMeasuredWidth();
            textView.setX(x);
        }
        return textView;
    }

    /**
     * Looks up the id again after each removal, because several views can share an id.
     */
    static void removeAllViewsWithId(ViewGroup layout, int id) {
        View view;
        while ((view = layout.findViewById(id)) != null) {
            layout.removeView(view);
        }
    }

    static void removeShadow(ViewGroup layout) {
        removeAllViewsWithId(layout, 299793591);
    }

    /**
     * The offset grows with sizeFactor, so larger text shifts proportionally.
     */
    static void positionText(TextView textView, float y, float sizeFactor) {
        textView.setY(y + sizeFactor * FotoManager.fontShiftX);
    }

    /**
     * A path containing '/' is used as given; a bare name resolves in the app's private files
     * directory. Returns null when the file is missing or cannot be read, which callers see the
     * same way as a stored null.
     */
    static Object readObjectFile(Context context, String path) {
        File f;
        if (path.contains("/")) f = new File(path);
        else f = context.getFileStreamPath(path);
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            if (f.exists()) {
                fis = new FileInputStream(f);
                ois = new ObjectInputStream(fis);
                return ois.readObject();
            }
        } catch (Exception ignored) {
        } finally {
            try {
                ois.close();
            } catch (Exception ignored) {
            }
            try {
                fis.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    static Calendar currentCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Each preference setter opens its own editor on the "fofo" file and calls apply, which
     * updates memory at once and writes to disk in the background.
     */
    static void removePref(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    static void setFloatPref(String key, float v) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat(key, v);
        editor.apply();
    }

    static void setIntPref(String key, int v) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, v);
        editor.apply();
    }

    static void setLongPref(String key, long v) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, v);
        editor.apply();
    }

    static void setStringPref(String key, String v) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, v);
        editor.apply();
    }

    /**
     * Deletes children depth-first before their directory, because a directory must be empty to be
     * deleted. It returns false at the first failure and leaves the rest in place; a null file
     * also gives false.
     */
    static boolean deleteRecursively(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                for (String child : file.list()) {
                    if (!deleteRecursively(new File(file, child))) return false;
                }
            }
            return file.delete();
        }
        return false;
    }

    /**
     * Writes to a sibling file with a ".tmp" suffix and renames it over the target only after
     * serialization succeeds, so a failed write leaves the old file untouched. Path handling
     * matches readObjectFile.
     */
    static boolean writeObjectFile(Object v, String path) {
        File f;
        if (path.contains("/")) f = new File(path);
        else f = Main.activity.getFileStreamPath(path);
        File ft;
        if (path.contains("/")) ft = new File(path + ".tmp");
        else ft = Main.activity.getFileStreamPath(path + ".tmp");

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        boolean result = false;
        try {
            if (ft.exists() || ft.createNewFile()) {
                fos = new FileOutputStream(ft);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(v);
                result = true;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                oos.close();
            } catch (Exception ignored) {
            }
            try {
                fos.close();
            } catch (Exception ignored) {
            }
        }
        if (result) ft.renameTo(f);
        return result;
    }

    /**
     * Reports whether the stored value changed, using equals, with null handled on both sides.
     * Putting 5 over 5 gives false, putting null under an absent key gives false, and putting null
     * over 5 gives true.
     */
    static boolean putAndCheckChanged(Map<String, Object> map, String key, Object v) {
        Object old = map.put(key, v);
        return v == null ? old != null : !v.equals(old);
    }

    /**
     * Each non-empty line becomes one row of strings split on tabs. Rows can differ in length,
     * because String.split drops trailing empty fields. A read error stops reading and returns the
     * rows gathered so far.
     */
    static Object[][] readTsvResource(int resId) {
        Context ctx = getAppContext();
        List<Object[]> rows = new ArrayList<>();
        InputStream stream = ctx.getResources().openRawResource(resId);
        String line;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    String[] parts = line.split("\t");    // tab!
                    rows.add(parts);
                }
            }
        } catch (Exception ignored) {
        }
        Object[][] array2d = new Object[rows.size()][];
        int i = 0;
        for (Object[] ar : rows) {
            array2d[i++] = ar;
        }
        return array2d;
    }

    /**
     * Measures when the view has no measured width yet, then returns the measured height.
     */
    static int measureHeight(View view) {
        if (view.getMeasuredWidth() == 0) view.measure(0, 0);
        return view.getMeasuredHeight();
    }

    /**
     * A missing key reads as 0; the long and float getters do the same, and getStringPref returns
     * null.
     */
    static int getIntPref(String key) {
        return getPrefs().getInt(key, 0);
    }

    static Context getAppContext() {
        return Main.activity;
    }

    /**
     * Parses as a float, so decimal text is accepted and truncated toward zero: "3.9" gives 3 and
     * "-2.5" gives -2. A value that is null, not a String or not a number gives null.
     */
    static Integer parseInteger(Object v) {
        try {
            float f = Float.parseFloat((String) v);
            return (int) f;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Each non-null subdirectory is appended with the platform separator. No directory is created
     * here.
     */
    static String getFilesPath(String subdir1, String subdir2) {
        String result = Main.activity.getFilesDir().getAbsolutePath();
        if (subdir1 != null) result += File.separator + subdir1;
        if (subdir2 != null) result += File.separator + subdir2;
        return result;
    }

    /**
     * Walks the tree depth-first, logging each path with its length before visiting a directory's
     * children.
     */
    static void logTree(File f) {
        if (f != null) {
            AppUtils.log(f + " " + f.length());
            if (f.isDirectory()) {
                for (String child : f.list()) {
                    logTree(new File(f, child));
                }
            }
        }
    }

    /**
     * Left position, including any translation, truncated to whole pixels, plus the measured
     * width.
     */
    static int getRightEdge(View view) {
        if (view.getMeasuredWidth() == 0) view.measure(0, 0);
        return (int) view.getX() + view.getMeasuredWidth();
    }

    /**
     * Null while Main.activity is null.
     */
    static SharedPreferences getPrefs() {
        Context ctx = getAppContext();
        return ctx != null ? ctx.getSharedPreferences("fofo", Context.MODE_PRIVATE) : null;
    }

    /**
     * Gives null for a null value, a non-String value or text that is not a number.
     */
    static Float parseFloat(Object v) {
        try {
            return Float.parseFloat((String) v);
        } catch (Exception ignored) {
        }
        return null;
    }

    static String getStringPref(String key) {
        return getPrefs().getString(key, null);
    }

    /**
     * Names the file with the prefix followed by the digits after "0." of a random double; for
     * example, 0.4271 gives prefix + "4271". It creates the subdirectory when it is missing and
     * tries up to 100 names. It returns the bare name, not the full path, or null when every
     * attempt fails.
     */
    static String createRandomFile(String subdir, String prefix) {
        String basePath = getFilesPath(null, null);
        if (subdir != null && !subdir.isEmpty()) {
            basePath += File.separator + subdir;
            File foldTmp = new File(basePath);
            if (!foldTmp.exists()) foldTmp.mkdirs();
        }
        basePath += File.separator;
        for (int i = 0; i < 100; i++) {
            String name;
            try {
                name = prefix + Double.valueOf(Math.random()).toString().substring(2);
                File file = new File(basePath + name);
                if (file.createNewFile()) return name;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Top position, including any translation, truncated to whole pixels, plus the measured
     * height.
     */
    static int getBottomEdge(View view) {
        if (view.getMeasuredWidth() == 0) view.measure(0, 0);
        return (int) view.getY() + view.getMeasuredHeight();
    }

    static long getLongPref(String key) {
        return getPrefs().getLong(key, 0);
    }

    static void playClickSound() {
        Main.activity.contentView.playSoundEffect(SoundEffectConstants.CLICK);
    }

    static float getFloatPref(String key) {
        return getPrefs().getFloat(key, 0);
    }

    /**
     * Gives an empty string when the package lookup fails; getVersionCode gives 0 in that case.
     */
    static String getVersionName() {
        try {
            Context ctx = getAppContext();
            String name = ctx.getPackageName();
            return ctx.getPackageManager().getPackageInfo(name, 0).versionName;
        } catch (Exception ignored) {
        }
        return "";
    }

    static int getVersionCode() {
        try {
            Context ctx = getAppContext();
            String name = ctx.getPackageName();
            return ctx.getPackageManager().getPackageInfo(name, 0).versionCode;
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Null while no activity is set.
     */
    static Object readObjectFromApp(String name) {
        Context ctx = getAppContext();
        return ctx != null ? readObjectFile(ctx, name) : null;
    }

    static Map<String, Object> newMap() {
        return new HashMap<>();
    }

    static void ensureDir(String path) {
        File f = new File(path);
        if (!f.exists()) f.mkdirs();
    }

    static void logStartupDirs() {
        AppUtils.log("start");
        logTree(new File(getFilesPath(null, null)));
    }

    static boolean deleteFilePath(String path) {
        return path != null ? deleteRecursively(new File(path)) : false;
    }

    // Logging is a no-op.
    static void log(Object message) {
    }

    /**
     * Mixes each character into the accumulator by XOR and then multiplication, running over the
     * whole string ten times. The work is done on a long with no masking, so overflow wraps at 64
     * bits. An empty string gives back the starting constant.
     */
    static long hashString(String name) {
        long h = 0x811c9dc5L;
        for (int i = 0; i < 10; i++) {
            for (int j = 0, n = name.length(); j < n; j++) {
                int v = name.charAt(j);
                h = (h ^ v) * 0x01000193;
            }
        }
        return h;
    }

    /**
     * Reads the whole response into memory in 4096-byte chunks. Any failure while connecting or
     * reading ends the loop and returns what was read so far, possibly an empty array.
     */
    static byte[] downloadBytes(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = new URL(url).openConnection().getInputStream();
            try (in) {
                byte[] buffer = new byte[4096];
                int nBytes;
                while ((nBytes = in.read(buffer)) > 0) {
                    out.write(buffer, 0, nBytes);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
        return out.toByteArray();
    }

    /**
     * Adds no behaviour to Button; addButton creates it when flat is true.
     */
    static class FlatButton extends Button {
        public FlatButton(Context context) {
            super(context);
        }
    }
}
