/*
 * Holds the view state of one drawing and stores it as JSON beside the drawing. The state covers
 * pan offset, zoom, selected layer, DPI, grid, background color and thumbnail rectangle.
 * screenToFile and fileToScreen convert between the on-screen copy (pixels, numeric grid2) and the
 * saved copy (values divided by Utils.density, grid as a string), so positions survive a change of
 * screen density. save writes with a Gson that skips grid2. load returns a new object that
 * fileToScreen can copy into the live settings.
 */
package com.dortatix.drawingsketch.data;

import android.graphics.RectF;
import android.util.Log;

import com.dortatix.drawingsketch.Utils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ScreenLayout {
    /**
     * x and y are pixels in the screen copy and density-independent units in the file copy. A zoom
     * of 1 means 100%.
     */
    public float x = 0f, y = 0f, zoom = 1f;
    public int selectedLayer = 0;
    public int drawingDpi;
    public int grid2; // Internal usage of grid value - not saved.
    public int backgroundColor = 0;
    public RectF thumbRect = new RectF();
    /**
     * The saved form of the grid. The default "" parses to 0 in gridStrToInt.
     */
    public String grid = "";
    public int lastDeviceDpi;

    public static class Grid {
        public static final int BKGRID_GRAPH_5MM = 2, BKGRID_GRAPH_10MM = 3,
                BKGRID_DOTS_5MM = 4, BKGRID_DOTS_10MM = 5, BKGRID_DOTS_ISOM_5MM = 6,
                BKGRID_RULED_10MM = 7, BKGRID_RULED_15_5MM = 8;

        public static String gridIntToStr(int grid) {
            return Integer.toString(grid);
        }
        /**
         * Unparsable text, including "", gives 0 and logs an error through Utils.strToInt.
         */
        public static int gridStrToInt(String grid) {
            return Utils.strToInt(grid, 0);
        }
    }

    /**
     * Applies TestExclStrat and also registers a ScreenLayout serializer that builds a second Gson
     * with the same strategy, so grid2 is left out on either path.
     */
    private static Gson gson = new GsonBuilder().setExclusionStrategies(new TestExclStrat()).registerTypeAdapter(ScreenLayout.class, (JsonSerializer<ScreenLayout>) (src, typeOfSrc, context) -> new GsonBuilder().setExclusionStrategies(new TestExclStrat()).create().toJsonTree(src)).create();

    public ScreenLayout() {
    }

    @Override
    public String toString() {
        // Only an object with x, y and zoom all zero counts as empty. A new instance has zoom 1,
        // so it is not empty.
        if (this.isEmpty())
            return "empty";
        else
            return new StringBuilder().append("(").append(x).append("; ").append(y).append(") ").append(zoom * 100f)
                    .append("% / ").append(selectedLayer).append(" ").append(grid2).append(" ")
                    .append(thumbRect.isEmpty() ? "-" : "+").toString();
    }

    /**
     * Writes to filename with the layout suffix added. Any failure is only logged, so the caller
     * sees no error.
     */
    public void save(String filename) {
        try (FileWriter writer = new FileWriter(VectorData.getFilenameWithSuffix(filename, VectorData.FILETYPE_LAYOUT))) {
            gson.toJson(this, writer);
        } catch (Exception ex) {
            Log.d(Utils.LOG_TAG, "Save ScreenLayout error " + ex.toString());
        }
    }

    /**
     * Reads with Utils.gson, which has no exclusion strategy. grid2 stays 0 after load because
     * save never writes it. I/O errors, such as a missing file, reach the caller.
     */
    public static ScreenLayout load(String filename) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(VectorData.getFilenameWithSuffix(filename, VectorData.FILETYPE_LAYOUT)))) {
            return Utils.gson.fromJson(reader, ScreenLayout.class);
        }
    }

    public boolean isEmpty() {
        return x == 0 && y == 0 && zoom == 0;
    }

    /**
     * Builds a new file copy from the screen copy: with density 2, an x of 300 px is stored as
     * 150. selectedLayer is taken from prevSelectedLayer, not from screenSettings.
     */
    public static ScreenLayout screenToFile(ScreenLayout screenSettings, int prevSelectedLayer) {
        ScreenLayout s = new ScreenLayout();
        s.x = screenSettings.x / Utils.density;
        s.y = screenSettings.y / Utils.density;
        s.zoom = screenSettings.zoom;
        s.drawingDpi = screenSettings.drawingDpi;
        s.selectedLayer = prevSelectedLayer;
        s.grid = Grid.gridIntToStr(screenSettings.grid2);
        s.grid2 = screenSettings.grid2;
        int color = screenSettings.backgroundColor;
        // Both 0 and opaque white leave the default 0 in place, so only other colors are saved.
        if (color != 0 && color != Utils.COLOR_WHITE)
            s.backgroundColor = color;
        s.thumbRect = setThumbRect(screenSettings.thumbRect, 1.0F / Utils.density);
        return s;
    }

    /**
     * Reverses screenToFile into the existing screenSettings object: a stored 150 at density 2
     * becomes 300 px again. grid2 is rebuilt from the saved grid string.
     */
    public static void fileToScreen(ScreenLayout fileSettings, ScreenLayout screenSettings) {
        screenSettings.x = fileSettings.x * Utils.density;
        screenSettings.y = fileSettings.y * Utils.density;
        screenSettings.zoom = fileSettings.zoom;
        screenSettings.drawingDpi = fileSettings.drawingDpi;
        screenSettings.selectedLayer = fileSettings.selectedLayer;
        screenSettings.grid2 = Grid.gridStrToInt(fileSettings.grid);
        screenSettings.backgroundColor = fileSettings.backgroundColor;
        screenSettings.thumbRect = setThumbRect(fileSettings.thumbRect, Utils.density);
    }

    /**
     * Multiplies every edge by the given factor. An empty source gives a new empty RectF, so the
     * result is never sourceRect itself.
     */
    public static RectF setThumbRect(RectF sourceRect, float density) {
        return (sourceRect.isEmpty() ? new RectF() : new RectF(
                sourceRect.left * density,
                sourceRect.top * density,
                sourceRect.right * density,
                sourceRect.bottom * density));
    }

    public static class TestExclStrat implements ExclusionStrategy {
        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        // Fields that do not get saved in .index files.
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == ScreenLayout.class && f.getName().equals("grid2");
        }
    }


}
