/*
 * Drives MainActivity through the shared MainScreen helpers and reads the outcome from the drawing
 * view's private fields, not from pixels. strokeAt maps every visible and selected stroke to
 * screen coordinates and measures segment distances. inks turns a list of probe points into a
 * string of X and dots, and editButtons turns the undo, redo and paste buttons into a three-letter
 * string, so each assertion reads as a small picture. Preferences are written before start or open
 * so the new activity begins with them. open keeps the controller for tests that pause, stop or
 * send new intents.
 */
package com.dortatix.vectordrawing.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.drawingsketch.Utils;
import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.vectordrawing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawing, erasing, selecting, undo/redo and paste on the main screen, on strokes drawn with one
 * finger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityEditTest {
    /**
     * The stroke stream type: it marks the SEND intents the activity accepts, and it is expected
     * on the strokes it sends out.
     */
    private static final String STREAM = "application/vectordrawingsketch-stream";
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity activity;
    private VectorDrawableView view;

    @Before
    public void setUp() {
        // The stroke clipboard is static, so it would outlive the test that filled it.
        Utils.clipboardStrokes.clear();
    }

    private void start() {
        activity = MainScreen.start();
        view = activity.findViewById(R.id.vectorView1);
    }

    /** MainScreen.start, keeping the controller for the lifecycle and new intents. */
    private ActivityController<MainActivity> open() {
        // setup runs create, start and resume, and the idle then runs the work those posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        activity = controller.get();
        view = activity.findViewById(R.id.vectorView1);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field field = VectorDrawableView.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stroke of the sketch, selected or not, that passes within 3 px of x,y on the screen, or
     * null. It is read from the view's strokes, since what the view draws cannot be read back
     * on every machine (Robolectric has no native graphics for Linux on Arm).
     */
    private Stroke strokeAt(float x, float y) {
        // Copied so that adding the layers' strokes leaves the view's own list alone.
        List<Stroke> strokes = new ArrayList<>(this.<List<Stroke>>field("selectedStrokes"));
        // Hidden layers are skipped, so their strokes never count as ink.
        for (Layer layer : this.<List<Layer>>field("vectorData"))
            if (layer.visible) strokes.addAll(layer.strokes);
        ScreenLayout sl = field("sl");
        for (Stroke stroke : strokes) {
            PointF from = null;
            for (StrokePoint point : stroke.points) {
                // Sketch points are scaled by zoom, shifted by the ScreenLayout's x and y, and
                // measured from the view's centre.
                PointF to = new PointF(sl.zoom * point.x + sl.x + view.getWidth() / 2f,
                        sl.zoom * point.y + sl.y + view.getHeight() / 2f);
                // The first point pairs with itself, so a single-point stroke is tested as a dot.
                if (from == null) from = to;
                // The nearest point of the segment from-to.
                float dx = to.x - from.x, dy = to.y - from.y, length = dx * dx + dy * dy;
                // Projects x,y onto the segment and clamps to its ends. For a segment from 150,300
                // to 350,300 and a probe at 250,305, dx is 200, length 40000 and t 0.5; the
                // nearest point 250,300 lies 5 px away, so the probe misses.
                float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - from.x) * dx + (y - from.y) * dy) / length));
                // The first hit wins, selected strokes before layer strokes.
                if (Math.hypot(from.x + t * dx - x, from.y + t * dy - y) <= 3) return stroke;
                from = to;
            }
        }
        return null;
    }

    /** One character for each x,y: X where a stroke passes within 3 px of it, . where none does. */
    private String inks(int... xy) {
        StringBuilder result = new StringBuilder();
        // Coordinates come in pairs; an odd count throws on the missing y.
        for (int i = 0; i < xy.length; i += 2)
            result.append(strokeAt(xy[i], xy[i + 1]) != null ? 'X' : '.');
        return result.toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // lets ButterKnife's click guard switch clicks on again before the test ends
        shadowOf(getMainLooper()).idle();
    }

    private View panel(int id) {
        // Searches only inside the selection toolbar holder.
        return activity.findViewById(R.id.selectionToolbarHolder).findViewById(id);
    }

    private View pen(int index) {
        return ((ViewGroup) activity.findViewById(R.id.toolsGroupPens)).getChildAt(index);
    }

    private String editButtons() {
        // U, R and P stand for enabled undo, redo and paste, and a dash marks each one disabled.
        return (activity.findViewById(R.id.btn_undo).isEnabled() ? "U" : "-")
                + (activity.findViewById(R.id.btn_redo).isEnabled() ? "R" : "-")
                + (activity.findViewById(R.id.btn_paste).isEnabled() ? "P" : "-");
    }

    /** Undo shows before at the points and redo shows after again. */
    private void undoRedo(String before, String after, int... xy) {
        // Leaves the redone state in place for the next step.
        click(R.id.btn_undo);
        assertEquals(before, inks(xy));
        click(R.id.btn_redo);
        assertEquals(after, inks(xy));
    }

    private void menu(String entry) {
        click(R.id.btn_menu);
        // Clicks every entry whose label matches; an absent label does nothing and fails no
        // assertion.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (entry.equals(items.getItemAtPosition(i))) items.performItemClick(null, i, 0);
    }

    private static Intent send(String type, byte[] strokes) {
        // The strokes travel as bytes in the Strokes extra.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra("Strokes", strokes);
    }

    @Test
    public void penStrokeIsSimplifiedDrawnSavedAndReloaded() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainScreen.stroke(view, 150, 300, 200, 300, 250, 300, 300, 300, 350, 300);
        // The line is inked where drawn and nowhere 200 px below it.
        assertEquals("X.", inks(250, 300, 250, 500));

        // Pausing starts the save to the path kept under lastDrawing.
        controller.pause();
        VectorData saved = new VectorData();
        // The save runs in the background, so the file is reloaded until it holds one stroke.
        MainScreen.await(() -> {
            saved.load(prefs.getString("lastDrawing", ""));
            return saved.vectorData.get(0).strokes.size() == 1;
        });
        // The five points on one line are kept as its two ends.
        assertEquals(2, saved.vectorData.get(0).strokes.get(0).points.size());
        controller.stop().destroy();

        // A fresh activity reopens the saved drawing from the preference.
        start();
        assertEquals("X.", inks(250, 300, 250, 500));
    }

    @Test
    public void eraserRemovesWholeStrokesAndLongPressSetsSoftModeAndSize() {
        // Without the pen preview, a long press on the eraser opens its size and mode dialog.
        prefs.edit().putBoolean("DisplayPenPreview", false).commit();
        start();
        MainScreen.stroke(view, 150, 300, 250, 300, 350, 300);
        MainScreen.stroke(view, 150, 500, 250, 500, 350, 500);
        View eraser = activity.findViewById(R.id.toolEraser1);
        // With the eraser chosen, the next finger stroke erases.
        eraser.performClick();
        MainScreen.stroke(view, 250, 280, 250, 290, 250, 300, 250, 310, 250, 320);
        // A vertical pass through x 250 removes the whole upper line, its ends at 170 and 330
        // included, and leaves the lower one.
        assertEquals("..X", inks(170, 300, 330, 300, 250, 500));

        eraser.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rbSoftMode).performClick();
        SeekBar size = dialog.findViewById(R.id.dialogThicknessSeekbar);
        // Calls the listener directly, as if the user had dragged the bar to its maximum.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, size.getMax(), true);
        MainScreen.stroke(view, 250, 480, 250, 490, 250, 500, 250, 510, 250, 520);
        // Both ends stay; the gap is wider than the 4 mm eraser would cut.
        assertEquals("X.X", inks(170, 500, 256, 500, 330, 500));
    }

    @Test
    public void selectionToolSelectsStrictOrSoftAndMovesScalesAndRotates() {
        start();
        // A three-segment stroke open to the left, above a line.
        MainScreen.stroke(view, 150, 300, 250, 300, 350, 300, 350, 350, 350, 400, 250, 400, 150, 400);
        MainScreen.stroke(view, 150, 600, 250, 600, 350, 600);
        View tool = activity.findViewById(R.id.toolSelection);
        tool.performClick();
        // A long press on the chosen tool switches strict and soft; the finger's lift clicks it.
        tool.performLongClick();
        tool.performClick();
        // The box reaches only the stroke's top segment, and in this mode that selects nothing.
        MainScreen.stroke(view, 130, 280, 370, 320, 370, 320);
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());

        tool.performLongClick();
        tool.performClick();
        // After the second switch, a slightly larger box around the top segment selects the
        // stroke.
        MainScreen.stroke(view, 120, 270, 370, 320, 370, 320);
        // A 50 px downward drag moves the selected stroke.
        MainScreen.stroke(view, 250, 340, 250, 370, 250, 390);
        // The top segment now lies at y 350, and the right side spans y 350 to 450.
        assertEquals(".XX", inks(250, 300, 250, 350, 350, 400));
        // The scale handle at the top right, dragged left: the right side comes to 120 + 0.72 * 230.
        MainScreen.stroke(view, 370, 320, 300, 320, 300, 320);
        // That comes to 285.6, so the right side now passes x 286 and no longer 350.
        assertEquals(".X", inks(350, 400, 286, 400));
        // The rotate handle at the top left, dragged round to the opposite corner: half a turn.
        MainScreen.stroke(view, 120, 320, 300, 320, 300, 453, 300, 453);
        // After the turn, the ink at y 386 has moved from x 286 to 134.
        assertEquals(".X", inks(286, 386, 134, 386));
    }

    @Test
    public void selectionPanelPicksRecoloursOutlinesDuplicatesClearsAndCuts() {
        // Set before start so the panel holds the extended buttons used below.
        prefs.edit().putBoolean("ExtendedButtonsOnSelectionToolbar", true).commit();
        start();
        // The pen colours from resources, read to compare with the strokes' c values.
        int[] colors = activity.getResources().getIntArray(R.array.default_pen_colors);
        // The line is drawn with the second pen, and then the first pen is chosen again.
        pen(1).performClick();
        MainScreen.stroke(view, 150, 300, 250, 300, 350, 300);
        pen(0).performClick();

        click(R.id.toolSelection);
        MainScreen.stroke(view, 130, 280, 370, 320, 370, 320);
        // After the picker, the next stroke carries the selected stroke's value, colors[1], though
        // pen 0 was chosen last.
        panel(R.id.stPicker).performClick();
        MainScreen.stroke(view, 150, 600, 250, 600, 350, 600);
        assertEquals(colors[1], strokeAt(250, 600).c);

        click(R.id.toolSelection);
        MainScreen.stroke(view, 130, 280, 370, 320, 370, 320);
        panel(R.id.stChangeColor).performClick();
        // With a selection, choosing pen 2 sets the selected stroke to colors[2].
        pen(2).performClick();
        assertEquals(colors[2], strokeAt(250, 300).c);

        click(R.id.toolSelection);
        MainScreen.stroke(view, 130, 280, 370, 320, 370, 320);
        ((CompoundButton) panel(R.id.stExpandCollapse)).setChecked(true);
        panel(R.id.stSelectionToStroke).performClick();
        pen(0).performClick();
        // A stroke now lies along y 280, the top edge of the selection box.
        assertEquals("X", inks(250, 280));

        click(R.id.toolSelection);
        MainScreen.stroke(view, 120, 270, 380, 330, 380, 330);
        panel(R.id.stDuplicate).performClick();
        // The duplicate appears away from the original, and one probe checks each.
        assertEquals("XX", inks(250, 300, 205, 445));
        panel(R.id.stClearSelection).performClick();
        // Clear deletes the duplicate, which is what stayed selected.
        assertEquals("X.", inks(250, 300, 205, 445));

        MainScreen.stroke(view, 120, 270, 380, 330, 380, 330);
        panel(R.id.stCut).performClick();
        // The box from y 270 to 330 takes both the line and the outline stroke, and cut removes
        // both.
        assertEquals("..", inks(250, 300, 250, 280));
    }

    @Test
    public void editPanelUndoesAndRedoesDrawingErasingAndSelectionEdits() {
        start();
        // There is nothing to undo, redo or paste at the start.
        assertEquals("---", editButtons());
        MainScreen.stroke(view, 150, 300, 250, 300, 350, 300);
        assertEquals("U--", editButtons());
        click(R.id.btn_undo);
        assertEquals("-R-", editButtons());
        assertEquals(".", inks(250, 300));
        click(R.id.btn_redo);
        assertEquals("U--", editButtons());
        assertEquals("X", inks(250, 300));

        click(R.id.toolEraser1);
        MainScreen.stroke(view, 250, 280, 250, 290, 250, 300, 250, 310, 250, 320);
        undoRedo("X", ".", 250, 300);
        // Brings the stroke back for the selection steps.
        click(R.id.btn_undo);

        click(R.id.toolSelection);
        MainScreen.stroke(view, 130, 280, 370, 320, 370, 320);
        MainScreen.stroke(view, 250, 300, 250, 350, 250, 400);
        // The move shifted the stroke 100 px down to y 400.
        undoRedo("X.", ".X", 250, 300, 250, 400);
        // The scale handle, now 100 px lower at the box's top right, is dragged 70 px left.
        MainScreen.stroke(view, 370, 380, 300, 380, 300, 380);
        undoRedo("X", ".", 320, 400);
        panel(R.id.stClearSelection).performClick();
        undoRedo("X", ".", 200, 400);
        click(R.id.btn_undo);
        panel(R.id.stCut).performClick();
        // Cut fills the clipboard, so paste turns on.
        assertEquals("U-P", editButtons());
        undoRedo("X", ".", 200, 400);
    }

    @Test
    public void moveScaleAndRotateAreUndoneAfterAPenDropsTheSelection() {
        start();
        MainScreen.stroke(view, 150, 300, 250, 300, 350, 300);
        click(R.id.toolSelection);
        MainScreen.stroke(view, 130, 280, 370, 320, 370, 320);
        MainScreen.stroke(view, 250, 300, 250, 350, 250, 400);
        pen(0).performClick();
        click(R.id.btn_undo);
        // Undo still reverts the move after the pen has ended the selection.
        assertEquals("X.", inks(250, 300, 250, 400));
        // Undo selected the stroke again; the scale handle at the top right, dragged left.
        MainScreen.stroke(view, 370, 280, 300, 280, 300, 280);
        pen(0).performClick();
        // Scaling pulled the right end back from x 350, so x 320 is empty.
        assertEquals(".", inks(320, 300));
        click(R.id.btn_undo);
        assertEquals("X", inks(320, 300));
        // The rotate handle at the top left, dragged a quarter turn round the centre.
        MainScreen.stroke(view, 130, 280, 200, 200, 270, 180, 270, 180);
        pen(0).performClick();
        // A quarter turn leaves the line upright, passing through 250,200.
        assertEquals(".X", inks(200, 300, 250, 200));
        click(R.id.btn_undo);
        assertEquals("X.", inks(200, 300, 250, 200));
    }

    /** A stylus stroke through the x,y pairs, the given stylus buttons held throughout. */
    private void stylus(int buttons, float... xy) {
        // One stylus pointer at full pressure; its x and y are rewritten for each event.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].pressure = 1;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            coords[0].x = xy[i];
            coords[0].y = xy[i + 1];
            // The first pair gets DOWN, the last UP and those between MOVE; with only one pair the
            // stroke is a lone DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 20 ms per array index, which is 40 ms per point. The buttons go in
            // as the button state, with precision 1 and no device, edge flags, source or flags.
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, 1, props, coords, 0, buttons, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            // recycle returns the event to the pool, so it must not be used afterwards.
            event.recycle();
        }
        // Runs the work the view posted while handling the events.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void stylusButtonSelectsForOneStrokeAndThePlainTipDrawsAgain() {
        prefs.edit().putString("PenButtonFunction1", "2").commit();
        start();
        stylus(0, 150, 300, 250, 300, 350, 300);
        // The middle pass holds the primary stylus button; the outer two use the bare tip.
        stylus(MotionEvent.BUTTON_STYLUS_PRIMARY, 130, 280, 370, 320, 370, 320);
        stylus(0, 150, 500, 250, 500, 350, 500);
        // Both plain strokes are inked, so the button's effect did not carry into the third pass.
        assertEquals("XX", inks(250, 300, 250, 500));
    }

    @Test
    public void outlineRendererEndsAStrokeThatLeavesTheScreenAcrossItsLastSegmentOnScreen() throws Exception {
        // The renderer setting is chosen before start so the view draws with it.
        prefs.edit().putString("DebugRender", "3").commit();
        start();
        List<Path> outlines = new ArrayList<>();
        Field canvas = VectorDrawableView.class.getDeclaredField("screen_canvas");
        canvas.setAccessible(true);
        // Replaces the view's private screen canvas with one that records each path instead of
        // drawing it.
        canvas.set(view, new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                outlines.add(path);
            }
        });
        // Right, then down past the bottom edge, then right again wholly below the screen.
        MainScreen.stroke(view, 100, 300, 300, 300, 300, 5000, 400, 5000);
        // Forces a draw onto the recording canvas; the stroke's outline is the last path drawn.
        view.repaint();
        // The outline ends across the downward segment: both its end corners lie lowest.
        List<ShadowPath.Point> points = shadowOf(outlines.get(outlines.size() - 1)).getPoints();
        // Screen y values here are positive, so 0 is a low enough start.
        float bottom = 0;
        for (ShadowPath.Point point : points) bottom = Math.max(bottom, point.getY());
        int lowest = 0;
        for (ShadowPath.Point point : points) if (point.getY() == bottom) lowest++;
        // A stroke that ended in a single point would give only one lowest point.
        assertTrue(lowest > 1);
    }

    @Test
    public void undoOfAPasteLeavesTheStrokesDrawnBeforeIt() {
        // Two strokes sent at the start are numbered before the sketch is loaded.
        List<Stroke> sent = new ArrayList<>();
        for (int y : new int[]{-25, 25}) {
            // Each stroke runs from x -20 to 20 in sketch units, one at y -25 and one at y 25.
            Stroke stroke = new Stroke(2, 0xFF000000);
            stroke.points.add(new StrokePoint(-20, y, 1));
            stroke.points.add(new StrokePoint(20, y, 1));
            sent.add(stroke);
        }
        // Launched with the strokes in a SEND intent as the start intent.
        activity = Robolectric.buildActivity(MainActivity.class, send(STREAM, Stroke.writeStrokes(sent))).setup().get();
        shadowOf(getMainLooper()).idle();
        view = activity.findViewById(R.id.vectorView1);
        MainScreen.stroke(view, 150, 300, 250, 300, 350, 300);
        MainScreen.stroke(view, 150, 600, 250, 600, 350, 600);
        click(R.id.btn_paste);
        // They paste round the view centre at 205,445, 25 px above and below it.
        assertEquals("XX", inks(205, 420, 205, 470));
        click(R.id.btn_undo);
        // Undo removes both pasted strokes together and keeps the two drawn lines.
        assertEquals("XX..", inks(250, 300, 250, 600, 205, 420, 205, 470));
    }

    @Test
    public void cutAndSentStrokesPasteAndTheDebugEntrySendsTheSelection() {
        // Set before open so the menu lists the debug entries.
        prefs.edit().putString("DebugInfo2", "3").commit();
        ActivityController<MainActivity> controller = open();
        MainScreen.stroke(view, 150, 300, 250, 300, 350, 300);
        click(R.id.toolSelection);
        MainScreen.stroke(view, 130, 280, 370, 320, 370, 320);

        menu("DEBUG - send strokes");
        // The sister package is looked up before sending, and its absence shows a toast.
        assertEquals("package com.dortatix.drawmindmaps is not installed", ShadowToast.getTextOfLatestToast());
        PackageInfo sister = new PackageInfo();
        sister.packageName = "com.dortatix.drawmindmaps";
        // Installing it in the shadow package manager lets the second attempt send.
        shadowOf(activity.getPackageManager()).installPackage(sister);
        menu("DEBUG - send strokes");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dortatix.drawmindmaps.ui.MindMapActivity", sent.getComponent().getClassName());
        assertEquals(STREAM, sent.getType());
        // One stroke was selected, so one is sent.
        assertEquals(1, Stroke.readStrokes(sent.getByteArrayExtra("Strokes")).size());

        // The cut stroke pastes back as a selection at the centre.
        panel(R.id.stCut).performClick();
        assertEquals('P', editButtons().charAt(2));
        assertEquals("..", inks(250, 300, 205, 445));
        click(R.id.btn_paste);
        assertEquals(".X", inks(250, 300, 205, 445));
        // Paste turns off after one use.
        assertEquals('-', editButtons().charAt(2));
        panel(R.id.stClearSelection).performClick();

        // The strokes sent come back through the SEND intent, onto the clipboard, and paste.
        controller.newIntent(send(STREAM, sent.getByteArrayExtra("Strokes")));
        assertEquals("1 strokes copied to the clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals('P', editButtons().charAt(2));
        click(R.id.btn_paste);
        assertEquals(".X", inks(250, 300, 205, 445));
    }

    @Test
    public void nothingToUndoRedoOrPasteAndForeignOrEmptySendsChangeNothing() {
        ActivityController<MainActivity> controller = open();
        click(R.id.btn_undo);
        click(R.id.btn_redo);
        click(R.id.btn_paste);
        // With nothing to act on, the clicks change no button.
        assertEquals("---", editButtons());

        MainScreen.stroke(view, 150, 300, 250, 300, 350, 300);
        click(R.id.btn_undo);
        click(R.id.btn_undo);
        click(R.id.btn_redo);
        click(R.id.btn_redo);
        // Only one step exists, so the second undo and the second redo do nothing.
        assertEquals("U--", editButtons());
        assertEquals("X", inks(250, 300));

        List<Stroke> none = new ArrayList<>();
        controller.newIntent(send("text/plain", Stroke.writeStrokes(none)));
        // A type other than the stroke stream is ignored without a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.newIntent(send(STREAM, Stroke.writeStrokes(none)));
        assertEquals("No strokes received", ShadowToast.getTextOfLatestToast());
        // An empty stream leaves undo as it was and paste off.
        assertEquals("U--", editButtons());
    }
}
