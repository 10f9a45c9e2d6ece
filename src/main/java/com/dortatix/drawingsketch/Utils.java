/*
 * Static helpers for the drawing app: number parsing with fallbacks, unit conversion by screen
 * density, rasterising drawables, color inversion, preference reads, segment and rectangle hit
 * tests, number formatting, file copying and a small builder for list dialogs. Mutable static
 * fields (density, dpi, the stroke clipboard) hold process-wide state that any caller can read or
 * write. Most methods stand alone. segmentCrossesRect relies on getLineIntersection, printFloat
 * relies on getPrecision, and readDebugInfoLevel relies on strToInt.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.dortatix.drawingsketch.data.Stroke;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class Utils {
    /**
     * A fixed English locale makes formatted numbers use '.' as the decimal separator whatever the
     * device locale is. colorToHtml, printFloat and Layer.toString all format with it.
     */
    public static final Locale LCLFMT = Locale.ENGLISH;
    /**
     * readDebugInfoLevel falls back to DEBUG_LEVEL_1_NOTHING when the stored preference is missing
     * or is not a number.
     */
    public static final int DEBUG_LEVEL_1_NOTHING = 1,
                                     DEBUG_LEVEL_3_MENUS = 3,
                                     DEBUG_LEVEL_5_TEXTS = 5;

    public static final int FILETYPE_EMPTY = 5, FILETYPE_SVG = 8;
    public static final String SUFFIX_INDEX = ".index";
    public static final String SUFFIX_TOPIC = ".topic";
    public static final String SUFFIX_SVG = ".svg";
    public static final String LOG_TAG = "MyApp";
    /**
     * ScreenLayout divides and multiplies positions and thumbnail rectangles by this scale factor
     * to convert between screen pixels and stored values. It must therefore be set before those
     * conversions run.
     */
    public static float density;
    public static int dpi;
    public static final String PACKAGE_TESTSINGLEPATHRENDER = "com.dortatix.testsinglepathrender";
    public static final String STROKES_MIME_TYPE = "application/vectordrawingsketch-stream";
    public static final int COLOR_BLACK = 0xFF000000;
    public static final int COLOR_WHITE = 0xFFFFFFFF;
    /**
     * The copied strokes and the rectangle of the copied selection live in static fields, so they
     * outlive any single screen. The rectangle starts as null.
     */
    public static List<Stroke> clipboardStrokes = new ArrayList<>();
    public static RectF clipboardSelectionRect = null;
    /**
     * Shared plain Gson instance with no exclusion rules. ScreenLayout.load reads layouts with it.
     */
    public static final Gson gson = new Gson();

    public static PointF copyPointF(PointF pt) {
        PointF p = new PointF();
        p.x = pt.x;
        p.y = pt.y;
        return p;
    }

    /**
     * Any exception is swallowed, so null, empty, non-numeric or out-of-int-range text all yield
     * 0. For example, "12x" gives 0.
     */
    public static int strToInt(String vl) {
        int retVal = 0;

        try {
            retVal = Integer.valueOf(vl);
        } catch (Exception e) {
        }

        return retVal;
    }

    /**
     * A null string also makes parseInt throw NumberFormatException, so null returns defaultValue
     * and is logged like bad text.
     */
    public static int strToInt(String vl, int defaultValue) {
        try {
            return Integer.parseInt(vl);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Every exception is caught, so null (which parseFloat rejects with NullPointerException) and
     * malformed text both return defaultValue.
     */
    public static float StrToFloat(String vl, float defaultValue) {
        try {
            return Float.parseFloat(vl);
        } catch (Exception e) {
        }

        return defaultValue;
    }

    public static float convertPtToPixel(Context context, float points) {
        // A point is 1/72 inch, so multiplying by dots per inch and dividing by 72 gives pixels.
        // For example, 12 pt at densityDpi 320 gives 12·320/72 ≈ 53.3 px.
        return points * context.getResources().getDisplayMetrics().densityDpi / 72f;
    }

    public static double convertMmToPixel(Context context, double mm) {
        // There are 25.4 mm per inch, so 10 mm at densityDpi 320 gives 10·320/25.4 ≈ 126 px.
        return mm * context.getResources().getDisplayMetrics().densityDpi / 25.4;
    }

    /**
     * Bitmap drawables hand back their own bitmap, and vector drawables are rendered at intrinsic
     * size into a new ARGB_8888 bitmap. Any other type throws IllegalArgumentException, and so
     * does a null drawable, because instanceof is false for null.
     */
    public static Bitmap Drawable2Bitmap(int resourceId, Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A drawable paints only inside its bounds, so setting them to the whole canvas makes
            // the vector fill the new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return bitmap;
    }

    public static boolean colorsShouldBeInverted(SharedPreferences sharedPref) {
        return sharedPref.getBoolean("InvertColorsDarkTheme", false);
    }
    public static int getColor(int normalmodeColor, boolean invertColors) {
        if (invertColors) {
            // XOR with 0x00FFFFFF flips the RGB channels and keeps alpha: black 0xFF000000 becomes
            // white 0xFFFFFFFF. Applying it twice restores the original color.
            return normalmodeColor ^ 0x00FFFFFF;
        } else
            return normalmodeColor;
    }

    public static boolean isThemeDark(SharedPreferences sharedPref) {
        // The theme is stored as a string. Any value other than "0", including unknown ones,
        // counts as dark, and a missing key defaults to "0".
        return !sharedPref.getString("AppTheme", "0").equals("0");
    }

    public static int readDebugInfoLevel(SharedPreferences sharedPref) {
        // The debug level is stored as a string preference, so it is parsed here. A missing or
        // unparsable value falls back to level 1.
        return strToInt(sharedPref.getString("DebugInfo2", String.valueOf(DEBUG_LEVEL_1_NOTHING)), DEBUG_LEVEL_1_NOTHING);
    }

    public static String getReverseDate() {
        // Year-first, zero-padded fields make these stamps sort chronologically as plain text.
        // Locale.ROOT keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
    }

    public static void galleryAddPic(Context context, String filename) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filename))));
    }

    /**
     * Gets the intersection of two line segments.
     * p - if not null, overwritten with the intersection point
     * returns true if intersection point was found
     */
    public static boolean getLineIntersection(float p0_x, float p0_y, float p1_x, float p1_y,
                                              float p2_x, float p2_y, float p3_x, float p3_y, PointF p) {
        // The first segment is p0 + t·s1 and the second is p2 + s·s2. A point lies on both
        // segments when t and s are each within [0,1].
        float s1_x, s1_y, s2_x, s2_y;
        s1_x = p1_x - p0_x;     s1_y = p1_y - p0_y;
        s2_x = p3_x - p2_x;     s2_y = p3_y - p2_y;

        // denom is the 2D cross product s1×s2, and zero means the lines are parallel. cross is
        // (p2−p0)×s1, and it is zero when p2 lies on the first segment's line.
        float denom = s1_x * s2_y - s1_y * s2_x;
        float d_x = p2_x - p0_x, d_y = p2_y - p0_y;
        float cross = d_x * s1_y - d_y * s1_x;

        if (denom == 0) {
            // Parallel: an intersection is only possible if they are collinear
            if (cross == 0) {
                // t0 and t1 are the projections of p2 and p3 onto the first segment, scaled so
                // that 0 and 1 are its endpoints. A zero-length first segment makes len 0 and t0
                // NaN, so the overlap test fails and false is returned.
                float len = s1_x * s1_x + s1_y * s1_y;
                float t0 = (d_x * s1_x + d_y * s1_y) / len;
                float t1 = (s2_x * s1_x + s2_y * s1_y) / len + t0;
                // Check that the ranges [t0, t1] and [0,1] have an overlap
                if (Math.min(t0, t1) <= 1 && 0 <= Math.max(t0, t1)) {
                    if (p != null) {
                        // The reported point is where p2 projects, at parameter t0 along the first
                        // segment.
                        p.x = p0_x + s1_x * t0;
                        p.y = p0_y + t0 * s1_y;
                    }
                    return true;
                }
            }
            return false;
        }

        // Here s is the parameter on the second segment and t on the first. Example: (0,0)-(2,2)
        // against (0,2)-(2,0) gives s1=(2,2), s2=(2,−2), denom=−8, d=(0,2) and cross=−4, so s=0.5,
        // t=0.5 and p=(1,1).
        float s = cross / denom;
        float t = (d_x * s2_y - d_y * s2_x) / denom;

        // The bounds are inclusive, so segments that only touch at an endpoint still count as
        // intersecting.
        if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
            // Collision detected
            if (p != null) {
                p.x = p0_x + s1_x * t;
                p.y = p0_y + t * s1_y;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the cheapest tests first. If both endpoints lie beyond the same side of r, the segment
     * cannot reach it; this assumes left ≤ right and top ≤ bottom.
     */
    static boolean segmentCrossesRect(RectF r, float p1x, float p1y, float p2x, float p2y) {
        if ((p1x < r.left && p2x < r.left) ||
                (r.right < p1x && r.right < p2x) ||
                (p1y < r.top && p2y < r.top) ||
                (r.bottom < p1y && r.bottom < p2y))
            return false;

        // An endpoint inside r or on its border already means the segment touches r.
        if ((r.left <= p1x && p1x <= r.right && r.top <= p1y && p1y <= r.bottom) ||
                (r.left <= p2x && p2x <= r.right && r.top <= p2y && p2y <= r.bottom))
            return true;

        // Both endpoints are outside, so the segment reaches r only by crossing one of its four
        // edges. p is null because only the yes/no answer is needed.
        if (getLineIntersection(p1x, p1y, p2x, p2y, r.left, r.top, r.right, r.top, null) ||
                getLineIntersection(p1x, p1y, p2x, p2y, r.left, r.top, r.left, r.bottom, null) ||
                getLineIntersection(p1x, p1y, p2x, p2y, r.left, r.bottom, r.right, r.bottom, null) ||
                getLineIntersection(p1x, p1y, p2x, p2y, r.right, r.top, r.right, r.bottom, null))
            return true;

        return false;
    }

    public static String generateNewDrawingName() {
        // Uses the same pattern as getReverseDate, with '-' and '_' in place of ':' and spaces.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
    }

    /**
     * mkdirs also creates any missing ancestors of the parent directory.
     */
    public static void createParentDir(String filename) {
        File file = new File(filename);
        File parent = file.getParentFile();
        if (!parent.exists())
            parent.mkdirs();
    }

    public interface ButtonCallbackListener {
        void positive();
        void negative();
    }

    public static String colorToHtml(int color) {
        // Masks off alpha and prints six uppercase hex digits, so 0xFF336699 becomes "#336699".
        return String.format(LCLFMT, "#%06X", (0xFFFFFF & color));
    }

    public static String printFloat(double number, int max) {
        // The number of decimal places depends on the magnitude of the number
        int prec = getPrecision(number);
        // 0 and 1 print with no decimals. Otherwise the decimal count is max − prec when prec ≤
        // max, else none. printFloat(123.4, 5) has prec 3 and gives "123.40"; printFloat(0.0123,
        // 3) has prec −1 and gives "0.0123"; printFloat(123456, 5) gives "%.0f".
        String lastDigits = "%." + (number == 0 || number == 1 ? "0" : (prec <= max ? max - prec : "0")) + "f";
        return String.format(LCLFMT, lastDigits, number);
    }

    /**
     * Above 1, it counts powers of ten until one is ≥ the number, so 123.4 gives 3 and 10 gives 1.
     * On (0,1] it counts tenths down to the first power not above the number, plus one: 0.123
     * gives 0, 0.0123 gives −1 and exactly 1 gives 1. Zero and negatives give 0.
     */
    static int getPrecision(double number) {
        int prec = 0;
        double num = 1;
        if (number > 1) {
            while (number - num > 0) {
                // number = 123.4
                num *= 10;
                prec++;
            }
        } else if (number > 0) {
            while (number - num < 0) {
                // number = 0.123
                num /= 10;
                prec--;
            }
            prec++;
        }
        return prec;
    }

    /**
     * Collects titled actions in insertion order and shows them as a list in an AlertDialog, where
     * tapping a row runs its Action. The add and setTitle calls return the same builder so they
     * can be chained.
     */
    public static class MenuBuilder {
        private Context context;
        private List<MItem> items;
        private String title;
        public MenuBuilder(Context newContext) {
            context = newContext;
            items = new ArrayList<>();
        }
        public MenuBuilder add(String newTitle, Action newAction) {
            items.add(new MItem(newTitle, newAction));
            return this;
        }
        /**
         * A false condition adds nothing, so later entries move up one row in the dialog.
         */
        public MenuBuilder add(boolean condition, String newTitle, Action newAction) {
            if (condition)
                return add(newTitle, newAction);
            else
                return this;
        }
        public MenuBuilder setTitle(String newTitle) {
            title = newTitle;
            return this;
        }
        public void show() {
            // The keys are the item indexes 0..n−1 in insertion order, which the LinkedHashMap
            // keeps.
            LinkedHashMap<Integer, String> mapItems = new LinkedHashMap<>();
            for (int i = 0; i < items.size(); i++)
                mapItems.put(i, items.get(i).title);
            new AlertDialog.Builder(context).setTitle(title).setItems(mapItems.values().toArray(new String[0]), (dialog, index) -> {
                // The dialog passes the tapped row position. The key at that position in the
                // ordered key set is the matching index in items.
                int key = (int) (mapItems.keySet().toArray())[index];
                items.get(key).action.action();
            }).create().show();
        }

        public interface Action {
            void action();
        }

        private class MItem {
            private final String title;
            private final Action action;
            public MItem(String newTitle, Action newAction) {
                title = newTitle;
                action = newAction;
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not present. That
     * exception is the only outcome reported as false.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static File getOutputDir() {
        // Returns the public Downloads directory on shared external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Copies in 1 KB chunks until read returns −1 at end of stream, and FileOutputStream creates
     * or truncates dest. Both streams are closed in the finally block, input first.
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) is.close();
            if (os != null) os.close();
        }
    }

    /**
     * Gives readable names for the listed MotionEvent actions; any other code, such as a
     * pointer-down value, gives "unknown".
     */
    public static String eventActionToString(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "down";
            case MotionEvent.ACTION_MOVE:
                return "move";
            case MotionEvent.ACTION_UP:
                return "up";
            case MotionEvent.ACTION_CANCEL:
                return "cancel";
            case MotionEvent.ACTION_HOVER_MOVE:
                return "hover move";
            case MotionEvent.ACTION_HOVER_ENTER:
                return "hover enter";
            case MotionEvent.ACTION_HOVER_EXIT:
                return "hover exit";
            default:
                return "unknown";
        }
    }

    public static final String PACKAGE_DRAWMINDMAP = "com.dortatix.drawmindmaps",
            PACKAGE_VECTORD = "com.dortatix.vectordrawing",
            PACKAGE_MINDMAPACTIVIIY = ".ui.MindMapActivity",
            PACKAGE_MAINACTIVITY = ".MainActivity";
}
