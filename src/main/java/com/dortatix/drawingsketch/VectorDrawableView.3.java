package com.dortatix.drawingsketch;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.dortatix.pentoolbar.ToolbarLayout;
import java.util.List;

public class VectorDrawableView extends View {
  protected Context context;
  protected ScreenLayout sl;

  private Canvas screen_canvas;
  protected SharedPreferences prefs;

  protected UndoManager undoManager;

  private ToolbarLayout toolbar2;

  // 1 draw, 2 drag canvas, 3 selection, 4 selection drag, 6 selection transform, 7 selection rotate
  private int cur_mode = 1;
  private boolean eraser_active = false;
  public boolean autoSelectEnabled;

  static class PenState {
    final static String LAST_ERASER = "LastEraser";

    PenState(int c, float p, boolean e, boolean s){
      color = c;
      requestedWidth = p;
      eraserActive = e;
      eraserSoft = s;
    }
    public static PenState load(SharedPreferences prefs){
      // Same key as save() below.
      return Utils.gson.fromJson(prefs.getString(LAST_ERASER, ""), PenState.class);
    }
    public void save(SharedPreferences prefs){
      prefs.edit().putString(LAST_ERASER, Utils.gson.toJson(this)).apply();
    }

    int     color;
    float   requestedWidth;
    boolean eraserActive;
    boolean eraserSoft;
  }
  private       int      modeTemporaryChanged;
  private       int      modeBeforeTempEraser;
  private       PenState lastEraser;
  private       PenState lastPen;

  protected float screenXToAbsolute(float screen_x){
    return screen_to_absolute(screen_x, sl.x, sl.zoom, width);
  }
  protected float screenYToAbsolute(float screen_y){
    return screen_to_absolute(screen_y, sl.y, sl.zoom, height);
  }
  protected float absoluteYToScreen(float absolute_y){
    return absolute_to_screen(absolute_y, sl.y, sl.zoom, height);
  }
  protected float last_x1, last_y1;
  float start_x1, start_y1;
  protected int width, height;

  private RectF selectionRect;
  private RectF selectionTransformedRect;
  private PointF selectionStartPoint;
  private PointF selectionEndPoint;
  private List<Stroke> selectedStrokes;
  private UndoManager.UndoMoveSelection undoMoveSelection;
  private boolean sketchChanged;
  private boolean lastSelectionAutomatic;
  private int     buttonPressedOnHover;
  private int     penButtonFunction1;
  private int     penButtonFunction2;
  private float   selManupSize;
  private boolean selectionHardMode;
  private boolean snapSelectionToGrid;

  ButtonBackclickListener selectionSwitchListener;

  public interface ButtonBackclickListener {
    abstract public void select();
  }
  private boolean selectionRectEmpty;

  private boolean pen_friendly;

  private float zoom_corr;
  private String debug_text1 = "";

  @Override
	public boolean onHoverEvent(MotionEvent event) {

    final int buttonPressed = buttonPressed(event);

    // Only the transition from no button to a button counts, so holding a button while hovering
    // triggers undo once.
    if (buttonPressed != 0 && buttonPressedOnHover == 0){
      buttonPressedOnHover = buttonPressed;
      if (checkButtonVsFunction(buttonPressed, 3)){
        undo();
        return true;
      }
    }
    buttonPressedOnHover = buttonPressed;

    if (!eraser_active) return super.onHoverEvent(event);

    final int action = event.getAction();
    switch (action) {
			case MotionEvent.ACTION_HOVER_EXIT:
        // -1 marks that no hover position is shown.
        pen_x = -1;
        break;
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_HOVER_MOVE: {
        pen_x = event.getX();
        pen_y = event.getY();
			}
			break;
			default:
        return super.onHoverEvent(event);
		}
    invalidate();
		return true;
	}

  float pen_x, pen_y;

