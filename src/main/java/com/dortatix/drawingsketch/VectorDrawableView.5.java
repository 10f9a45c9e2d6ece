package com.dortatix.drawingsketch;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.dortatix.drawingsketch.data.VectorData;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VectorDrawableView extends View {

    public interface IGiveNewName {
        String newName();
    }

    protected Context context;
    private Utils.ButtonCallbackListener selectionClearCallback;
    private Utils.ButtonCallbackListener cutCallback;
    private Utils.ButtonCallbackListener pasteCallback;
    protected SharedPreferences prefs;
    protected UndoManager undoManager;
    protected int width;
    protected int height;

    // current position on the picture, zoom level & screen layout.
    protected ScreenLayout sl;

    private int display_debug_info;
    private String debug_text1 = "";

    // Screen bitmap.
    private Bitmap screen_bm = null;

    // Set when a load has to wait until the view has been measured.
    private boolean loadDeferred = false;

    protected float draw_map_ratio;
    protected float radius;

    // the layers of the sketch.
    private List<Layer> vectorData;
    private Layer activeLayer;

    // if there is a selection, this contains the selected strokes. otherwise it is empty.
    private List<Stroke> selectedStrokes;
    private RectF selectionRect;
    private boolean selectionRectEmpty;
    private boolean snapSelectionToGrid;
    private Canvas screen_canvas;
    private int deviceDpi;

    private int lastCounter; // used for numbering of strokes.

    // bitmap of the current selection, recycled when the selection is dropped.
    Bitmap selection_bm = null;

    private String drawingName = "points"; // remember the drawing name. used for saving.
    private LayersLayout layersPanel;
    private boolean saveDrawingNameInAnyCase;
    private boolean sketchChanged; // the sketch has been edited since the last save.

    public void clearSelection() {
        // The undo entry needs the strokes and rectangle, so it is recorded before they are
        // cleared.
        undoManager.addUndoClearSelection(screenToAbsolute(selectionRect), selectedStrokes);
        selectedStrokes.clear();
        while (selectedStrokes.size() > 0)
            selectedStrokes.remove(0);
        // selectedStrokes is already empty here, so the cleared strokes are not put back into the
        // layer; only the undo entry keeps them.
        fix_drag_selection();
        invalidate();
    }

    public void undo() {
        // Undo changes the strokes, so the whole screen is rendered again.
        undoManager.undo();
        renderScreen();
    }

    public void redo() {
        undoManager.redo();
        renderScreen();
    }


    public void cut() {
        // A non-empty clipboard is only overwritten after the user confirms.
        if (Utils.clipboardStrokes.size() > 0) {
            new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("Clipboard is not empty, \nwould you like to overwrite \ncurrent clipboard?")
                    .setPositiveButton("Yes", (dialog, which) -> cut(true))
                    .setNegativeButton("No", null).create().show();
        } else {
            cut(true);
        }
    }

    /**
     * The undo entry and the clipboard rectangle are read before extractSelection, because
     * extractSelection empties selectionRect and moves the strokes out of selectedStrokes.
     */
    private void cut(boolean fromUserRequest) {
        if (selectedStrokes.size() > 0) {
            if (fromUserRequest)
                undoManager.addUndoCut(getActiveLayer(), selectedStrokes, screenToAbsolute(selectionRect));
            // The clipboard rectangle is kept in absolute coordinates, so a paste after panning or
            // zooming can convert it back to the current screen.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, true);
            if (pasteCallback != null)
                pasteCallback.positive();
            renderScreen();
        }
    }

    public void paste() {
        paste(true, true);
    }

    private void paste(boolean fromUserRequest, boolean moveToCenter) {
        if (Utils.clipboardStrokes.size() > 0) {
            // move the clipboard strokes into the selection.
            fix_drag_selection();
            VectorData.moveStrokes(Utils.clipboardStrokes, selectedStrokes);
            restoreSelectionRect(Utils.clipboardSelectionRect);
            Utils.clipboardSelectionRect.setEmpty();
            if (moveToCenter)
                moveSelectionToTheCenter();
            // The undo entry is recorded after centering, so it holds the final position of the
            // pasted strokes.
            if (fromUserRequest)
                undoManager.addUndoPaste(getActiveLayer(), selectedStrokes, screenToAbsolute(selectionRect));
            saveSelectionBitmap(selectionRect);
            feedbackSelectionButtons();
            if (pasteCallback != null)
                pasteCallback.negative();
            setModeHard(3);
            renderScreen();
        }
    }

    /**
     * The absolute rectangle is converted with the current pan and zoom.
     */
    private void restoreSelectionRect(RectF sr) {
        this.selectionRect = absoluteToScreen(sr);
        selectionRectEmpty = false;
    }

    private void moveSelectionToTheCenter() {
        // The offset is the screen centre minus the selection centre; with width 1000 and a
        // selection from 100 to 300 it is 500 - 200 = 300.
        float offset_along_x = width / 2f - (selectionRect.left + (selectionRect.right - selectionRect.left) / 2);
        float offset_along_y = height / 2f - (selectionRect.top + (selectionRect.bottom - selectionRect.top) / 2);
        if (snapSelectionToGrid && sl.grid2 > 1 && sl.zoom < 0.5f) {
            // snap the offset to whole grid steps.
            float dist_between_grid = getGridStep(sl.zoom, sl.grid2, context);
            // The cast truncates toward zero, so the offset becomes whole grid steps; 130 with a
            // step of 50 becomes 100, and -130 becomes -100.
            offset_along_x = (int) (offset_along_x / dist_between_grid) * dist_between_grid;
            offset_along_y = (int) (offset_along_y / dist_between_grid) * dist_between_grid;
        }
        shiftSelection(offset_along_x, offset_along_y);
    }

    private void calculateSelectionRect() {
        // The edges start inverted so the first point sets all four. With no selected points they
        // stay at the infinities, so this needs a non-empty selection.
        selectionRect.left = Float.POSITIVE_INFINITY;
        selectionRect.top = Float.POSITIVE_INFINITY;
        selectionRect.right = Float.NEGATIVE_INFINITY;
        selectionRect.bottom = Float.NEGATIVE_INFINITY;
        for (Stroke stroke : selectedStrokes) {
            for (StrokePoint point : stroke.points) {
                float x = absolute_to_screen(point.x, sl.x, sl.zoom, width);
                float y = absolute_to_screen(point.y, sl.y, sl.zoom, height);
                // Each point widens the box by its pen width at the current zoom, so thick strokes
                // are not clipped.
                float w = RenderUtils.pressureToWidth(point.p, stroke.w, sl.zoom);
                if ((x - w) < selectionRect.left) selectionRect.left = x - w;
                if ((y - w) < selectionRect.top) selectionRect.top = y - w;
                if (selectionRect.right < (x + w)) selectionRect.right = x + w;
                if (selectionRect.bottom < (y + w)) selectionRect.bottom = y + w;
            }
        }
        selectionRectEmpty = false;
    }

    private void feedbackSelectionButtons() {
        if (selectedStrokes.size() > 0) {
            if (selectionClearCallback != null)
                selectionClearCallback.positive();
            if (cutCallback != null)
                cutCallback.positive();
        }
    }

    private void renderScreen() {
        RectF r = getScreenRect();
        renderV2(screen_canvas, true, r);
        print_debug_info();
        invalidate();
    }

    private void renderPartScreen(RectF r) {
        renderV2(screen_canvas, true, r);
        // postInvalidate can be called off the UI thread; the rectangle is truncated to whole
        // pixels.
        postInvalidate((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
    }

    void shiftSelection(float ofs_x, float ofs_y) {
        selectionRect.left = selectionRect.left + ofs_x;
        selectionRect.right = selectionRect.right + ofs_x;
        selectionRect.top = selectionRect.top + ofs_y;
        selectionRect.bottom = selectionRect.bottom + ofs_y;

        // the strokes are shifted by the same offset in absolute coordinates.
        float shift_x = ofs_x / sl.zoom;
        float shift_y = ofs_y / sl.zoom;

        for (Stroke stroke : selectedStrokes) for (StrokePoint point : stroke.points) {
            point.x += shift_x;
            point.y += shift_y;
        }
    }

    // deselect and put any selected strokes back into the active layer.
    public void fix_drag_selection() {
        // The selected strokes are drawn into the screen bitmap at their current place before they
        // are handed back to the layer.
        drawSelectedStrokes(screen_canvas, false, 0, 0, sl.x, sl.y, sl.zoom, width, height);
        Layer layer = getActiveLayer();

        // With no active layer the strokes stay selected and the selection rectangle is kept.
        if (layer != null) {
            for (Stroke stroke : selectedStrokes)
                stroke.tmpCalculate = false;
            extractSelection(selectedStrokes, layer.strokes, true);
        }
    }

    /**
     * Either way the selection ends: the buttons are switched off, the selection bitmap is
     * recycled and the rectangle is emptied.
     */
    private void extractSelection(List<Stroke> from, List<Stroke> to, boolean destructive) {
        if (destructive) {
            VectorData.moveStrokes(from, to);
        } else {
            VectorData.copyStrokes(from, to);
        }
        // deselect the strokes.
        if (selectionClearCallback != null)
            selectionClearCallback.negative();
        if (cutCallback != null)
            cutCallback.negative();
        if (selection_bm != null) {
            selection_bm.recycle();
            selection_bm = null;
        }
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }



    public void repaint() {
        renderScreen();
    }

    // reset to an empty sketch.
    public void clear(String drawingName) {
        undoManager.clear();
        initBackgroundColor();
        setBackgroundPattern(Utils.strToInt(prefs.getString("DefaultBackgroundGrid", "0"), 0));
        // An empty name keeps the current drawing name.
        if (!drawingName.equals("")) {
            this.drawingName = drawingName;
            if (display_debug_info >= 5)
                Toast.makeText(context, "New " + this.drawingName, Toast.LENGTH_SHORT).show();
        }
        lastCounter = 0;
        sl.y = 0;
        sl.x = 0;
        sl.zoom = 1;
        sl.drawingDpi = deviceDpi;
        sl.thumbRect.setEmpty();

        // The layer reset and repaint are queued on the view's message queue; position and zoom
        // are reset at once.
        post(() -> {
            report_zoom_to_parent(sl.zoom);
            vectorData.clear();
            addLayer(false, null, -1);
            renderScreen();
        });
    }

    public void savePNG() {
        String fn = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + File.separator + Utils.getReverseDate() + ".png";
        // The new bitmap starts transparent, so the background colour is painted before the
        // strokes.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cc = new Canvas(b);
        cc.drawColor(sl.backgroundColor);
        renderV2(cc, false, getScreenRect());
        RenderUtils.saveBitmap(b, fn);
        Utils.galleryAddPic(context, fn);
        Snackbar.make(this, "Image saved", Snackbar.LENGTH_LONG)
                .setAction("Open", view -> {
                    File file = new File(fn);
                    Intent intent;
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.
                                getUriForFile(context,
                                        context.getPackageName() + ".provider", file);
                    } else
                        uri = Uri.fromFile(file);
                    intent = new Intent()
                            .setAction(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "image/*")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(intent, "Open PNG..."));
                }).show();
    }


    public void test_action_outside_lines() {
        debug_lines_to_center();
        print_debug_info();
        invalidate();
    }

    public void test_action_zoom_save_thumb() {
        zoom_thumb();
        renderScreen();
    }




    private void zoom_thumb() {
        // The zoom is scaled by 1 / draw_map_ratio; a ratio of 4 multiplies the zoom by 0.25.
        float new_zoom = 1 / draw_map_ratio;
        float cx = width / 2;
        float cy = height / 2;
        sl.x = sl.x - cx + cx * new_zoom;
        sl.y = sl.y - cy + cy * new_zoom;
        zoom_with_center(width * new_zoom / 2, height * new_zoom / 2, sl.zoom * new_zoom);
    }


    private void zoom_with_center(float screenx, float screeny, float new_zoom) {
        float viewx = screen_to_absolute(screenx, sl.x, sl.zoom, width);
        // Both anchor coordinates are taken with the old zoom, so sl.zoom must only change after
        // the pan has been recomputed.
        float viewy = screen_to_absolute(screeny, sl.y, sl.zoom, height);

        sl.x = adjust_bm(screenx, viewx, new_zoom, width);
        sl.y = adjust_bm(screeny, viewy, new_zoom, height);
        sl.zoom = new_zoom;
    }

    // wire up a new LayersLayout view.
    public void setLayersPanel(LayersLayout layersPanel) {
        // Each request from the panel is forwarded to the matching method of this view.
        this.layersPanel = layersPanel;
        layersPanel.setListener(new LayersLayout.LayerPanelInterface() {
            @Override
            public void addLayerRequest() {
                VectorDrawableView.this.addLayer();
            }

            @Override
            public void deleteLayerRequest() {
                VectorDrawableView.this.deleteLayer();
            }

            @Override
            public void selectLayerRequest(int position) {
                VectorDrawableView.this.setActiveLayer(position);
            }

            @Override
            public void switchLayerVisibilityRequest(int position, boolean checked) {
                VectorDrawableView.this.switchLayerVisibility(position, checked);
            }

            @Override
            public void infoRequest() {
                VectorDrawableView.this.showInfo();
            }

            @Override
            public void moveLayerUpRequest() {
                VectorDrawableView.this.moveLayerUp();
            }

            @Override
            public void moveLayerDownRequest() {
                VectorDrawableView.this.moveLayerDown();
            }

            @Override
            public void moveLayersRequest(int fromPosition, int toPosition) {
                VectorDrawableView.this.moveLayers(fromPosition, toPosition);
            }
        });
    }

    public String generateSVG(List<Layer> layers, RectF rect) {
        float modelWidth = rect.right - rect.left;
        float modelHeight = rect.bottom - rect.top;
        // Offsets move the rectangle's top-left corner to the SVG origin; with left = -50 a point
        // at x = 10 is written at 60.
        float modelX = -rect.left;
        float modelY = -rect.top;

        String r = "";
        r += String.format(Utils.LCLFMT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\">\n", modelWidth, modelHeight);
        for (Layer layer : layers)
            if (layer.visible) {
                // Only visible layers and strokes with at least two points are written.
                for (Stroke stroke : layer.strokes) if (stroke.points.size() > 1) {
                    // I. write the beginning
                    StrokePoint point = stroke.points.get(0);
                    r += String.format(Utils.LCLFMT, "     <path stroke=\"%s\" stroke-width=\"%f\" fill=\"none\" d=\"", Utils.colorToHtml(stroke.c), stroke.w);
                    r += String.format(Utils.LCLFMT, "M%f,%f ", point.x + modelX, point.y + modelY);
                    // II. the points, every second one
                    for (int i = 1; i < stroke.points.size(); i++) {
                        float x = stroke.points.get(i).x + modelX;
                        float y = stroke.points.get(i).y + modelY;
                        r += String.format(Utils.LCLFMT, "L%f,%f ", x, y);
                        i++;
                    }
                    // III. write the ending
                    r += "\" />\n";
                }
            }
        r += "</svg>\n";
        return r;
    }

    private RectF getTopicRectAbsolute() {
        return new RectF(
                screen_to_absolute(width / 2 - radius * 2 * 1.5f * draw_map_ratio, sl.x, sl.zoom, width),
                screen_to_absolute(height / 2 - radius * 2 * 1.5f * draw_map_ratio, sl.y, sl.zoom, height),
                screen_to_absolute(width / 2 + radius * 2 * 1.5f * draw_map_ratio, sl.x, sl.zoom, width),
                screen_to_absolute(height / 2 + radius * 2 * 1.5f * draw_map_ratio, sl.y, sl.zoom, height));
    }

    public void saveSVG() {
        File dir = Utils.getOutputDir();
        // Locale.ROOT keeps the timestamp digits ASCII. The name changes only once a second, so
        // two saves in the same second use the same file.
        String filename = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".svg";
        File file  = new File(dir, filename);
        // Only the area currently on screen is exported.
        RenderUtils.generateSVG2(file, vectorData, RenderUtils.getScreenRectAbsolute(sl.x, sl.y, sl.zoom, width, height));
        Toast.makeText(context, String.format(Utils.LCLFMT, "svg [%s] saved", file.getAbsolutePath()), Toast.LENGTH_LONG).show();
    }

    public void savePDF() {
        // PdfDocument exists only from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            File dir = Utils.getOutputDir();
            String filename = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".pdf";
            File file  = new File(dir, filename);
            try {
                PdfDocument document = new PdfDocument();
                // The page is the size of the view, with one pixel per PDF unit.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                renderV2(canvas, false, getScreenRect());
                document.finishPage(page);

                FileOutputStream out = new FileOutputStream(file);
                // The stream is closed even if writing fails; any exception is only printed.
                try {
                    document.writeTo(out);
                } finally {
                    out.close();
                }
                document.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Snackbar.make(this, "PDF " + filename + " saved", Snackbar.LENGTH_LONG)
                    .setAction("Open", view -> {
                        File file0 = new File(file.getAbsolutePath());
                        Intent intent;
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.
                                    getUriForFile(context,
                                            context.getPackageName() + ".provider", file0);
                        } else
                            uri = Uri.fromFile(file0);

                        intent = new Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(Intent.createChooser(intent, "Complete Action using.."));
                    }).show();
        } else {
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
        }
    }

    public void copy() {
        if (selectedStrokes.size() > 0) {

            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            // This copies rather than moves, so selectedStrokes still holds the originals until
            // fix_drag_selection returns them to the layer.
            extractSelection(selectedStrokes, Utils.clipboardStrokes, false);
            // The copies are numbered on from lastCounter, and lastCounter moves past them.
            lastCounter = VectorData.numerateStrokesContinue(Utils.clipboardStrokes, lastCounter);
            fix_drag_selection();
            if (pasteCallback != null)
                pasteCallback.positive();
            renderScreen();

            Toast.makeText(context, "Copy", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean save() {
        // Selected strokes are returned to their layer first so they are included in the file.
        fix_drag_selection();
        boolean savedOk = saveMain();
        // The name is stored as the last drawing when the save succeeded or
        // saveDrawingNameInAnyCase is set.
        if (saveDrawingNameInAnyCase || savedOk)
            prefs.edit().putString("lastDrawing", drawingName).apply();
        // The result reports whether the sketch changed since the last save, and the flag is
        // reset.
        boolean toast = sketchChanged;
        sketchChanged = false;
        return toast;
    }

    public String getDrawingName() {
        // Only the last path segment is returned.
        return new File(drawingName).getName();
    }

    public boolean saveMain() {
        // A sketch that was never written to disk and is still empty is not saved, so no empty
        // files are created.
        if (!new File(VectorData.getFilenameWithSuffix(drawingName, 2)).exists()) {
            if (VectorData.isSketchEmpty(vectorData)) return false;
        }
        log("Save3 start " + drawingName, false);

        // Without a screen bitmap the view was never laid out, so nothing is written.
        if (screen_bm == null)
            return false;
        RenderUtils.saveThumb(drawingName, sl, vectorData, new Point(width, height));
        VectorData.save(drawingName, ScreenLayout.screenToFile(sl, getActiveLayerIndex()), vectorData);

        log("Save3 end", true);
        return true;
    }

    public void save2(Point size) {
        fix_drag_selection();
        // A null size makes the thumbnail the size of the view.
        if (size == null)
            size = new Point(width, height);
        RenderUtils.saveThumb(drawingName, sl, vectorData, size);
        VectorData.save(drawingName, ScreenLayout.screenToFile(sl, getActiveLayerIndex()), vectorData);
    }

    public void load(String name) {
        preloadByName(name);
        loadStep2();
    }

    public void preloadByName(String name) {
        drawingName = name;
        loadMain();
    }

    public void preloadLast(IGiveNewName getNewDrawingName) {
        String defaultName = null;
        if (getNewDrawingName != null)
            defaultName = getNewDrawingName.newName();
        else
            defaultName = "sketch";
        // The callback or "sketch" only supplies the name when no last drawing is stored.
        drawingName = prefs.getString("lastDrawing", defaultName);
        loadMain();
    }

    /**
     * Load the whole sketch into memory and post the layer, zoom and repaint updates.
     * On failure, start a new empty sketch with the same name.
     */
    private void loadMain() {
        // Until the view is measured, width is 0 and the screen cannot be laid out, so the load
        // only sets loadDeferred.
        if (width == 0) { // the view is not measured yet, load later.
            loadDeferred = true;
            return;
        }
        sketchChanged = false;
        lastCounter = 0;

        Log.d("MyApp", "loadMain [" + drawingName + "]");
        log("Load3 start", false);
        try {
            VectorData data = new VectorData();
            data.load(drawingName);
            vectorData = data.vectorData;
            ScreenLayout.fileToScreen(data.layout, sl);
            lastCounter = VectorData.numerateStrokesInit(vectorData);

            // An empty layer list counts as a load error and falls through to a new sketch with
            // the same name.
            if (vectorData.size() == 0) throw new Exception("error data");
            activeLayer = null;
            // A stored colour of 0 is treated as unset and gives white, so a fully transparent
            // background is never restored.
            if (sl.backgroundColor != 0)
                setBackgroundColor2(sl.backgroundColor);
            else {
                setBackgroundColor2(Color.WHITE);
            }
            // These steps are queued on the view's message queue, so they run after this call
            // returns.
            post(() -> {
                undoManager.clear();
                setActiveLayer(sl.selectedLayer);

                correctPenWidth();
                if (layersPanel != null)
                    layersPanel.updateList(vectorData);
                report_zoom_to_parent(sl.zoom);
                renderScreen();
                repaintEmbeddedObjects(sl.x, sl.y, sl.zoom);
            });
        } catch (Exception ex) {
            Log.e("MyApp", "Error loadMain: " + ex.toString());
            if (display_debug_info >= 5)
                Toast.makeText(context, "Load error " + ex.toString(), Toast.LENGTH_SHORT).show();
            clear(drawingName);
            return;
        }

        long diff = log("Load3 medium", true);
        debug_text1 = "Load " + diff;
        log("Load3 end", true);
    }

    /**
     * Go through all visible layers and check if any segment of any stroke
     * crosses the current screen.
     */
    private boolean checkAnyStrokesOnScreen() {
        // Strokes with fewer than two points have no segment and are ignored; each point is
        // converted once and reused as the start of the next segment.
        RectF screenRect = getScreenRect();
        for (Layer layer : vectorData) {
            if (layer.visible) {
                for (Stroke stroke : layer.strokes) if (stroke.points.size() > 1) {
                    StrokePoint pt0 = stroke.points.get(0);

                    float previous_x = absolute_to_screen(pt0.x, sl.x, sl.zoom, width);
                    float previous_y = absolute_to_screen(pt0.y, sl.y, sl.zoom, height);
                    for (int i = 1; i < stroke.points.size(); i++) {
                        StrokePoint pt1 = stroke.points.get(i);
                        float x = absolute_to_screen(pt1.x, sl.x, sl.zoom, width);
                        float y = absolute_to_screen(pt1.y, sl.y, sl.zoom, height);
                        if (Utils.segmentCrossesRect(screenRect, previous_x, previous_y, x, y))
                            return true;
                        previous_x = x;
                        previous_y = y;
                    }
                }
            }
        }
        return false;
    }

    // puts the first point of the first stroke of the active layer into screenPos.
    private void centerScreen(PointF screenPos) {
        Layer layer = getActiveLayer();
        if (layer.strokes.size() > 0) {
            Stroke stroke = layer.strokes.get(0);
            if (stroke.points.size() > 0) {
                StrokePoint point = stroke.points.get(0);
                screenPos.x = point.x;
                screenPos.y = point.y;
            }
        }
    }
}
