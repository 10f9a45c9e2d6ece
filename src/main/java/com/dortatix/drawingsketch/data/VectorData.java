/*
 * Keeps a drawing in memory as a list of layers of strokes plus a screen layout, and reads and
 * writes it as a .vector file. The file is a fixed 128-byte header of layout values followed by
 * the stroke data, both serialized with Kryo. In memory, coordinates are in screen pixels. save
 * divides them by Utils.density before writing and load multiplies them back, so the file holds
 * density-independent values. Static helpers map a drawing name plus a file type or scope to its
 * sibling files, which delete and export walk through cycleFiles. Backups are zip archives of
 * those files plus one text entry, and import writes entries back into a folder, skipping any that
 * resolve outside it.
 */
package com.dortatix.drawingsketch.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.dortatix.drawingsketch.RenderUtils;
import com.dortatix.drawingsketch.Utils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Results of calls such as File.delete are ignored in this class, so deleting a missing file is
 * simply a no-op.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class VectorData {

    /**
     * File type codes read by getFilenameSuffix and scopeToArray; an unknown code yields an empty
     * suffix.
     */
    public static final int FILETYPE_VECTOR = 1;
    public static final int FILETYPE_LAYOUT= 2;
    public static final int FILETYPE_BITMAP = 3;
    public static final int FILETYPE_THUMBNAIL = 4;

    public static final String CHARSET = "US-ASCII";
    public static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Size in bytes of the fixed header. The fields saveVectorFile writes take 51 of them: 10 id,
     * 4 version, 12 for x/y/zoom, 1 selected layer, 4 color, 4 grid and 16 thumb rect.
     */
    public static final int RESERVEDLEN1 = 128;
    /**
     * Scopes choose which sibling files cycleFiles visits; scopeToArray maps each scope to its
     * file types.
     */
    public static final int SCOPE1_VECTOR_ONLY = 1;
    public static final int SCOPE2_VECTOR_LAYOUT_THUMB = 2;
    public static final int SCOPE3_VECTOR_LAYOUT_THUMB_BITMAP = 3;
    public static final int REQUEST_CODE_STORAGE_PERMISSIONS_EXPORT = 10;

    public static final String SUFFIX_VECTOR = ".vector";
    public static final String SUFFIX_LAYOUT = ".layout";
    public static final String SUFFIX_BITMAP = ".png";
    public static final String SUFFIX_THUMB = "_thumb.png";

    /**
     * Base path of the drawing without a suffix; every file name is built by appending a suffix to
     * it.
     */
    public String drawingName = "";
    /**
     * Layers whose coordinates are in screen pixels while loaded; load and save convert to and
     * from the stored density-independent values.
     */
    public List<Layer> vectorData = new ArrayList<>();
    public ScreenLayout layout = new ScreenLayout();

    /**
     * Black fill paint handed to RenderUtils on every render.
     */
    private Paint paintPath = new Paint() {{
        setColor(Color.BLACK);
        setStyle(Style.FILL);
    }};

    /**
     * Only the .vector file decides existence, so a sketch whose vector file save removed because
     * it was empty reports false.
     */
    public static boolean checkDrawingExists(final String drawingName) {
        final String filenameVector = getFilenameWithSuffix(drawingName, FILETYPE_VECTOR);
        final File file = new File(filenameVector);
        return file.exists();
    }

    /**
     * Removes every file of scope 3: layout, vector, thumbnail and bitmap. The callback receives
     * only a suffix and prepends the drawing name.
     */
    public static void deleteDrawing(final String drawingName) {
        cycleFiles(SCOPE3_VECTOR_LAYOUT_THUMB_BITMAP, new ProcessDrawing() {
            @Override
            public void process(String filetype) {
                final File file = new File(drawingName + filetype);
                file.delete();
            }
        });
    }

    public static void numerateStrokes(List<Stroke> strokes, List<Stroke> strokesEraser) {
    }

    /**
     * Assigns xx to one stroke and returns the next free id; for example, xx 5 gives the stroke 5
     * and returns 6.
     */
    public static int numerateStrokeContinue(Stroke str, int xx) {
        str.tmpEraseId = xx;
        return xx + 1;
    }

    /**
     * Gives consecutive ids starting at xx in list order and returns the id after the last; three
     * strokes from 10 get 10, 11 and 12, and 13 is returned.
     */
    public static int numerateStrokesContinue(List<Stroke> strokes, int xx) {
        for (Stroke str : strokes) {
            str.tmpEraseId = xx;
            xx++;
        }
        return xx;
    }

    /**
     * @param layers
     * @return - total count of strokes
     */
    public static int numerateStrokesInit(List<Layer> layers) {
        // Only strokes still holding EMPTY_TMP_ERASE_ID get new ids, numbered from 1, while
        // strokes with an id keep it. With three unnumbered strokes they get 1, 2 and 3, and 4 is
        // returned. Every stroke is flagged as met on erase either way.
        int xx = 0;
        for (Layer layer : layers) {
            for (Stroke str : layer.strokes) {
                if (str.tmpEraseId == Stroke.EMPTY_TMP_ERASE_ID) {
                    str.tmpEraseId = ++xx;
                }
                str.tmpMetOnErase = true;
            }
        }
        return xx + 1;
    }

    /**
     * Clears the erase-pass flag that numerateStrokesInit sets on every stroke.
     */
    public static void resetEraseStrokes(List<Stroke> strokes) {
        for (Stroke str : strokes) {
            str.tmpMetOnErase = false;
        }
    }

    /**
     * Afterwards src is empty and dest holds the same stroke objects appended at its end.
     */
    public static void moveStrokes(List<Stroke> src, List<Stroke> dest) {
        dest.addAll(src);
        src.clear();
    }

    /**
     * Appends copies made by the Stroke copy constructor; strokes already in dest are kept.
     */
    public static void copyStrokes(List<Stroke> src, List<Stroke> dest) {
        for (int xx = 0; xx < src.size(); xx++) {
            dest.add(new Stroke(src.get(xx)));
        }
    }

    /**
     * A list with no layers, or only layers without strokes, counts as empty.
     */
    public static boolean isSketchEmpty(List<Layer> layers) {
        for (Layer layer : layers)
            if (layer.strokes.size() > 0) return false;

        return true;
    }

    /**
     * Calls process once per file type of the scope, in scopeToArray order, passing the suffix
     * rather than a full name.
     */
    public static void cycleFiles(int scope, ProcessDrawing process) {
        final int[] filetypes = scopeToArray(scope);
        for (int filetype : filetypes) {
            process.process(getFilenameSuffix(filetype));
        }
    }

    public interface ProcessDrawing {
        void process(String filename);
    }

    /**
     * Scope 1 visits only the vector file and scope 2 adds layout and thumbnail. Scope 3, and any
     * unknown value, visits all four, layout first.
     */
    public static int[] scopeToArray(int scope) {
        final int[] filetypes;
        switch (scope) {
            case SCOPE1_VECTOR_ONLY:
                filetypes = new int[]{FILETYPE_VECTOR};
                break;
            case SCOPE2_VECTOR_LAYOUT_THUMB:
                filetypes = new int[]{FILETYPE_LAYOUT, FILETYPE_VECTOR, FILETYPE_THUMBNAIL};
                break;
            default:
                filetypes = new int[]{FILETYPE_LAYOUT, FILETYPE_VECTOR, FILETYPE_THUMBNAIL, FILETYPE_BITMAP};
        }
        return filetypes;
    }

    public static List<Layer> loadVectorFile(final String drawingName, final ScreenLayout layout) throws IOException {
        // Versions
        // 0001 - strokes of a single layer
        // 0002 - list of layers
        final Kryo kryo = initKryo();

        final String filenameVector = getFilenameWithSuffix(drawingName, VectorData.FILETYPE_VECTOR);
        final Input input = new Input(new FileInputStream(filenameVector));
        final List<Layer> layers;
        try {
            // The whole header comes back as one Kryo byte array and is parsed in the same order
            // and big-endian byte order saveVectorFile used; reordering either side shifts every
            // later field.
            final ByteBuffer bb = ByteBuffer.wrap(kryo.readObject(input, byte[].class));

            final byte[] id = new byte[10];
            bb.get(id);
            // Reading the 10 id bytes moves the buffer on to the version field.
            final String idStr = new String(id, CHARSET);

            final byte[] version = new byte[4];
            bb.get(version);
            final String versionStr = new String(version, CHARSET);

            // x,y,zoom
            layout.x = bb.getFloat();
            layout.y = bb.getFloat();
            // After zoom comes one signed byte for the selected layer, so only indexes from 0 to
            // 127 read back unchanged.
            layout.zoom = bb.getFloat();

            // selectedLayer
            layout.selectedLayer = bb.get();

            // backgroundColor
            layout.backgroundColor = bb.getInt();

            // grid
            layout.grid = ScreenLayout.Grid.gridIntToStr(bb.getInt());

            // thumbRect
            final float left = bb.getFloat();
            final float top = bb.getFloat();
            final float right = bb.getFloat();
            final float bottom = bb.getFloat();
            // A rect is taken only when it is not empty, as saveVectorFile writes it; the
            // zero-filled header gives an empty rect for "no thumb".
            if (left < right && top < bottom)
                layout.thumbRect = new RectF(left, top, right, bottom);

            // Any version other than 0002 is read as the single-layer format: one list of strokes
            // wrapped in a new Layer.
            if (versionStr.equals("0002")) {
                layers = kryo.readObject(input, ArrayList.class);
                // An empty 0002 list gets one blank layer, so the result always has at least one
                // layer.
                if (layers.size() == 0) layers.add(new Layer());
            } else {
                final List<Stroke> strokes = kryo.readObject(input, ArrayList.class);
                layers = new ArrayList<>();
                final Layer layer = new Layer();
                layers.add(layer);
                layer.strokes.addAll(strokes);
            }
        } finally {
            // Closing in finally releases the file even when Kryo or a header read throws.
            input.close();
        }

        return layers;
    }

    private static void saveVectorFile(final String drawingName, final List<Layer> layers, final ScreenLayout layout) throws IOException {
        Utils.createParentDir(drawingName);

        Log.d("MyApp", "---Save VectorFile started " + drawingName);
        final Kryo kryo = initKryo();

        final String filenameVector = getFilenameWithSuffix(drawingName, FILETYPE_VECTOR);

        // The file is opened read-write and truncated to zero, so a shorter new drawing leaves no
        // bytes of the old one behind.
        final RandomAccessFile rf = new RandomAccessFile(filenameVector, "rw");
        try {
            rf.setLength(0);
            final Output output = new Output(new FileOutputStream(rf.getFD()));

            final String currentVersion;
            // Two or more layers use format 0002 with the whole layer list. Zero or one layer uses
            // 0001, which stores only that layer's strokes, and load rebuilds them into a fresh
            // Layer.
            if (layers.size() > 1) {
                currentVersion = "0002";
            } else {
                currentVersion = "0001";
            }

            // fixed-size header
            final ByteBuffer bb = ByteBuffer.allocate(RESERVEDLEN1);

            // metadata
            bb.put("VectorData".getBytes(CHARSET)); // 10bytes
            bb.put(currentVersion.getBytes(CHARSET)); // 4b
            // x,y,zoom
            bb.putFloat(layout.x);
            bb.putFloat(layout.y);
            bb.putFloat(layout.zoom);

            // selectedLayer
            bb.put((byte) layout.selectedLayer);

            // backgroundColor
            bb.putInt(layout.backgroundColor);

            // grid
            bb.putInt(ScreenLayout.Grid.gridStrToInt(layout.grid));

            // thumbRect
            if (!layout.thumbRect.isEmpty()) {
                // have data
                bb.putFloat(layout.thumbRect.left);
                bb.putFloat(layout.thumbRect.top);
                bb.putFloat(layout.thumbRect.right);
                bb.putFloat(layout.thumbRect.bottom);
            }

            // The full 128-byte array is written, including its unused zero tail.
            kryo.writeObject(output, bb.array());

            if (currentVersion.equals("0002"))
                kryo.writeObject(output, layers);
            else if (layers.size() > 0)
                kryo.writeObject(output, layers.get(layers.size() - 1).strokes);

            // Closing the Kryo Output flushes its buffer to the file; until then the header and
            // strokes may still sit in that buffer.
            output.close();
        } finally {
            rf.close();
        }
        Log.d("MyApp", "---Save VectorFile finished " + drawingName);
    }

    public static String getFilenameWithSuffix(final String drawingName, int filetype) {
        return drawingName + getFilenameSuffix(filetype);
    }

    /**
     * An unknown type gives an empty suffix, so getFilenameWithSuffix returns the bare drawing
     * name. Utils.FILETYPE_SVG must differ from 1 to 4, since a switch cannot repeat a case value.
     */
    public static String getFilenameSuffix(int filetype) {
        String suffix = "";
        switch (filetype) {
            case FILETYPE_LAYOUT:
                suffix = SUFFIX_LAYOUT;
                break;
            case FILETYPE_BITMAP:
                suffix = SUFFIX_BITMAP;
                break;
            case FILETYPE_THUMBNAIL:
                suffix = SUFFIX_THUMB;
                break;
            case FILETYPE_VECTOR:
                suffix = SUFFIX_VECTOR;
                break;
            case Utils.FILETYPE_SVG:
                suffix = Utils.SUFFIX_SVG;
                break;
        }
        return suffix;
    }

    /**
     * Same result as getFilenameWithSuffix with FILETYPE_VECTOR.
     */
    public static String getVectorFilename(final String drawingName) {
        return drawingName + getFilenameSuffix(FILETYPE_VECTOR);
    }

    public void multiplyCoords(float density) {
        multiplyCoords(vectorData, density);
    }

    /**
     * Scales each stroke's width and each point's x and y in place. For example, mul 2 turns width
     * 3 and point (10, 5) into 6 and (20, 10).
     */
    public static void multiplyCoords(List<Layer> layers, float mul) {
        for (Layer layer : layers) {
            for (Stroke str : layer.strokes) {
                str.w *= mul;
                for (StrokePoint pt : str.points) {
                    pt.x *= mul;
                    pt.y *= mul;
                }
            }
        }
    }

    /**
     * Works on a copy of matrix, so the caller's matrix is unchanged. postTranslate applies
     * offsetY after the existing transform, in screen units. A null canvas draws nothing.
     */
    public void renderSinglePath3(final Canvas canvas, final boolean detectEndPath, final Matrix matrix, final float offsetY) {
        if (canvas == null) return;

        final Matrix matrix2 = new Matrix(matrix);
        matrix2.postTranslate(0, offsetY);
        RenderUtils.renderVisibleLayers(canvas, vectorData, paintPath, matrix2);
    }

    /**
     * On any load failure the layers become one empty layer and the layout is replaced, since
     * loadVectorFile may already have written part of the header into the old layout.
     */
    public void load(String drawingName) {
        this.drawingName = drawingName;

        try {
            vectorData = loadVectorFile(drawingName, layout);
            multiplyCoords(vectorData, Utils.density);
        } catch (Exception ex) {
            vectorData = new ArrayList<>();
            vectorData.add(new Layer());
            layout = new ScreenLayout();
        }

        // If the layout is still empty after reading the vector file, it is read through
        // ScreenLayout.load, falling back to a new default layout on error.
        if (layout.isEmpty()) {
            // general ScreenLayout load
            try {
                layout = ScreenLayout.load(this.drawingName);
            } catch (Exception ex) {
                Log.e("MyApp", "Error load VectorData Layout - " + ex.toString());
                layout = new ScreenLayout();
            }
        }
    }

    /**
     * Coordinates are divided by density for writing and multiplied back afterwards even when
     * writing fails, so memory stays in pixels; with density 2, an x of 200 is stored as 100.
     */
    public void save() {
        multiplyCoords(1.0f / Utils.density);
        try {
            // When no layer has strokes the vector file is deleted instead of written.
            if (isSketchEmpty()) {
                final String filenameVector = getFilenameWithSuffix(drawingName, FILETYPE_VECTOR);
                final File file = new File(filenameVector);
                if (file.exists()) file.delete();
            } else {
                saveVectorFile(drawingName, vectorData, layout);
            }
        } catch (Exception ex) {
            Log.e("MyApp", "error on save " + drawingName + " " + ex.toString());
        }
        multiplyCoords(Utils.density);
    }

    /**
     * Runs save on a new single-thread executor, so this returns before the file is written.
     * Layers come from Layer.copyList, but layout is the caller's object, shared with the
     * background task. shutdown lets the queued task finish and then ends the thread.
     */
    public static void save(final String drawingName, final ScreenLayout layout, List<Layer> layers) {
        VectorData vectorData = new VectorData();
        vectorData.drawingName = drawingName;

        vectorData.vectorData = Layer.copyList(layers);
        vectorData.layout = layout;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                vectorData.save();
            } catch (Exception ex) {
                Log.e("MyApp", "Save vector file thread error " + ex.toString());
            }
        });
        executor.shutdown();
    }

    public void resetStrokes() {
        if (vectorData != null) {
            for (Layer layer : vectorData)
                Stroke.resetCalcStrokes(layer.strokes);
        }
    }

    /**
     * Removes all layers, leaving an empty list rather than one blank layer.
     */
    public void clear() {
        vectorData.clear();
    }

    public boolean isSketchEmpty() {
        for (Layer layer : vectorData)
            if (layer.strokes.size() > 0) return false;

        return true;
    }

    /**
     * Kryo numbers registered classes in registration order, so reading and writing must use this
     * same setup, and changing the order would break reading of existing files. References are
     * off, so each object is written in full wherever it appears.
     */
    static Kryo initKryo() {
        final Kryo kryo = new Kryo();
        kryo.register(ArrayList.class);
        kryo.register(Stroke.class, new Stroke.StrokeSerializer());
        kryo.register(StrokePoint.class);
        kryo.register(byte[].class);
        kryo.register(Layer.class, new Layer.LayerSerializer());
        kryo.setReferences(false);
        return kryo;
    }

    /**
     * Builds rows of curly strokes with y from -480 to 390 in steps of 90. The inner loop variable
     * xx also advances inside the point loop, so strokes are spaced by their own length plus 30.
     * Coordinates are multiplied by density first because save divides by it.
     */
    public static void TESTcreateRandomSketch(String drawingName) {
        Random rand = new Random();

        VectorData vd = new VectorData();
        vd.drawingName = drawingName;
        vd.layout.x = 0.1f;

        Layer layer = new Layer();
        vd.vectorData.add(layer);

        for (float yy = -480; yy < 480; yy += 90) {
            for (float xx = -480; xx < 480; xx += 30) {
                // Alpha is chosen once per stroke in the range 0.3 to 0.7 and given to each of its
                // points; stroke width is 3.15.
                float alpha = 0.3f + rand.nextFloat() * 0.4f;

                float len = 5 + rand.nextFloat() * 3;
                float init = rand.nextFloat();
                int red = rand.nextInt(256);
                int green = rand.nextInt(256);
                int blue = rand.nextInt(256);

                int color = Color.argb(255, red, green, blue);

                Stroke str = new Stroke(0.05f * 63, color);
                layer.strokes.add(str);

                // init starts below 1 and grows by 0.1 up to len, which lies between 5 and 8,
                // giving roughly 40 to 80 points. Each point moves xx by 1.2 to 4.8 and adds a
                // circular offset of radius 30.
                while (init < len) {
                    init += 0.1f;

                    xx += (rand.nextFloat() * 1.2f + 0.4f) * 3;
                    StrokePoint pt2 = new StrokePoint((float) (xx + 30 * Math.cos(init * 5)), (float) (yy + 30 * Math.sin(init * 5)), alpha);
                    str.points.add(pt2);
                }
            }
        }

        vd.multiplyCoords(Utils.density);
        vd.save();
    }

    /**
     * Writes one zip holding each selected drawing's existing files for the scope, then the
     * description text under xmlScriptionZipEntryName. A failure on a single file is added to
     * sbReport and export continues, still returning true. Only errors opening or finishing the
     * zip return false. On success the zip's file name is appended to the report.
     */
    public static boolean exportSketches(List<String> sketchesSelected, String sketchesFolder, String zipFullpath, int scope,
                                         StringBuilder sbReport, String scription, String xmlScriptionZipEntryName) {
        boolean res;

        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFullpath)))) {

            for (String scetchName : sketchesSelected) {
                String fullPathDrawing = sketchesFolder + File.separator + scetchName;

                // create file names array
                cycleFiles(scope, new VectorData.ProcessDrawing() {
                    @Override
                    public void process(String filetype) {
                        try {
                            zipFile(zos, new File(fullPathDrawing + filetype));
                        } catch (Exception ex) {
                            sbReport.append("Error backup: [").append(ex.getMessage()).append("]. ");
                        }
                    }
                });
            }

            zipString(zos, xmlScriptionZipEntryName, scription);

            zos.close();

            sbReport.append(new File(zipFullpath).getName());
            res = true;
        } catch (Exception ex) {
            sbReport.append("Error backup: [").append(ex.getMessage()).append("]. ");
            res = false;
        }
        return res;
    }

    /**
     * Streams entries in order. The description entry is returned as a string rather than written,
     * and directories are skipped. Every other entry is written under destFolder unless it
     * resolves outside it, or it exists and overwriteFiles is false. The report counts written
     * files against all non-directory entries other than the description. On IOException, "" is
     * returned, as it is when no description entry exists.
     */
    public static String importBackup(Uri zipUri, boolean overwriteFiles, String destFolder,
                                          Context context, int permissionExport, StringBuilder sbReport,
                                          String xmlScriptionZipEntryName) {

        String xmlStr = "";
        try (InputStream zipContentsStream = context.getContentResolver().openInputStream(zipUri);
             ZipInputStream zipInputStream = new ZipInputStream(zipContentsStream)) {
            int fileCount = 0, totalFileCount = 0;
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) break;
                String zipOriginalName = zipEntry.getName();
                if (zipOriginalName.equals(xmlScriptionZipEntryName)) {
                    xmlStr = unzipString(zipInputStream);
                    continue;
                }

                if (zipEntry.isDirectory()) continue;
                totalFileCount++;
                File fileOnZip = new File(destFolder, zipOriginalName);
                // Canonical paths are compared, so a name like ../x that leaves destFolder is
                // skipped.
                if (!isInsideFolder(new File(destFolder, "."), fileOnZip)) {
                    sbReport.append("File ").append(zipOriginalName).append(" skipped\n");
                    continue;
                }

                if (overwriteFiles || !fileOnZip.exists()) {
                    unzipFile(zipInputStream, fileOnZip);
                    fileCount++;
                } else {
                    sbReport.append("File ").append(zipOriginalName).append(" exists\n");
                }
            }

            zipInputStream.close();

            sbReport.append("Import completed (").append(fileCount).append(" / ").append(totalFileCount).append(")");
        } catch (IOException ex) {
            sbReport.append("Error restore backup: [").append(ex.getMessage()).append("].");
            return "";
        }

        return xmlStr;
    }


    /**
     * A missing file is skipped silently. The entry name is the absolute path with the parent
     * directory cut off, so /data/sk/cat.vector becomes /cat.vector with its leading separator.
     * The entry keeps the file's modification time.
     */
    private static void zipFile(ZipOutputStream zos, File f) throws IOException {
        if (!f.exists()) return;

        int bufferLen = 1024;
        byte[] buffer = new byte[bufferLen];

        String basePath = f.getParent();
        String filePath = f.getAbsolutePath();
        ZipEntry zipEntry;
        FileInputStream inputStream;

        if (filePath.indexOf(basePath) == 0) {
            filePath = filePath.substring(basePath.length());
        }

        if (f.isDirectory()) {
            zipEntry = new ZipEntry(filePath + File.pathSeparator);
        } else
            zipEntry = new ZipEntry(filePath);
        zipEntry.setTime(f.lastModified());
        zos.putNextEntry(zipEntry);

        if (!f.isDirectory()) {
            inputStream = new FileInputStream(f);
            BufferedInputStream inputStreamBuf = new BufferedInputStream(inputStream, bufferLen);
            int bufLen = 0;
            try {
                while ((bufLen = inputStreamBuf.read(buffer, 0, bufferLen)) != -1) {
                    zos.write(buffer, 0, bufLen);
                }
            } finally {
                inputStreamBuf.close();
            }
        }
    }

    /**
     * The trailing separator keeps a sibling such as /a/bc from counting as inside /a/b.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) folderPath += File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Reads only until the current entry ends, where read returns -1, and overwrites any existing
     * file.
     */
    private static void unzipFile(ZipInputStream zipInputStream, File fileOnZip) throws IOException {
        BufferedOutputStream destFileBuf = null;
        FileOutputStream fileOutputStream = null;
        int bufLen = 0;
        byte[] buffer = new byte[4096];

        fileOutputStream = new FileOutputStream(fileOnZip, false);

        destFileBuf = new BufferedOutputStream(fileOutputStream);
        try {
            while ((bufLen = zipInputStream.read(buffer)) != -1) {
                destFileBuf.write(buffer, 0, bufLen);
            }
        } finally {
            destFileBuf.close();
        }
    }

    /**
     * Stores str as UTF-8 bytes under zipFilename.
     */
    private static void zipString(ZipOutputStream zos, String zipFilename, String str) throws IOException {
        int bufferLen = 1024;
        byte[] buffer = new byte[bufferLen];

        ZipEntry zipEntry = new ZipEntry(zipFilename);
        zos.putNextEntry(zipEntry);

        InputStream inputStream = new ByteArrayInputStream(str.getBytes(CHARSET_UTF8));
        int bufLen = 0;
        while ((bufLen = inputStream.read(buffer, 0, bufferLen)) != -1) {
            zos.write(buffer, 0, bufLen);
        }

        inputStream.close();
    }

    /**
     * Reads the rest of the current entry and decodes it as UTF-8, matching zipString.
     */
    private static String unzipString(ZipInputStream zipInputStream) throws IOException {
        int bufLen = 0;
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream destStream = new ByteArrayOutputStream();
        while ((bufLen = zipInputStream.read(buffer)) != -1) {
            destStream.write(buffer, 0, bufLen);
        }
        destStream.close();
        return destStream.toString(CHARSET_UTF8);
    }
}