  @Override
	public boolean onTouchEvent(MotionEvent event) {

    // automatically set pen friendly mode
    if (!pen_friendly && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
      prefs.edit().putBoolean("PenFriendly", true).apply();
      pen_friendly = true;
      if (toolbar2 != null) toolbar2.initToolbar();
      Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
    }

    if (event.getPointerCount() == 0) return false;

		float x = event.getX();
		float y = event.getY();
    float pressure = event.getPressure();
    int action = event.getAction();

    if (processDragEmbeddedObject(action, x, y, event)) return true;

    if (pen_friendly) {
      switch (event.getToolType(0)) {
        case MotionEvent.TOOL_TYPE_FINGER: {
          if (event.getPointerCount() == 1 && autoSelectEnabled) {
            // select strokes near the touch point
            if (action == MotionEvent.ACTION_DOWN) {
              // A finger DOWN outside the current selection commits it and tries to pick strokes
              // under the finger; a DOWN inside drags the existing selection.
              if (selectionRectEmpty || !selectionRect.contains(x, y)) {
                if (selectedStrokes.size() != 0) fix_drag_selection();
                if (debugAutoSelect(x, y)) {
                  lastSelectionAutomatic = true;
                  renderScreen();
                  cur_mode = 4;
                } else cur_mode = 1;
              } else {
                cur_mode = 4;
              }
            }
            if (cur_mode == 4) return processSelectionDrag(action, x, y);
          }
          return processDragCanvas(action, x, y, event);
        }
        case MotionEvent.TOOL_TYPE_ERASER:
        case MotionEvent.TOOL_TYPE_STYLUS: {
          // SPen events may come with custom action codes
          if (SPenSupport.isSPenSupported(context)) {
            // Converted before the DOWN test below, so S Pen presses are recognised as
            // ACTION_DOWN.
            action = SPenSupport.convertSPenEventAction(event.getAction());
          }
          if (action == MotionEvent.ACTION_DOWN) {
            modeTemporaryChanged = 0;

            final int buttonPressed = buttonPressed(event);
            // A pen DOWN drops a finger-made selection and returns to drawing.
            if (lastSelectionAutomatic) {
              cur_mode = 1;
              lastSelectionAutomatic = false;

              if (selectedStrokes.size() != 0) fix_drag_selection();
            }

            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
              // The stylus eraser end acts as a temporary eraser with its own button code 3.
              activateTempEraser(3);
            } else if (buttonPressed != 0){
              if (buttonPressed == 1 || buttonPressed == 2){
                if (checkButtonVsFunction(buttonPressed, 1)){
                  activateTempEraser(buttonPressed);
                } else if (checkButtonVsFunction(buttonPressed, 2)){
                  modeTemporaryChanged = buttonPressed;
                  setMode(3);
                }
              }
            } else {
              if (checkButtonVsFunction(modeTemporaryChanged, 2) && !selectionRect.contains(x, y)) {
                deactivateTempEraser();
              }
            }
          }
          // ignore input while the active layer is hidden
          if (!getActiveLayer().visible) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
              Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
            return true;
          }

          switchBetweenSelectionAndDragSelection(action, x, y);

          if (cur_mode == 1) {
            if (eraser_active){
              return touchEraser(event, x, y, action);
            } else {
              return touchPen(event, x, y, pressure, action);
            }
          } else if (cur_mode == 3) {
            return processSelection(action, x, y);
          } else if (cur_mode == 4) {
            return processSelectionDrag(action, x, y);
          } else if (cur_mode == 6) {
            return processSelectionTransform(action, x, y);
          } else if (cur_mode == 7) {
            return processSelectionRotate(action, x, y);
          }
        }
      }
    } else { // not pen friendly
      switchBetweenSelectionAndDragSelection(action, x, y);

      switch (cur_mode) {
        case 3: return processSelection(action, x, y);
        case 4: return processSelectionDrag(action, x, y);
        case 6: return processSelectionTransform(action, x, y);
        case 7: return processSelectionRotate(action, x, y);
        case 1: {
          return eraser_active ? touchEraser(event, x, y, event.getAction()) : touchPen(event, x, y, pressure, event.getAction());
        }
        case 2: return processDragCanvas(action, x, y, event);
      }

      return false;
    }

    return false; // continue propagation
  }

  private boolean debugAutoSelect(float x, float y){
    final float minRadius = 5f;

    // Pick-up radius is 5 mm on screen, scaled by the current zoom.
    final float radius = (float) Utils.convertMmToPixel(context, minRadius) * sl.zoom;
    RectF highlightScreen = new RectF(x-radius, y-radius, x+radius, y+radius);
    RectF highlightAbsolute = new RectF(
      screen_to_absolute(highlightScreen.left, sl.x, sl.zoom, width),
      screen_to_absolute(highlightScreen.top, sl.y, sl.zoom, height),
      screen_to_absolute(highlightScreen.right, sl.x, sl.zoom, width),
      screen_to_absolute(highlightScreen.bottom, sl.y, sl.zoom, height));
    Layer layer = getActiveLayer();
    boolean again;
    // Repeat full passes until none is added: each catch widens the search box, so a stroke
    // earlier in the list that missed the old box may now touch the new one.
    do {
      again = false;
      for (int i = 0; i < layer.strokes.size(); i++){
        Stroke stroke = layer.strokes.get(i);

        boolean found = false;
        if (stroke.points.size() > 1){
          StrokePoint prev = stroke.points.get(0);
          for (int pi = 1; pi < stroke.points.size(); pi++) {
            StrokePoint p = stroke.points.get(pi);
            // Cheap test first: skip the segment if both ends lie on the same outer side of the
            // box, and only then run the exact screen-space crossing test.
            if (!(p.x < highlightAbsolute.left && prev.x < highlightAbsolute.left) &&
                !(highlightAbsolute.right < p.x && highlightAbsolute.right < prev.x) &&
                !(p.y < highlightAbsolute.top && prev.y < highlightAbsolute.top) &&
                !(highlightAbsolute.bottom < p.y && highlightAbsolute.bottom < prev.y) &&
                Utils.segmentCrossesRect(
                  highlightScreen,
                  absolute_to_screen(prev.x, sl.x, sl.zoom, width),
                  absolute_to_screen(prev.y, sl.y, sl.zoom, height),
                  absolute_to_screen(p.x, sl.x, sl.zoom, width),
                  absolute_to_screen(p.y, sl.y, sl.zoom, height)))
            {
              found = true;
              break;
            }
            prev = p;
          }
        }
        if (found){
          RectF boundaries = stroke.getRect(null);
          // Grow the box to the found stroke's bounds plus the same margin; radius is in screen
          // pixels, so dividing by zoom turns it into absolute units.
          highlightAbsolute.set(
            Math.min(highlightAbsolute.left,  boundaries.left - radius   / sl.zoom),
            Math.min(highlightAbsolute.top,   boundaries.top - radius    / sl.zoom),
            Math.max(highlightAbsolute.right, boundaries.right + radius  / sl.zoom),
            Math.max(highlightAbsolute.bottom, boundaries.bottom + radius/ sl.zoom)
          );
          highlightScreen = absoluteToScreen(highlightAbsolute);
          selectedStrokes.add(stroke);
          layer.strokes.remove(i);
          again = true;
          // continue scanning from the same index after the removal
          i--;
        }
      }
    } while (again);
    if (selectedStrokes.size() != 0){
      selectionRect.set(highlightScreen);
      saveSelectionBitmap(selectionRect);
      feedbackSelectionButtons();
      selectionRectEmpty = false;
    } else {
      selectionRectEmpty = true;

      // Nothing within reach: the selection stays empty and the caller falls back to draw mode.
      return false;
    }
    return true;
  }

  private void activateTempEraser(int btn){
    // Remembers the mode to return to; does nothing if already erasing or no eraser was stored.
    if (!eraser_active && lastEraser != null) {
      modeBeforeTempEraser = cur_mode;
      modeTemporaryChanged = btn;
      activatePenState(lastEraser);
    }
  }

  private void deactivateTempEraser(){
    // From draw mode, restore the saved pen; otherwise just switch back to the earlier mode.
    if (modeBeforeTempEraser == 1) {
      activatePenState(lastPen);
    } else {
      cur_mode = modeBeforeTempEraser;
      eraser_active = false;
    }
    modeTemporaryChanged = 0;
  }

  private boolean checkButtonVsFunction(int buttonPressed, int function){
    // Button 0 never matches; functions used here are 1 eraser, 2 selection, 3 undo.
    return (buttonPressed == 1 && penButtonFunction1 == function) ||
      (buttonPressed == 2 && penButtonFunction2 == function);
  }

  private int buttonPressed(MotionEvent event){
    // Stylus primary and secondary buttons both count as button 1, tertiary as button 2, none as
    // 0.
    if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) > 0) return 1;
    if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) > 0) return 1;
    if ((event.getButtonState() & MotionEvent.BUTTON_TERTIARY) > 0) return 2;
    return 0;
  }

  private void switchBetweenSelectionAndDragSelection(int action, float x, float y) {
    if (action == MotionEvent.ACTION_DOWN
      && (cur_mode == 4
      || cur_mode == 7
      || cur_mode == 6
      || cur_mode == 3)
    ){
      // Handles sit on the top corners and overlap the rect, so they are tested before the plain
      // inside test; order gives right handle (resize), left handle (rotate), then drag.
      if (!selectionRectEmpty && getSelectionManipRightRect().contains(x, y) && displaySelectionManipulators()){
        cur_mode = 6;
      } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(x, y) && displaySelectionManipulators()){
        cur_mode = 7;
      } else if (!selectionRectEmpty && selectionRect.contains(x, y)){
        cur_mode = 4;
      } else {
        // A DOWN outside the selection starts a new rubber-band selection.
        if (cur_mode == 4
          || cur_mode == 7
          || cur_mode == 6
        ) {
          cur_mode = 3;
        }
      }
    }
  }

  private RectF getSelectionManipLeftRect() {
    // Square of side 2 * selManupSize centred on the top-left corner.
    return new RectF(
      selectionRect.left - selManupSize,
      selectionRect.top - selManupSize,
      selectionRect.left + selManupSize,
      selectionRect.top + selManupSize
    );
  }

  private RectF getSelectionManipRightRect() {
    // Square of side 2 * selManupSize centred on the top-right corner.
    return new RectF(
      selectionRect.right - selManupSize,
      selectionRect.top - selManupSize,
      selectionRect.right + selManupSize,
      selectionRect.top + selManupSize
    );
  }

  private boolean processDragCanvas(int action, float x, float y, MotionEvent event) {
    // canvas panning is locked
    if (lockCanvas) return false;

    // after a three-finger gesture ignore touches until the last finger is up
    if (threeFingersDown) {
      // last finger up
      if ((event.getPointerCount() == 1 && action == MotionEvent.ACTION_UP) ||
        action == MotionEvent.ACTION_CANCEL
      ) {
        threeFingersDown = false;
      }
      return true;
    }

    // two-fingers zoom pan
    if (event.getPointerCount() > 1) return touchTwoFingers(event, x, y);

    return touchOneFinger(action, x, y);
  }

  private boolean processSelectionDrag(int action, float x, float y) {
    switch (action){
      case MotionEvent.ACTION_DOWN: {
        lastDragSelection.set(x, y);
        startDragSelection.set(lastDragSelection);
        undoMoveSelection = undoManager.createUndoMoveSelection(
          getActiveLayer(), x, y, selectedStrokes);
        break;
      }
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
      {
        if (snapSelectionToGrid && sl.grid2 > 1 && sl.zoom < 0.5){
          float step = getGridStep(sl.zoom, sl.grid2, context);
          // Snap the offset from the drag start to whole grid steps; the int cast truncates toward
          // zero, so with step 20 an offset of 47 becomes 40 and -47 becomes -40.
          x = (int) ((x - startDragSelection.x) / step) * step + startDragSelection.x;
          y = (int) ((y - startDragSelection.y) / step) * step + startDragSelection.y;
        }
        // Shift by the change since the last event, so the total shift always equals the snapped
        // offset.
        shiftSelection(x - lastDragSelection.x, y - lastDragSelection.y);
        if (action == MotionEvent.ACTION_UP) {
          // Only a drag that began with DOWN here has an undo record to finish.
          if (undoMoveSelection != null) {
            undoMoveSelection.setEndPoint(x, y, screenToAbsolute(selectionRect));
            undoManager.addAction(undoMoveSelection);
            undoMoveSelection = null;
          }
        }
        lastDragSelection.set(x, y);

        if (action == MotionEvent.ACTION_UP) {
          cur_mode = 3;
        }
        break;
      }
      default: return false;
    }
    invalidate();
    return true;
  }

  private boolean processSelection(int action, float x, float y) {
    switch (action){
      case MotionEvent.ACTION_DOWN: {
        // Starting a new selection first commits any selection still being moved.
        fix_drag_selection();
        selectionRectEmpty = false;
        selectionStartPoint.x = x;
        selectionStartPoint.y = y;
        selectionEndPoint.x = x;
        selectionEndPoint.y = y;
        return true;
      }
      case MotionEvent.ACTION_MOVE: {
        selectionEndPoint.x = x;
        selectionEndPoint.y = y;
        // Min/max keep the rect ordered whatever direction the finger drags.
        selectionRect.set(
          Math.min(selectionStartPoint.x, selectionEndPoint.x),
          Math.min(selectionStartPoint.y, selectionEndPoint.y),
          Math.max(selectionStartPoint.x, selectionEndPoint.x),
          Math.max(selectionStartPoint.y, selectionEndPoint.y)
        );
        invalidate();
        break;
      }
      case MotionEvent.ACTION_UP: {
        // save undo action
        undoManager.addUndoSelect(getActiveLayer(), screenToAbsolute(selectionRect), selectionHardMode);
        init_drag_selection(selectionRect, selectionHardMode);
        if (toolbar2 != null && toolbar2.changeToolSnapped > 0) changePenOfSelection(toolbar2.changeToolPenColor, toolbar2.changeToolPenWidth);
        renderScreen();
        sketchChanged = true;
        break;
      }
      default: return false;
    }

    return true;
  }

  private boolean processSelectionTransform(int action, float x, float y) {
    switch (action){
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE: {
        // Bottom-left corner stays put; the finger becomes the new top-right corner.
        selectionTransformedRect.set(selectionRect.left, y, x, selectionRect.bottom);
        invalidate();
        break;
      }
      case MotionEvent.ACTION_UP:
        // Recorded before the strokes change, while selectionRect still holds the original box.
        undoManager.addUndoTransformSelection(
          getActiveLayer(),
          screenToAbsolute(selectionRect),
          screenToAbsolute(getRightRect(selectionTransformedRect)),
          screenToAbsolute(selectionTransformedRect),
          selectedStrokes);
        transformSelectedStrokes(getTransformMatrix(true, selectionRect, selectionTransformedRect));
        selectionRect.set(getRightRect(selectionTransformedRect));
        saveSelectionBitmap(selectionRect);
        cur_mode = 3;
        renderScreen();
        break;
      default: return false;
    }

    return true;
  }

  double selectionRotateAngleStart, selectionRotateAngleCur;
  private boolean processSelectionRotate(int action, float x, float y) {
    switch (action){
      case MotionEvent.ACTION_DOWN:
        // Angle of the touch around the selection centre; the rotation applied is the difference
        // to this start angle.
        selectionRotateAngleStart =
          selectionRotateAngleCur = Math.atan2(y - selectionRect.centerY(), x - selectionRect.centerX());
        break;
      case MotionEvent.ACTION_MOVE: {
        selectionRotateAngleCur = Math.atan2(y - selectionRect.centerY(), x - selectionRect.centerX());
        invalidate();
        break;
      }
      case MotionEvent.ACTION_UP: {
        // Copy now, because mapRect below overwrites selectionRect in place and undo needs the old
        // box.
        RectF oldRect = new RectF(selectionRect);
        transformSelectedStrokes(getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect));
        Matrix rotateMatrix = new Matrix();
        // Screen y grows downward: moving from right of centre (0) to straight below it (pi/2)
        // rotates by +90 degrees.
        rotateMatrix.postRotate(
          (float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart),
          selectionRect.centerX(), selectionRect.centerY());
        // mapRect yields the axis-aligned bounds of the rotated box, so the selection frame grows
        // for angles other than multiples of 90 degrees.
        rotateMatrix.mapRect(selectionRect);
        saveSelectionBitmap(selectionRect);

        undoManager.addUndoRotateSelection(getActiveLayer(),
          selectionRotateAngleStart, selectionRotateAngleCur,
          screenToAbsolute(oldRect), screenToAbsolute(selectionRect),
          selectedStrokes);

        cur_mode = 3;
        renderScreen();
        break;
      }
      default: return false;
    }

    return true;
  }

  public void setModeHard(int mode) {
    // Unlike setMode, this does not commit a selection in progress.
    if (cur_mode == mode) return;
    cur_mode = mode;

    // notify the listener when switching to selection mode
    if (cur_mode == 3) {
      if (selectionSwitchListener != null) selectionSwitchListener.select();
    }
  }

  public void setMode(int mode) {
    if (mode == cur_mode) return;
    // Leaving selection or selection-drag commits the current selection first.
    if ((cur_mode == 4) || cur_mode == 3){
      fix_drag_selection();
      invalidate();
    }
    cur_mode = mode;
  }

  PointF lastDragSelection;
  PointF startDragSelection;
  public void setSelectionHardMode(boolean hard) {
    selectionHardMode = hard;
  }

  Rect dragCanvasRect;
  int mode_before_drag_canvas;
  boolean threeFingersDown = false;
  private boolean lockCanvas;
  private boolean touchOneFinger(int action, float x, float y) {
    if (action == MotionEvent.ACTION_CANCEL){
      // Reusing the last point makes shiftedX equal start_x1 (0), so a cancelled drag leaves the
      // layout unmoved.
      x = last_x1;
      y = last_y1;
    }

    // drag offset relative to the touch start
    float shiftedX = (x - (last_x1 - start_x1));
    float shiftedY = (y - (last_y1 - start_y1));

    switch (action){
      case MotionEvent.ACTION_DOWN:
        threeFingersDown = false;
        mode_before_drag_canvas = cur_mode;
        // Mode 2 lasts only for this gesture; the previous mode is restored on UP or CANCEL.
        cur_mode = 2;

        dragCanvasRect = new Rect(0, 0, width, height);
        start_x1 = 0;
        start_y1 = 0;
        last_x1 = x;
        last_y1 = y;
        zoom_corr = 1;

        if (!selectionRect.isEmpty() &&
          (
            mode_before_drag_canvas == 3 ||
              mode_before_drag_canvas == 4)) {
          // Paint the selection into the screen bitmap and hide the live rect, so it pans along
          // with the rest of the canvas image.
          drawSelectionRect(screen_canvas);
          selectionRectEmpty = true;
        }

        break;
      case MotionEvent.ACTION_MOVE: {
        dragCanvasRect = new Rect(
          (int) shiftedX,                     (int) shiftedY,
          (int) (shiftedX + width * zoom_corr), (int) (shiftedY + height * zoom_corr)
        );
        dynamicRepaintEmbeddedObjects(shiftedX, shiftedY, zoom_corr);
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        float ctx = screen_to_absolute(0, sl.x, sl.zoom, width);
        float cty = screen_to_absolute(0, sl.y, sl.zoom, height);
        sl.x = adjust_bm(shiftedX, ctx, sl.zoom * zoom_corr, this.width);
        sl.y = adjust_bm(shiftedY, cty, sl.zoom * zoom_corr, this.height);

        sl.zoom *= zoom_corr;
        report_zoom_to_parent(sl.zoom);

        // have to correct selection rect in zoomed screen coordinates
        if (!selectionRect.isEmpty() &&
          (
            (mode_before_drag_canvas == 3) ||
              (mode_before_drag_canvas == 4))) {
          // Map the screen rect into the new view: offset plus old coordinate times the zoom
          // change, e.g. shift 30, zoom_corr 2, left 50 gives 130.
          selectionRect.left = shiftedX + selectionRect.left * zoom_corr;
          selectionRect.right = shiftedX + selectionRect.right * zoom_corr;
          selectionRect.top = shiftedY + selectionRect.top * zoom_corr;
          selectionRect.bottom = shiftedY + selectionRect.bottom * zoom_corr;
          // The cached selection image only needs rebuilding when its scale changed.
          if (zoom_corr != 1) saveSelectionBitmap(selectionRect);
          selectionRectEmpty = false;
        }

        // switching off dragging mode
        cur_mode = mode_before_drag_canvas;
        debug_text1 = "";
        dragCanvasRect = null;

        renderScreen();
        return true;
      }
      default: return false;
    }
    return true;
  }
}
