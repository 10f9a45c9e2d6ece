/*
 * Static helpers shared across the drawing app: lenient number parsing, a builder for simple list
 * menus, byte-size text, choosing and creating the storage folder from the SavePlace preference, a
 * storage-permission prompt, and theme selection from preferences. It also issues unique view ids,
 * copies files, reads and writes text files, loads scaled thumbnails and names touch actions. The
 * static dpi, density and mediaStorageDir fields are process-wide state that other code fills in
 * and that is read wherever no Context is at hand. Theme choice runs from setTheme through
 * getThemaSettings to the two preference readers, and getRootFolder calls checkFilePermission
 * before using external storage.
 */
package com.dortatix.vectordrawing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dortatix.drawingsketch.data.VectorData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class Utils {
    public static final int DEBUG_LEVEL_1_NOTHING = 1; // important exceptions only
    public static final int DEBUG_LEVEL_3_MENUS = 3; // important exceptions + menus
    public static final int DEBUG_LEVEL_5_TEXTS = 5; // important exceptions + menus + text layout

    public static final String LOG_TAG = "MyApp";
    public static final int COLOR_BLACK = Color.BLACK;
    public static final int COLOR_WHITE = Color.WHITE;
    public static final String PACKAGE_MAINACTIVITY = ".MainActivity";
    public static final int REQUEST_SETTINGS = 3;
    public static final String SUFFIX_VECTOR = ".vector";
    public static final String STROKES_MIME_TYPE = "application/vectordrawingsketch-stream";
    public static final String PACKAGE_VECTORD = "com.dortatix.vectordrawing";
    public static final String PACKAGE_TESTSINGLEPATHRENDER = "com.dortatix.testsinglepathrender";
    public static final int REQUEST_DRAWING_LIST = 1;
    public static final String RESULT_CREATE_NEW_MAP = "RESULT_CREATE_NEW_MAP";
    public static final String PACKAGE_DRAWMINDMAP = "com.dortatix.drawmindmaps";
    public static final String PACKAGE_MINDMAPACTIVIIY = ".ui.MindMapActivity";
    public static final String DRAWING2OPEN = "DRAWING2OPEN";
    public static final Locale LCLFMT = Locale.ENGLISH;
    public static final int REQUEST_CODE_STORAGE_PERMISSIONS = 151;

    /**
     * Filled from the display metrics in VectorDApp.onCreate, so both hold 0 until the application
     * object has been created.
     */
    public static int dpi;
    public static float density;
    /**
     * The sketches folder, set by CalendarActivity.onCreate before the calendar cells read it.
     */
    public static String mediaStorageDir;

    /**
     * Malformed text returns defaultVal silently; a null str makes parseFloat throw
     * NullPointerException instead of falling back.
     */
    public static float StrToFloat(String str, float defaultVal) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Unlike StrToFloat this logs the failure; null also falls back, since parseInt reports it as
     * a NumberFormatException.
     */
    public static int strToInt(String str, int defaultVal) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage());
            return defaultVal;
        }
    }

    /**
     * Items keep their insertion order, and a click runs the chosen row's action; entries skipped
     * by a false condition never enter the list, so row positions count only added items.
     */
    public static class MenuBuilder {
        private String title;
        private Context context;
        private List<MItem> items;

        public interface Action {
            void action();
        }

        private class MItem {
            private final String title;
            private final Action action;

            public MItem(String title, Action action) {
                this.title = title;
                this.action = action;
            }
        }

        public MenuBuilder(Context context) {
            this.context = context;
            items = new ArrayList<>();
        }

        public MenuBuilder add(int titleId, Action action) {
            return add(context.getString(titleId), action);
        }

        public MenuBuilder add(String title, Action action) {
            items.add(new MItem(title, action));
            return this;
        }

        /**
         * The string resource is looked up before the condition is tested, so titleId must be
         * valid even when the item is left out.
         */
        public MenuBuilder add(boolean condition, int titleId, Action action) {
            return add(condition, context.getString(titleId), action);
        }

        public MenuBuilder add(boolean condition, String title, Action action) {
            if (condition)
                return add(title, action);
            else return this;
        }

        public MenuBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public void show() {

            // Keys are the list indexes 0 to n-1 in insertion order, which lets a clicked row
            // position map back to its item.
            LinkedHashMap<Integer, String> menuItems = new LinkedHashMap<>();
            for (int i = 0; i < items.size(); i++) {
                menuItems.put(i, items.get(i).title);
            }

            AlertDialog.Builder menu = new AlertDialog.Builder(context);
            menu.setTitle(title);
            menu.setItems(menuItems.values().toArray(new String[0]),
                    (dialog, which) -> {
                        // which is the row's position in the shown array; the key array has the
                        // same order, so this yields the item's index in items.
                        int key = menuItems.keySet().toArray(new Integer[0])[which];
                        MItem mitem = items.get(key);
                        mitem.action.action();
                    });
            menu.create().show();
        }
    }

    /**
     * Each unit is 1024 times the last and shows one decimal: 1536 gives "1.5 KB". Zero reads
     * "none", negatives land in the bytes branch, and 2^50 or more prints the raw count.
     */
    static String bytesToStr(final long bytes) {
        if (bytes == 0) {
            return "none";
        }
        if (bytes < 1024) { // 2^10
            return String.format(Locale.ROOT, "%d Bytes", bytes);
        }
        if (bytes < 1048576) { // 2^20
            return String.format(Locale.ROOT, "%.1f KB", (float) bytes / 1024);
        }
        if (bytes < 1073741824) { // 2^30
            return String.format(Locale.ROOT, "%.1f MB", (float) bytes / 1048576);
        }
        if (bytes < 1099511627776L) { // 2^40
            return String.format(Locale.ROOT, "%.1f GB", (float) bytes / 1073741824);
        }
        if (bytes < 1125899906842624L) { // 2^50
            return String.format(Locale.ROOT, "%.1f TB", (float) bytes / 1099511627776L);
        }
        return String.format(Locale.ROOT, "indefinite bytes [%d]", bytes);
    }

    public static String getDefaultRootFolder(Activity activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing SavePlace setting means "0", the app's internal files folder.
        return getRootFolder(activity, sharedPref.getString("SavePlace", "0"));
    }

    public static String getRootFolder(Activity activity, String savePlace) {
        String folder;
        if (savePlace.equals("1")) { // external
            // The check only shows the request dialog when needed; its result is ignored, so the
            // external path is returned even while the request is pending.
            Utils.checkFilePermission(0, Manifest.permission.WRITE_EXTERNAL_STORAGE, activity, null);
            folder = Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName() + "/files";
        }
        else { // app
            folder = activity.getFilesDir().getAbsolutePath();
        }

        File folderFile = new File(folder);
        // An existing folder is used as is; otherwise it is created with any missing parents, and
        // "" is returned if that fails.
        if (folderFile.exists() || folderFile.mkdirs()) {
            return folderFile.getAbsolutePath();
        }
        return "";
    }

    public static int readDebugInfoLevel(SharedPreferences sharedPref) {
        // A missing or non-numeric DebugInfo2 value yields level 1.
        return strToInt(sharedPref.getString("DebugInfo2", "1"), DEBUG_LEVEL_1_NOTHING);
    }

    public static void openMarketLink(Context context) {
        String link = "market://details?id=" + context.getPackageName();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    public static File getOutputDir() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
    }

    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();

        // Looks up a framework bool by name; id 0 means the resource is absent, which counts as no
        // navigation bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool",
                "android");
        return id > 0 && resources.getBoolean(id);
    }

    public static boolean datesEqual(Date dt1, Date dt2) {
        // Two nulls count as equal; a single null never equals a date.
        if (dt1 != null && dt2 != null) {
            return dt1.equals(dt2);
        } else return dt1 == null && dt2 == null;
    }

    public static boolean stringsEqual(String s1, String s2) {
        // Null-safe: two nulls are equal, and a null never equals a string.
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equals(s2);
    }

    /**
     * Returns at once. If permission is missing it returns false after showing an explanation
     * whose OK button asks the system, with the answer delivered to the activity under
     * requestCode; action is not run then. If permission is held it runs action and returns true.
     */
    public static boolean checkFilePermission(final int requestCode, final String permission, Activity activity, PerformAction action) {
        // Check if permission was granted
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // Show explanation to the user
            new AlertDialog.Builder(activity)
                    .setTitle("Permission request")
                    .setMessage("Data is being accessed on the external storage. Please confirm permission request.")
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> ActivityCompat.requestPermissions(activity,
                            new String[]{permission},
                            requestCode))
                    .create()
                    .show();

            return false;
        } else {
            if (action != null)
                action.action();
        }
        return true;
    }

    public static void setTheme(Activity activity, boolean checkInvertColorsDarkTheme) { // must be called before setContentView
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        activity.setTheme(getThemaSettings(sharedPref, checkInvertColorsDarkTheme));
    }

    public static int getThemaSettings(SharedPreferences sharedPref, boolean checkInvertColorsDarkTheme) {
        // Dark needs a dark AppTheme plus either the caller's flag or the invert preference:
        // AppTheme "1" with the preference off and the flag false still gives AppTheme.
        if ((checkInvertColorsDarkTheme || Utils.colorsShouldBeInverted(sharedPref))
                && Utils.isThemeDark(sharedPref)) {
            return R.style.AppThemeDark;
        }
        return R.style.AppTheme;
    }

    public static boolean colorsShouldBeInverted(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("InvertColorsDarkTheme", false);
    }

    public static boolean isThemeDark(SharedPreferences sharedPreferences) {
        String val = sharedPreferences.getString("AppTheme", "0");
        return !val.equals("0");
    }

    static int getColor(int color, boolean invert) {
        // XOR flips RGB and keeps alpha, e.g. opaque black 0xFF000000 becomes opaque white
        // 0xFFFFFFFF.
        if (invert)
            return color ^ 0x00FFFFFF;
        return color;
    }

    /**
     * Holds the next id to hand out; it starts at 1 and wraps back to 1, so 0 is never returned.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        // Retries when another thread moved the counter between get and compareAndSet, so each
        // caller gets a distinct value until the range wraps.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            // Copies in 1 KB chunks until read returns -1 at end of file; dest is truncated first,
            // and any IOException reaches the caller.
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

    public static void saveStrToFile(String filName, String str) {
        // FileWriter replaces any existing content using the platform default charset; failures
        // are only logged.
        try (FileWriter mFileWriter = new FileWriter(filName)) {
            mFileWriter.write(str);
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveStrToFile error: " + e.getMessage());
        }
    }

    public static String readStrFromFile(String filName) {
        // Read text from file
        File fl = new File(filName);
        // A missing file reads as empty, the same result as a read error.
        if (!fl.exists())
            return "";
        try (FileInputStream fin = new FileInputStream(fl)) {
            // Sized to the file length at open; the loop keeps reading because one read may return
            // fewer bytes than asked, and it stops on -1 at end of file.
            byte[] buffer = new byte[(int) fl.length()];

            int offset = 0;
            int numRead;
            while (offset < buffer.length
                    && (numRead = fin.read(buffer, offset, buffer.length - offset)) >= 0) {
                offset += numRead;
            }
            // Decoding with the default charset matches the charset FileWriter uses in
            // saveStrToFile.
            return new String(buffer, Charset.defaultCharset());
        } catch (IOException ex) {
            Log.e(LOG_TAG, "readStrFromFile error: " + ex.getMessage());
            return "";
        }
    }

    public interface PerformAction {
        void action();
    }

    public static void setImg(final String dataPath, ImageView imageView, int h, int w) {
        Bitmap bitmap = null;
        String filName = VectorData.getFilenameWithSuffix(dataPath, VectorData.FILETYPE_THUMBNAIL);
        if (new File(filName).exists() && w > 0 && h > 0) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels, so a sample
            // size can be chosen.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filName, bmOptions);
            int photoWidth = bmOptions.outWidth;
            int photoHeight = bmOptions.outHeight;
            int scaleFactor = 1;
            if (photoHeight > h || photoWidth > w) {
                final int halfHeight = photoHeight / 2;
                final int halfWidth = photoWidth / 2;
                // Doubles the power-of-two factor while half the image still covers the target
                // both ways: a 2000x1000 thumbnail for w 300, h 200 stops at 4 and decodes as
                // 500x250.
                while ((halfHeight / scaleFactor) >= h
                        && (halfWidth / scaleFactor) >= w) {
                    scaleFactor *= 2;
                }
            }
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filName, bmOptions);
        }
        // A missing file or a non-positive size leaves bitmap null, which clears the image but
        // still sets the white background.
        Bitmap finalBitmap = bitmap;
        // Posting applies the result on the view's UI thread, so setImg itself can run on a
        // background thread.
        imageView.post(() -> {
            imageView.setImageBitmap(finalBitmap);
            imageView.setBackgroundColor(Color.WHITE);
        });
    }

    public static int getThemeAccentColor(final Context context) {
        final TypedValue value = new TypedValue();
        // With reference resolution on, data holds the final colour value of the current theme's
        // colorAccent.
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    public static String eventActionToString(int eventAction) {

        // Only these seven actions are named; any other code, including pointer and scroll
        // actions, yields "unknown".
        switch (eventAction) {

            case MotionEvent.ACTION_DOWN:
                return "down";

            case MotionEvent.ACTION_MOVE:
                return "move";

            case MotionEvent.ACTION_UP:
                return "up";

            case MotionEvent.ACTION_CANCEL:
                return "cancel";

            case MotionEvent.ACTION_HOVER_ENTER:
                return "hover enter";

            case MotionEvent.ACTION_HOVER_EXIT:
                return "hover exit";

            case MotionEvent.ACTION_HOVER_MOVE:
                return "hover move";

            default:
                return "unknown";
        }
    }
}
