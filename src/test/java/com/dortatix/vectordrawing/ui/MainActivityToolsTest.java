/*
 * Robolectric tests drive MainActivity through synthetic touches, key releases, clicks and dialog
 * buttons, then check the zoom dial's text, the layer panel's rows, toasts and the drawing file
 * written on pause. touch builds one multi-finger event, and pinch, slide and MainScreen.stroke
 * turn such events into gestures. The layer helpers read the panel as child 0 holding the rows and
 * child 1 holding the buttons. Preferences are written before an activity starts so that it reads
 * them at creation. Clicks that post work are followed by idling the main looper, so assertions
 * see the result.
 */
package com.dortatix.vectordrawing.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.vectordrawing.R;
import com.dortatix.vectordrawing.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's navigation (pan, zoom and the zoom dial), its layers panel and the pen toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityToolsTest {
    /**
     * The application's default preferences; tests set "Layers", "NumberPens" and "ActiveTool"
     * here before building the activity that reads them.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** One event with a finger at each x,y pair. */
    private static void touch(View view, int action, float... xy) {
        // One finger per x,y pair; an odd trailing value is ignored, so touch(v, MOVE, 10, 20, 30,
        // 40) yields two fingers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids equal the pointer index, so the first finger keeps id 0 from ACTION_DOWN through
            // the two-finger events, and the view can track it as the same finger.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Down time and event time are both the current uptime.
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are metaState 0, buttonState 0, x and y precision 1,
        // deviceId 0, edgeFlags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatch runs synchronously, so the event can go back to the pool right after; nothing
        // may use it once recycled.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers down on one row at x a and b, moved apart to c and d, then lifted. */
    private static void pinch(View view, float y, float a, float b, float c, float d) {
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP name
        // the second finger rather than the first.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, a, y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, a, y, b, y);
        touch(view, MotionEvent.ACTION_MOVE, c, y, d, y);
        touch(view, MotionEvent.ACTION_POINTER_UP | second, c, y, d, y);
        // After the second finger lifts, the final ACTION_UP carries only the first finger.
        touch(view, MotionEvent.ACTION_UP, c, y);
        // Runs whatever the gesture posted to the main thread, so the dial text read next is
        // current.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sends only the release half of a key press; the assertions after each call expect the
     * activity to act on that alone.
     */
    private static void keyUp(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Pauses the activity, so that it saves, and reads the drawing back once its file holds that many strokes. */
    private static VectorData pauseAndLoad(ActivityController<MainActivity> controller, int strokes) throws Exception {
        MainActivity activity = controller.get();
        // The file that a pause writes: the default root folder joined with the sketch's drawing
        // name.
        String name = Utils.getDefaultRootFolder(activity) + File.separator + activity.vectorSketch.getDrawingName();
        // Pausing is what makes the activity save the drawing.
        controller.pause();
        VectorData saved = new VectorData();
        // The condition reloads the file each time and holds once the strokes across all layers
        // number exactly strokes.
        MainScreen.await(() -> {
            saved.load(name);
            return colours(saved).size() == strokes;
        });
        return saved;
    }

    /**
     * Flattens stroke colours layer by layer, then stroke by stroke; the list's size is the total
     * stroke count that pauseAndLoad waits for.
     */
    private static List<Integer> colours(VectorData drawing) {
        List<Integer> colours = new ArrayList<>();
        for (Layer layer : drawing.vectorData) for (int i = 0; i < layer.strokes.size(); i++) colours.add(layer.strokes.get(i).c);
        return colours;
    }

    /**
     * Idles first, so a dialog opened by posted work exists before the latest one is taken.
     */
    private static Dialog dialog() {
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void longClick(View view) {
        view.performLongClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The i-th button of the colour dialog's button row. It does not run the looper first: under
     * Robolectric the sliders dialog lays itself out again on every frame once a label has moved.
     */
    private static void colourButton(int i) {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.buttonPanel)).getChildAt(i).performClick();
        // Idles only after the click, so the result of the button is applied before the caller
        // continues.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The view holder exists only once the RecyclerView has laid out row i; otherwise
     * findViewHolderForAdapterPosition returns null and the click throws.
     */
    private static void palette(int i) {
        RecyclerView palette = dialog().findViewById(R.id.rvPalette);
        palette.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    /** Drags a seek bar's thumb to its left or right end. */
    private static void slide(View seekBar, boolean right) {
        // An x far past the right edge, or just left of the start, lets the seek bar clamp the
        // thumb to that end whatever its width.
        touch(seekBar, MotionEvent.ACTION_DOWN, right ? 10000 : -1, 0);
        touch(seekBar, MotionEvent.ACTION_UP, right ? 10000 : -1, 0);
    }

    /** The layer panel's i-th row, the top layer first: its check box, then its name. */
    private static ViewGroup row(ViewGroup panel, int i) {
        // Child 0 of the panel is the list of rows; child 1 is the button row used by layerButton.
        return (ViewGroup) ((ViewGroup) panel.getChildAt(0)).getChildAt(i);
    }

    private static String layerNames(ViewGroup panel) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) panel.getChildAt(0)).getChildCount(); i++) {
            // Child 1 of each row is the name, giving strings such as "[Layer 1, Layer]", top
            // layer first.
            names.add(((TextView) row(panel, i).getChildAt(1)).getText().toString());
        }
        return names.toString();
    }

    private static boolean shown(ViewGroup panel, int i) {
        // A checked box means the layer is shown.
        return ((CompoundButton) row(panel, i).getChildAt(0)).isChecked();
    }

    private static String info(ViewGroup panel) {
        // The INFO button opens a dialog whose message lists the layers bottom first as number,
        // name, visibility and stroke count, with "<<" after the selected layer.
        layerButton(panel, INFO);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void layerButton(ViewGroup panel, int i) {
        ((ViewGroup) panel.getChildAt(1)).getChildAt(i).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Positions of the buttons within the panel's button row.
     */
    private static final int ADD = 0, DELETE = 1, UP = 2, DOWN = 3, INFO = 4;

    @Test
    public void navigate_twoFingersPanAndZoom_dialShowsAndResets_keysPanAndZoom() throws Exception {
        // The controller is kept so the test can pause later and read the saved file.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View sketch = activity.vectorSketch;
        TextView dial = activity.findViewById(R.id.tv_zoom_reset);
        MainScreen.stroke(sketch, 100, 100, 150, 120, 200, 150);
        // With the drag tool on, the two-finger gesture pans and zooms instead of drawing; the
        // stroke beforehand gives the drawing something to save.
        activity.findViewById(R.id.toolDragCanvas).performClick();

        // Fingers 100 px apart spread to 200 px, their midpoint moving 50 px right.
        float mid = sketch.getWidth() / 2f;
        // Worked out: the finger gap goes from 100 to 200 px, so zoom doubles to 200%; the
        // midpoint goes from mid to mid+50, a 50 px pan.
        pinch(sketch, sketch.getHeight() / 2f, mid - 50, mid + 50, mid - 50, mid + 150);
        assertEquals("200%", dial.getText().toString());
        dial.performClick();
        // Advancing the clock by 400 ms lets the reset finish before the dial is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("100%", dial.getText().toString());

        keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        keyUp(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        keyUp(activity, KeyEvent.KEYCODE_EQUALS);
        keyUp(activity, KeyEvent.KEYCODE_EQUALS);
        // Each "=" multiplies by 1.2: 100% becomes 120% and then 144%; "-" divides by 1.2, back to
        // 120%, which is the saved zoom of 1.2.
        assertEquals("144%", dial.getText().toString());
        keyUp(activity, KeyEvent.KEYCODE_MINUS);
        assertEquals("120%", dial.getText().toString());
        // The pan of 50 px at 200% is 25 px at 100%; each arrow key adds 25 px.
        VectorData saved = pauseAndLoad(controller, 1);
        assertEquals(50f, saved.layout.x, 0.01f);
        assertEquals(25f, saved.layout.y, 0.01f);
        assertEquals(1.2f, saved.layout.zoom, 0.001f);
    }

    @Test
    public void zoomDial_atHundredPercentFitsTheStrokesOrSaysThereAreNone_pinchStopsAt10000Percent() {
        // This test needs no controller because nothing is saved.
        MainActivity activity = MainScreen.start();
        View sketch = activity.vectorSketch;
        TextView dial = activity.findViewById(R.id.tv_zoom_reset);
        dial.performClick();
        // On an empty drawing the dial only shows a toast and keeps 100%.
        assertEquals("no strokes in sight", ShadowToast.getTextOfLatestToast());
        assertEquals("100%", dial.getText().toString());

        MainScreen.stroke(sketch, 150, 300, 200, 320, 250, 350);
        dial.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // With a stroke on screen, the dial fits it, so the zoom moves off 100%.
        assertNotEquals("100%", dial.getText().toString());

        activity.findViewById(R.id.toolDragCanvas).performClick();
        // The gap grows from 1 px to 400 px, a factor of 400 on top of the fitted zoom, which the
        // dial shows capped at 10000%.
        pinch(sketch, 400, 200, 201, 0, 400);
        assertEquals("10000%", dial.getText().toString());
    }

    @Test
    public void zoomDial_resetRepaintsEmbeddedObjectsAtTheFinalZoom() {
        // An array, so the anonymous subclass can write the scale it was given.
        float[] painted = {0};
        // The subclass starts with sl.zoom at 2 and records each scale passed to
        // repaintEmbeddedObjects.
        VectorDrawableView sketch = new VectorDrawableView(MainScreen.start()) {
            { sl.zoom = 2; }

            @Override
            protected void repaintEmbeddedObjects(float tx, float ty, float scale) {
                painted[0] = scale;
            }
        };
        sketch.action_reset_zoom();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // After the reset has run, the last recorded scale is 1, the final zoom, rather than a
        // value partway through.
        assertEquals(1f, painted[0], 0);
    }

    @Test
    public void layers_addMoveHideDeleteSelectInfo_undoable() throws Exception {
        // With "Layers" true the activity shows the layer panel.
        prefs.edit().putBoolean("Layers", true).apply();
        MainActivity activity = MainScreen.start();
        ViewGroup panel = activity.findViewById(R.id.layersPanel);
        View undo = activity.findViewById(R.id.btn_undo);
        View redo = activity.findViewById(R.id.btn_redo);
        assertEquals(View.VISIBLE, panel.getVisibility());

        layerButton(panel, ADD);
        // ADD puts the new "Layer 1" on top and selects it, so the next stroke lands there, as the
        // INFO line with one stroke and "<<" shows later.
        assertEquals("[Layer 1, Layer]", layerNames(panel));
        MainScreen.stroke(activity.vectorSketch, 100, 100, 150, 120, 200, 150);
        // DOWN and UP move the selected layer one place.
        layerButton(panel, DOWN);
        assertEquals("[Layer, Layer 1]", layerNames(panel));
        layerButton(panel, UP);
        assertEquals("[Layer 1, Layer]", layerNames(panel));
        undo.performClick();
        assertEquals("[Layer, Layer 1]", layerNames(panel));
        redo.performClick();
        assertEquals("[Layer 1, Layer]", layerNames(panel));
        // Hiding the top layer, then undoing and redoing that.
        row(panel, 0).getChildAt(0).performClick();
        // Worked out: the bottom "Layer" is visible with 0 strokes, and the top "Layer 1" is
        // hidden, holds the stroke and is selected.
        assertTrue(info(panel).contains("1 [Layer] visible 0 \n2 [Layer 1] hidden 1 <<"));
        undo.performClick();
        assertTrue(shown(panel, 0));
        redo.performClick();
        assertFalse(shown(panel, 0));

        // DELETE removes the selected layer, and undo brings it back in its place.
        layerButton(panel, DELETE);
        assertEquals("[Layer]", layerNames(panel));
        undo.performClick();
        assertEquals("[Layer 1, Layer]", layerNames(panel));
        // Selecting the bottom layer by its name: the next stroke goes there.
        row(panel, 1).getChildAt(1).performClick();
        MainScreen.stroke(activity.vectorSketch, 100, 300, 150, 320, 200, 350);
        // The bottom layer now has 1 stroke and is selected; Layer 1 is still hidden with its own
        // stroke.
        assertTrue(info(panel).contains("1 [Layer] visible 1 <<\n2 [Layer 1] hidden 1 \n"));
    }

    @Test
    public void layers_undoOfAddAndRedoOfDeleteActOnThatLayer_theLastLayerStays() {
        prefs.edit().putBoolean("Layers", true).apply();
        MainActivity activity = MainScreen.start();
        ViewGroup panel = activity.findViewById(R.id.layersPanel);
        layerButton(panel, DELETE);
        // Deleting the only layer is refused with a toast and leaves the list unchanged.
        assertEquals("Last layer can't be deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("[Layer]", layerNames(panel));

        layerButton(panel, ADD);
        // The bottom layer is selected before the undo, yet undoing the add still removes Layer 1,
        // not the selected layer.
        row(panel, 1).getChildAt(1).performClick();
        activity.findViewById(R.id.btn_undo).performClick();
        assertEquals("[Layer]", layerNames(panel));
        activity.findViewById(R.id.btn_redo).performClick();
        assertEquals("[Layer 1, Layer]", layerNames(panel));
        // Likewise a redone delete removes the layer that was deleted.
        layerButton(panel, DELETE);
        activity.findViewById(R.id.btn_undo).performClick();
        // Selecting "Layer" here does not change which layer the redone delete removes: Layer 1
        // goes again.
        row(panel, 1).getChildAt(1).performClick();
        activity.findViewById(R.id.btn_redo).performClick();
        assertEquals("[Layer]", layerNames(panel));
    }

    @Test
    public void layers_strokesOnlyOnAnAddedLayerAreSaved() throws Exception {
        prefs.edit().putBoolean("Layers", true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        layerButton(controller.get().findViewById(R.id.layersPanel), ADD);
        MainScreen.stroke(controller.get().vectorSketch, 100, 300, 200, 300, 300, 300);
        // Saved layers are bottom first, so index 1 is the added layer and holds the only stroke.
        assertEquals(1, pauseAndLoad(controller, 1).vectorData.get(1).strokes.size());
    }

    @Test
    public void penToolbar_selectsPensErasersSelectionAndDrag_activeToolComesBackAfterRestart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View sketch = activity.vectorSketch;
        ViewGroup pens = activity.findViewById(R.id.toolsGroupPens);
        CompoundButton eraser = activity.findViewById(R.id.toolEraser1);
        CompoundButton selection = activity.findViewById(R.id.toolSelection);
        CompoundButton drag = activity.findViewById(R.id.toolDragCanvas);

        MainScreen.stroke(sketch, 100, 300, 200, 300, 300, 300);
        // Picks the second pen, whose colour is the one the saved drawing keeps.
        pens.getChildAt(1).performClick();
        MainScreen.stroke(sketch, 100, 500, 200, 500, 300, 500);
        eraser.performClick();
        // The eraser stroke crosses the first stroke at x 150, removing it and leaving only the
        // second pen's stroke.
        MainScreen.stroke(sketch, 150, 250, 150, 300, 150, 350);
        selection.performClick();
        MainScreen.stroke(sketch, 50, 450, 200, 500, 350, 550);
        // Dragging a selection over the remaining stroke brings up the cut tool.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stCut).getVisibility());
        drag.performClick();
        MainScreen.stroke(sketch, 200, 700, 200, 720, 200, 740);
        // The tools form one group: picking drag unchecks selection and eraser.
        assertTrue(drag.isChecked() && !selection.isChecked() && !eraser.isChecked());

        VectorData saved = pauseAndLoad(controller, 1);
        assertEquals("[" + 0xFFD32F2F + "]", colours(saved).toString());
        // The drag stroke from y 700 to 740 pans the canvas by 40 px at 100% zoom.
        assertEquals(40f, saved.layout.y, 0.01f);
        controller.stop().destroy();
        MainActivity again = MainScreen.start();
        // The active tool is restored when a fresh activity starts.
        assertTrue(((CompoundButton) again.findViewById(R.id.toolDragCanvas)).isChecked());
    }

    @Test
    public void penToolbar_addAPenThatComesBackAfterARestart_recolourItWithPaletteAndSliders_removeIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup pens = controller.get().findViewById(R.id.toolsGroupPens);
        // The new-pen button follows the six pens; the palette's sixth colour is brown.
        pens.getChildAt(6).performClick();
        palette(5);
        // Button 2 accepts the new pen, so the group goes from 7 children to 8: seven pens and the
        // new-pen button.
        colourButton(2);
        assertEquals(8, pens.getChildCount());
        MainScreen.stroke(controller.get().vectorSketch, 100, 300, 200, 300, 300, 300);
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pens = controller.get().findViewById(R.id.toolsGroupPens);
        // The added pen is still at index 6 and still selected after the restart.
        assertTrue(((CompoundButton) pens.getChildAt(6)).isChecked());
        // Long-press on the selected pen edits it; the sliders take its saturation to 0.
        longClick(pens.getChildAt(6));
        // Button 0 switches to the sliders, and button 3 below is Ok.
        colourButton(0);
        slide(dialog().findViewById(R.id.sbSat), false);
        colourButton(3);
        MainScreen.stroke(controller.get().vectorSketch, 100, 500, 200, 500, 300, 500);

        longClick(pens.getChildAt(6));
        // Button 1 removes the pen being edited, so the group shrinks back to 7.
        colourButton(1);
        assertEquals(7, pens.getChildCount());
        // The first pen takes over from the removed one, also after a restart.
        assertTrue(((CompoundButton) pens.getChildAt(0)).isChecked());
        MainScreen.stroke(controller.get().vectorSketch, 100, 700, 200, 700, 300, 700);
        int first = controller.get().getResources().getIntArray(R.array.default_pen_colors)[0];
        // Three strokes in order: the palette colour, the same pen after saturation 0, then the
        // first default pen after the removal.
        assertEquals("[" + 0xFF795548 + ", " + 0xFF797979 + ", " + first + "]", colours(pauseAndLoad(controller, 3)).toString());
        controller.stop().destroy();
        assertTrue(((CompoundButton) ((ViewGroup) MainScreen.start().findViewById(R.id.toolsGroupPens)).getChildAt(0)).isChecked());
    }

    @Test
    public void penToolbar_widthFromThePreview_settingsMoveTheToolbarAndSwitchTheWidthDisplay() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View sketch = activity.vectorSketch;
        MainScreen.stroke(sketch, 100, 300, 200, 300, 300, 300);
        activity.findViewById(R.id.toolPenPreview).performClick();
        // The preview opens the width dialog; the slider at its right end makes the next stroke
        // ten times as wide as the first.
        slide(dialog().findViewById(R.id.dialogThicknessSeekbar), true);
        MainScreen.stroke(sketch, 100, 500, 200, 500, 300, 500);

        activity.findViewById(R.id.ivManageToolbar).performClick();
        Dialog settings = dialog();
        ((CompoundButton) settings.findViewById(R.id.rbTbPosBottom)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.rbPnWdCircleSize)).setChecked(true);
        ((AlertDialog) settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling applies the accepted settings before the toolbar's parent is checked.
        shadowOf(getMainLooper()).idle();
        // A bottom position moves the toolbar into the bottomPosition container.
        assertEquals(activity.findViewById(R.id.bottomPosition), activity.toolbar.getParent());
        List<Layer> layers = pauseAndLoad(controller, 2).vectorData;
        assertEquals(10 * layers.get(0).strokes.get(0).w, layers.get(0).strokes.get(1).w, 0.01f);
        // Showing widths on the pen icons hides the separate pen preview.
        assertEquals(View.GONE, activity.findViewById(R.id.toolPenPreview).getVisibility());
    }

    @Test
    public void penToolbar_widthsOnThePenIconsKeepEachPensWidthAfterARestart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainScreen.stroke(controller.get().vectorSketch, 100, 300, 200, 300, 300, 300);
        controller.get().findViewById(R.id.ivManageToolbar).performClick();
        Dialog settings = dialog();
        ((CompoundButton) settings.findViewById(R.id.rbPnWdCircleSize)).setChecked(true);
        ((AlertDialog) settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The selected pen's dialog: its width slider to the right end, then Ok.
        longClick(((ViewGroup) controller.get().findViewById(R.id.toolsGroupPens)).getChildAt(0));
        slide(dialog().findViewById(R.id.dialogThicknessSeekbar), true);
        colourButton(3);
        // Restarting checks that the width stored with the pen survives.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainScreen.stroke(controller.get().vectorSketch, 100, 500, 200, 500, 300, 500);
        List<Layer> layers = pauseAndLoad(controller, 2).vectorData;
        // The stroke drawn after the restart uses the saved width, ten times the first stroke's.
        assertEquals(10 * layers.get(0).strokes.get(0).w, layers.get(0).strokes.get(1).w, 0.01f);
    }

    @Test
    public void penToolbar_penCountStaysBetween2And20_savedToolOutOfRangeFallsBackToFirstPen() {
        // Two pens and an active tool of 99, which is beyond every tool, so the first pen is
        // selected.
        prefs.edit().putString("NumberPens", "2").putInt("ActiveTool", 99).apply();
        MainActivity activity = MainScreen.start();
        ViewGroup pens = activity.findViewById(R.id.toolsGroupPens);
        assertTrue(((CompoundButton) pens.getChildAt(0)).isChecked());
        longClick(pens.getChildAt(0));
        // Sliders, Cancel and Ok: no Remove.
        assertEquals(3, ((ViewGroup) dialog().findViewById(R.id.buttonPanel)).getChildCount());

        prefs.edit().putString("NumberPens", "20").apply();
        ViewGroup twenty = MainScreen.start().findViewById(R.id.toolsGroupPens);
        // With 20 pens, child 20 is the new-pen button, hidden because no more pens can be added.
        assertEquals(View.GONE, twenty.getChildAt(20).getVisibility());
    }
}
