/*
 * Static helpers for the pen toolbar: reading theme and colour-inversion preferences, flipping or
 * contrasting ARGB colours, formatting numbers compactly, converting points and millimetres to
 * pixels by screen density, and a preference-gated vibration. printFloat2 tries the plain decimal
 * text and falls back to printFloat, which sizes its decimal places from the magnitude
 * getPrecision computes.
 */
package com.dortatix.pentoolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Vibrator;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public final class Utils {

    public interface ColorSelectedListener {
        void colorSelected(int color);
        void colorAdded(int color);
        void colorRemoved();
    }

    static boolean colorsShouldBeInverted(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("InvertColorsDarkTheme", false);
    }

    static boolean isThemeDark(SharedPreferences sharedPreferences) {
        String val = sharedPreferences.getString("AppTheme", "0");
        // Any stored value other than "0" counts as dark; a missing key falls back to "0", meaning
        // light.
        return !val.equals("0");
    }

    static int getColor(int color, boolean invert) {
        // XOR with the RGB mask flips the three colour channels and keeps alpha, e.g. 0xFF336699
        // becomes 0xFFCC9966.
        if (invert)
            return color ^ 0x00FFFFFF;
        return color;
    }

    static int getOppositeHighContrastColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Near-gray colours have no hue worth inverting, so they get black or white by brightness
        // alone.
        if (hsv[1] < 0.25) { // empty saturation
            if (hsv[2] < 0.5) { // dimmed
                return Color.WHITE;
            }
            return Color.BLACK;
        }
        // Subtraction binds tighter than OR, so an opaque colour has its RGB inverted with full
        // alpha: 0xFF336699 gives 0xFFCC9966.
        return 0xFF000000 | 0x00FFFFFF - color;
    }

    public static String androidColorToHTML(int color) {
        // Masks off alpha so the result always has six hex digits, e.g. 0x80FF8000 gives
        // "#FF8000".
        return String.format("#%06X", color & 0x00FFFFFF);
    }

    public static void pickColor(final Context context,
                                 int currentColor,
                                 final ColorSelectedListener listener,
                                 boolean withAlpha) {
    }

    public static String printFloat2(double val) {
        String res = String.valueOf(val);
        // Trims a whole number's ".0", so 2.0 prints as "2".
        if (res.endsWith(".0")) {
            res = res.substring(0, res.length() - 2);
        }
        // Longer text such as "1.25" is redone by printFloat with precision 0, giving "1".
        if (res.length() > 3) {
            res = printFloat(val, 0);
        }
        return res;
    }

    public static String printFloat(double val, int precision) {
        int p = getPrecision(val);
        String format;
        if (val == 0 || val == 1)
            format = "%." + 0 + "f";
        else
            format = "%." + ((p <= precision) ? (precision - p) : 0) + "f";
        return String.format(LCLFMT, format, val);
    }

    static int getPrecision(double val) {
        double c;
        int p = 0;
        // For values above 1, p counts how far c must grow by tens to pass val: 250 runs c through
        // 1, 10, 100, 1000 and yields 3.
        if (val > 1) {
            c = 1;
            while (val-c > 0) {
                c *= 10;
                p++;
            }
        }
        else if (val > 0) {
            c = 1;
            while (val-c < 0) {
                c /= 10;
                p--;
            }
            p++;
        }
        return p;
    }

    static float StrToFloat(String str, float defaultVal) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    public static float convertPtToPixel(Context context, float point) {
        // 72 points make an inch, so at densityDpi 160 a 12 pt size is 12 * 160 / 72, about 26.7
        // px.
        return point * context.getResources().getDisplayMetrics().densityDpi / 72.0f;
    }

    public static double convertMmToPixel(Context context, double mm) {
        return mm * context.getResources().getDisplayMetrics().densityDpi / 25.4;
    }

    public static void vibrate(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrates for 100 ms only when the ringer is not silent and the VibrationOnLongClick
        // preference, on by default, is set.
        if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT &&
                sharedPref.getBoolean("VibrationOnLongClick", true)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }
    }

    /**
     * English keeps the dot as decimal separator whatever the device locale is.
     */
    public static final Locale LCLFMT = Locale.ENGLISH;
}
