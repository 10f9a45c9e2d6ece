package com.dortatix.drawingsketch;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import com.dortatix.drawingsketch.data.VectorData;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// This file shows part of the VectorDrawableView class. This part handles two-finger zoom and pan,
// eraser and pen strokes, splitting strokes when erasing, and selecting and moving strokes.
// Members used here but declared in other parts:
//   private void absolute_to_screen(StrokePoint point, PointF out)
//   private boolean checkButtonVsFunction(int mode, int function)
//   private void deactivateTempEraser()
//   private boolean touchOneFinger(int action, float lastX1, float lastY1)
//   private void feedbackSelectionButtons()
//   private void renderPartScreen(RectF area)
//   private RectF screenRect2Render()
//   private int segmentCrossesRectEraser(Rect rect, float x1, float y1, float x2, float y2, PointF a, PointF b)
//   private void record_line(float x, float y, float pressure, int action, boolean finished)
//   private void expandDirtyRect(float x, float y, float pressure, boolean finished, RectF area)
//   private Layer getActiveLayer()
//   private void report_zoom_to_parent(float zoom)
//   public void EXPERIMENTALbuildStrokesCache()
//   private RectF absoluteToScreen(RectF rect)
//   protected static float absolute_to_screen(float value, float offset, float zoom, float size)
//   protected static float screen_to_absolute(float value, float offset, float zoom, float size)
//   protected void dynamicRepaintEmbeddedObjects(float x, float y, float zoom)
public class VectorDrawableView extends View {
    protected ScreenLayout sl;
    boolean threeFingersDown = false;
    Bitmap selection_bm = null;

    private Layer activeLayer;
    protected Context context;
    Rect dragCanvasRect;
    protected int width;
    protected int height;
    private int modeTemporaryChanged;
    private Paint paint_path_record;
    private Canvas screen_canvas;
    private List<Stroke> selectedStrokes;
    private boolean sketchChanged;
    protected UndoManager undoManager;

    private boolean touchTwoFingers(MotionEvent event, float x1, float y1) {
        if(threeFingersDown) return false;
        final int pointerIndex1 = 0;
        final int pointerIndex2 = 1;
        float x2 = event.getX(pointerIndex2);
        float y2 = event.getY(pointerIndex2);

        int pid = event.getAction() & MotionEvent.ACTION_MASK;

        // The last known positions make mult 1, so a cancel adds no movement or zoom from this
        // event.
        if(pid == MotionEvent.ACTION_CANCEL) {
            x1 = last_x1;
            y1 = last_y1;
            x2 = last_x2;
            y2 = last_y2;
        }

        // Scale since the anchor positions in last_*. ACTION_MOVE returns before they are updated
        // at the end, so they change only on pointer down and up. zoom_corr*mult is therefore the
        // whole pending pinch scale on top of sl.zoom.
        float mult = (float)(Math.hypot(x2-x1, y2-y1) / Math.hypot(last_x2-last_x1, last_y2-last_y1));

        // keep the resulting zoom between 0.1 and 100
        if(sl.zoom*zoom_corr*mult < 0.1f) {
            // For example, sl.zoom 1 and zoom_corr 2 with mult 60 gives 120, so mult becomes 100/2
            // = 50.
            mult = 0.1f/(sl.zoom*zoom_corr);
        }else if (sl.zoom*zoom_corr*mult > 100.0f) {
            mult = 100.0f/(sl.zoom*zoom_corr);
        }

        float cx1 = (last_x2+last_x1)/2;
        float cy1 = (last_y2+last_y1)/2;
        float cx2 = (x2+x1)/2;
        float cy2 = (y2+y1)/2;

        // Keeps the content under the old finger midpoint under the new midpoint. The old offset
        // from midpoint to canvas origin is scaled by the total pending scale and re-anchored at
        // the new midpoint.
        final float new_start_x1 = cx2 - (cx1-start_x1)*zoom_corr*mult;
        final float new_start_y1 = cy2 - (cy1-start_y1)*zoom_corr*mult;

        // A third finger commits the pending pan and zoom and cancels any one-finger action. Later
        // calls return false until threeFingersDown is cleared.
        if(event.getPointerCount() > 2) {
            threeFingersDown = true;
            start_x1 = new_start_x1;
            start_y1 = new_start_y1;
            zoom_corr = zoom_corr*mult;
            touchOneFinger(MotionEvent.ACTION_CANCEL, last_x1, last_y1);
        }

        switch (pid) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Rebases on the finger that was already down: pointer 0 when pointer 1 is new,
                // otherwise pointer 1. With zoom_corr 1 this reduces to start_x1 + (x1 - last_x1),
                // a plain pan by that finger's travel.
                if(event.getActionIndex() == pointerIndex2) {
                    start_x1 = (x1 - (last_x1 - start_x1) - cx2 + cx2*zoom_corr)/zoom_corr;
                    start_y1 = (y1 - (last_y1 - start_y1) - cy2 + cy2*zoom_corr)/zoom_corr;
                }else{
                    start_x1 = (x2 - (last_x1 - start_x1) - cx2 + cx2*zoom_corr)/zoom_corr;
                    start_y1 = (y2 - (last_y1 - start_y1) - cy2 + cy2*zoom_corr)/zoom_corr;
                }
            }break;

            case MotionEvent.ACTION_MOVE: {
                // Where the cached screen image is drawn during the gesture: the origin is the new
                // start and the size is scaled by the total pending scale.
                dragCanvasRect = new Rect((int)new_start_x1, (int)new_start_y1,
                        (int)(new_start_x1 + width*zoom_corr*mult),
                        (int)(new_start_y1 + height*zoom_corr*mult));
                report_zoom_to_parent(sl.zoom*zoom_corr*mult);
                dynamicRepaintEmbeddedObjects(new_start_x1, new_start_y1, zoom_corr*mult);
                invalidate();
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                // Commits the pending scale into zoom_corr. The remaining finger becomes the
                // one-finger anchor; if pointer 0 lifted, that finger is at x2.
                start_x1 = new_start_x1;
                start_y1 = new_start_y1;
                zoom_corr = zoom_corr*mult;
                if(event.getActionIndex() == pointerIndex1) {
                    last_x1 = x2;
                    last_y1 = y2;
                }else{
                    last_x1 = x1;
                    last_y1 = y1;
                }
                if(pid == MotionEvent.ACTION_CANCEL) {
                    touchOneFinger(pid, last_x1, last_y1);
                }
                invalidate();
                return true;
            }
            default:
                return false;
        }
        // Reached only after ACTION_DOWN or ACTION_POINTER_DOWN. These positions are the anchor
        // for the following moves.
        last_x1 = x1;
        last_y1 = y1;
        last_x2 = x2;
        last_y2 = y2;

        invalidate();
        return true;
    }

    private RectF dirtyRect, dirtyRect2;
    private boolean pen_friendly;
    private boolean vary_pen_size_finger;
    private List<Stroke> strokesCache;
    private long last_draw_t;
    float last2_draw_x1, last2_draw_y1;
    float last2_draw_p;
    float pen_x, pen_y;

    private UndoManager.UndoErase undoEraser;
    private boolean eraserSoft;

    private int lastCounter;

    private boolean touchEraser(MotionEvent event, float x1, float y1, int pid){
        switch (pid) {
            case MotionEvent.ACTION_DOWN:
                EXPERIMENTALbuildStrokesCache();
                expandDirtyRect(x1, y1, 1.0f, true, dirtyRect);
                expandDirtyRect(x1, y1, 1.0f, true, dirtyRect2);
                // All changes of one erase gesture go into a single undo step.
                undoEraser = undoManager.createUndoErase(activeLayer);
                return true;
            case MotionEvent.ACTION_MOVE:
                pen_x = x1;
                pen_y = y1;

                // Batched samples between events are erased too, so a fast swipe leaves no gaps.
                for (int h = 0; h < event.getHistorySize(); h++) {

                    float x = event.getHistoricalX(h);
                    float y = event.getHistoricalY(h);

                    expandDirtyRect(x, y, 1.0f, false, dirtyRect);
                    debug_eraser(x, y);
                }
                expandDirtyRect(pen_x, pen_y, 1.0f, false, dirtyRect);
                expandDirtyRect(pen_x, pen_y, 1.0f, false, dirtyRect2);
                debug_eraser(pen_x, pen_y);
                
                invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                // After invalidating, dirtyRect is restarted at the current position for the next
                // move, as on down.
                expandDirtyRect(pen_x, pen_y, 1.0f, true, dirtyRect);
                return true;
            case MotionEvent.ACTION_UP:
                pen_x = -1;
                // Set only by a down event, so a lift without a matching down adds no undo step.
                if(undoEraser != null) {
                    undoEraser.postProcessing(activeLayer);
                    undoManager.addAction(undoEraser);
                    undoEraser = null;
                }
                renderPartScreen(dirtyRect2);
                sketchChanged = true;
                // The temporary eraser ends on lift when the current mode maps a button to
                // function 1, or when the stylus eraser end was used.
                if(checkButtonVsFunction(modeTemporaryChanged, 1)
                        || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                    deactivateTempEraser();
                }
                return true;
            default:
                return false;
        }
    }

    private boolean touchPen(MotionEvent event, float x, float y, float pressure, int pid) {
        if(!pen_friendly && vary_pen_size_finger) {
            // drawing with a finger: the faster the movement, the thinner the line
            double velocity;
            if(pid == MotionEvent.ACTION_DOWN) {
                last_draw_t = System.currentTimeMillis();
                // A fixed start speed of 5 gives the first point a pressure of 0.2.
                velocity = 5.0;
            }else{
                long now = System.currentTimeMillis();
                // Elapsed time is spread over the batched samples, for example 20 ms with 3
                // historical samples gives 5 ms each.
                float dt = (float)(now - last_draw_t) / (event.getHistorySize() + 1);
                last_draw_t = now;
                double dist = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                // With no elapsed time the raw distance is used as the speed.
                if(dt != 0.0f) {
                    dist /= dt;
                }
                // Exponential smoothing with weight 0.1 on the new speed. For example, 30 px over
                // 5 ms is 6 px/ms; with a previous velocity of 2 this gives 0.6 + 1.8 = 2.4, so
                // pressure is about 0.42.
                velocity = dist*0.1 + 0.9*lastVelocity;
            }
            pressure = (float)Math.min(1.0/velocity, 1.0);
            lastVelocity = velocity;
        }

        switch (pid) {
            case MotionEvent.ACTION_DOWN:
                record_line(x, y, pressure, pid, true);
                expandDirtyRect(x, y, pressure, true, dirtyRect2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // dirtyRect starts at the previous point so the joint between the old and new
                // segments is repainted.
                expandDirtyRect(last2_draw_x1, last2_draw_y1, last2_draw_p, true, dirtyRect);
                expandDirtyRect(x, y, pressure, false, dirtyRect);
                for (int h = 0; h < event.getHistorySize(); h++) {
                    float hx = event.getHistoricalX(h);
                    float hy = event.getHistoricalY(h);
                    // Historical pressure is read only in pen mode; otherwise the computed
                    // pressure is reused for every batched sample.
                    float hp = pen_friendly ? event.getHistoricalPressure(h) : pressure;
                    expandDirtyRect(hx, hy, hp, false, dirtyRect);
                    record_line(hx, hy, hp, pid, true);
                }
                record_line(x, y, pressure, pid, true);
                expandDirtyRect(x, y, pressure, false, dirtyRect2);
                // On lift the whole stroke area collected in dirtyRect2 is rendered; a move only
                // invalidates this event's area.
                if(pid == MotionEvent.ACTION_UP) {
                    renderPartScreen(dirtyRect2);
                }else{
                    invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                }
                sketchChanged = true;
                return true;
            default:
                return false;
        }
    }

    private float pen_width;
    private float zoom_corr;

    private void debug_eraser(float x, float y){
        float real_pen_width = RenderUtils.pressureToWidth(1.0f, pen_width, sl.zoom);

        // Eraser square centered on the touch point in screen pixels, sized from pressureToWidth
        // at full pressure. Its absolute copy is used only for the rejection test below.
        Rect rect = new Rect((int)(x-real_pen_width/2), (int)(y-real_pen_width/2), 
                                 (int)(x+real_pen_width/2), (int)(y+real_pen_width/2));
        RectF rectAbsolute = new RectF(screen_to_absolute(rect.left, sl.x, sl.zoom, width), 
                         screen_to_absolute(rect.top, sl.y, sl.zoom, height),
                         screen_to_absolute(rect.right, sl.x, sl.zoom, width), 
                         screen_to_absolute(rect.bottom, sl.y, sl.zoom, height));

        PointF intersection1 = new PointF();
        PointF intersection2 = new PointF();

        Layer l = getActiveLayer();
        for(int i = 0; i<strokesCache.size(); i+=1){
            Stroke strok = strokesCache.get(i);
            float strokeWidth = strok.w * 1.5f;

            if(strok.points.size() > 1) {
                StrokePoint point = strok.points.get(0);
                float x1 = point.x;
                float y1 = point.y;
                float pressure1 = point.p;

                float x2, y2, pressure2;
                int collision;
                for (int j = 1; j < strok.points.size(); j += 1) {

                    point = strok.points.get(j);
                    x2 = point.x;
                    y2 = point.y;
                    pressure2 = point.p;

                    // Cheap rejection in absolute coordinates: a segment with both ends past the
                    // same side of the eraser square cannot touch it, so it skips the screen
                    // conversion and the exact test.
                    if( (x1<rectAbsolute.left && x2<rectAbsolute.left) ||
                            (rectAbsolute.right < x1 && rectAbsolute.right < x2) ||
                            (y1<rectAbsolute.top && y2<rectAbsolute.top) ||
                            (rectAbsolute.bottom < y1 && rectAbsolute.bottom < y2) ){
                        x1 = x2;
                        y1 = y2;
                        pressure1 = pressure2;
                        continue;
                    }

                    float realx1 = absolute_to_screen(x1, sl.x, sl.zoom, width);
                    float realy1 = absolute_to_screen(y1, sl.y, sl.zoom, height);
                    float realx2 = absolute_to_screen(x2, sl.x, sl.zoom, width);
                    float realy2 = absolute_to_screen(y2, sl.y, sl.zoom, height);

                    collision = segmentCrossesRectEraser(rect, realx1, realy1, realx2, realy2,
                            intersection1, intersection2);
                    Stroke newStroke = null;

                    if (!eraserSoft) {
                        //all or nothing eraser
                        if(collision != 1){
                            undoEraser.markDown(strok, null);
                            final RectF wayToClean = absoluteToScreen(strok.getRect(null));

                            strok.points.clear();
                            strok.tmpCalculate = false;

                            // The old stroke area is repainted on a one-thread executor that is
                            // shut down after this single task.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> renderPartScreen(wayToClean));
                            executor.shutdown();
                        }
                    }else {
                        switch (collision) {
                            case 2: // whole segment under the eraser
                                RenderUtils.draw_line2(screen_canvas, realx1, realy1, pressure1,
                                        realx2, realy2, pressure2, strokeWidth, 0,
                                        paint_path_record, false, sl.zoom);

                                newStroke = new Stroke(strok.w, strok.c);
                                lastCounter = VectorData.numerateStrokeContinue(strok, lastCounter);
                                lastCounter = VectorData.numerateStrokeContinue(newStroke, lastCounter);

                                // Keeps points 0..j-1 in strok and moves j onward into newStroke,
                                // dropping the erased segment between them. strok now has j
                                // points, so this inner loop ends; the tail is still checked in
                                // this pass because movePoints appends it to strokesCache.
                                movePoints(l, newStroke, strok, j);
                                undoEraser.markDown(strok, newStroke);
                                break;
                            case 3: // start of the segment under the eraser
                                RenderUtils.draw_line2(screen_canvas, realx1, realy1, pressure1,
                                        intersection2.x, intersection2.y, pressure2, strokeWidth, 0,
                                        paint_path_record, false, sl.zoom);
                                // On the first segment nothing comes before the erased start, so
                                // the first point is moved to the exit point instead of splitting;
                                // the undo step gets a null new stroke.
                                if(j == 1) {
                                    point = strok.points.get(j - 1);
                                    point.x = screen_to_absolute(intersection2.x, sl.x, sl.zoom, width);
                                    point.y = screen_to_absolute(intersection2.y, sl.y, sl.zoom, height);
                                }else{
                                    newStroke = new Stroke(strok.w, strok.c);
                                    lastCounter = VectorData.numerateStrokeContinue(strok, lastCounter);
                                    lastCounter = VectorData.numerateStrokeContinue(newStroke, lastCounter);

                                    // The new stroke starts at the exit point; the copy keeps
                                    // point j-1's other fields.
                                    StrokePoint newPoint = strok.points.get(j - 1).copy();
                                    newPoint.x = screen_to_absolute(intersection2.x, sl.x, sl.zoom, width);
                                    newPoint.y = screen_to_absolute(intersection2.y, sl.y, sl.zoom, height);
                                    newStroke.points.add(newPoint);

                                    movePoints(l, newStroke, strok, j);
                                }
                                undoEraser.markDown(strok, newStroke);
                                break;
                            case 4: // end of the segment under the eraser
                                RenderUtils.draw_line2(screen_canvas, intersection1.x, intersection1.y, pressure1,
                                        realx2, realy2, pressure2,
                                        strokeWidth, 0, paint_path_record, false, sl.zoom);
                                // On the last segment the stroke is only trimmed, by moving its
                                // end point to the entry point.
                                if(j==strok.points.size()-1) {
                                    point = strok.points.get(j);
                                    point.x = screen_to_absolute(intersection1.x, sl.x, sl.zoom, width);
                                    point.y = screen_to_absolute(intersection1.y, sl.y, sl.zoom, height);
                                }else{
                                    newStroke = new Stroke(strok.w, strok.c);
                                    lastCounter = VectorData.numerateStrokeContinue(strok, lastCounter);
                                    lastCounter = VectorData.numerateStrokeContinue(newStroke, lastCounter);

                                    // The copy must be taken before point j is moved to the entry
                                    // point below. strok then ends at the entry point and
                                    // newStroke starts from the original point j. j is advanced so
                                    // movePoints leaves the moved point in strok.
                                    StrokePoint newPoint = strok.points.get(j).copy();
                                    newStroke.points.add(newPoint);

                                    point = strok.points.get(j);
                                    point.x = screen_to_absolute(intersection1.x, sl.x, sl.zoom, width);
                                    point.y = screen_to_absolute(intersection1.y, sl.y, sl.zoom, height);

                                    j += 1;
                                    movePoints(l, newStroke, strok, j);
                                }
                                undoEraser.markDown(strok, newStroke);
                                break;
                            case 5: // 2 crossings
                                RenderUtils.draw_line2(screen_canvas, intersection1.x, intersection1.y,
                                        pressure1, intersection2.x, intersection2.y,
                                        pressure2, strokeWidth, 0,
                                        paint_path_record, false, sl.zoom);
                                // Splits around an erased middle. The entry point is inserted at j
                                // so strok ends there. j then moves to the original point j, whose
                                // copy, set to the exit point, starts newStroke before movePoints
                                // takes the rest. Copies keep the source point's other fields.
                                point = strok.points.get(j - 1).copy();
                                point.x = screen_to_absolute(intersection1.x, sl.x, sl.zoom, width);
                                point.y = screen_to_absolute(intersection1.y, sl.y, sl.zoom, height);
                                strok.points.add(j, point);

                                newStroke = new Stroke(strok.w, strok.c);
                                lastCounter = VectorData.numerateStrokeContinue(strok, lastCounter);
                                lastCounter = VectorData.numerateStrokeContinue(newStroke, lastCounter);
                                j += 1;
                                point = strok.points.get(j).copy();
                                point.x = screen_to_absolute(intersection2.x, sl.x, sl.zoom, width);
                                point.y = screen_to_absolute(intersection2.y, sl.y, sl.zoom, height);
                                newStroke.points.add(point);

                                movePoints(l, newStroke, strok, j);
                                undoEraser.markDown(strok, newStroke);
                                break;
                            default:
                                break;
                        }
                    }

                    x1 = x2;
                    y1 = y2;
                    pressure1 = pressure2;
                }


            }
        }

        //Removing empty strokes
        int i = 0;
        // Removes every stroke left with fewer than two points, including wiped and fully trimmed
        // ones. i advances only when a stroke is kept, because remove shifts the rest down.
        while(i < l.strokes.size()){
            if(l.strokes.get(i).points.size() > 1){
                i+=1;
            }else{
                l.strokes.remove(i);
            }
        }
    }

    private void movePoints(Layer l, Stroke newStrok, Stroke strok, int jj){
        // Both strokes change their points, so tmpCalculate is reset on both.
        strok.tmpCalculate = false;
        newStrok.tmpCalculate = false;
        while (jj < strok.points.size()) {
            newStrok.points.add(strok.points.get(jj));
            strok.points.remove(jj);
        }
        if(newStrok.points.size() > 1){
            int q = l.strokes.indexOf(strok);
            // Inserted right after the original so the layer's stroke order, and so the drawing
            // order, is kept. A tail of one point is not added.
            l.strokes.add(q + 1, newStrok);
            // debug_eraser walks strokesCache by index with a live size check, so a tail added
            // here is erased against in the same pass.
            strokesCache.add(newStrok);
        }
    }

    protected float last_x1, last_y1;
    private float last_x2, last_y2;

    private double lastVelocity;
    float start_x1, start_y1;

    private void init_drag_selection(RectF drawRect, boolean just_load) {
        // Extraction may widen drawRect, so it must run before the bitmap is sized from it.
        extractStrokesFromRect(drawRect, just_load);
        saveSelectionBitmap(drawRect);
        feedbackSelectionButtons();
    }

    /**
     * Moves matching strokes of the active layer into selectedStrokes. With just_load a stroke is
     * taken only if every segment crosses drawRect; otherwise one crossing segment is enough.
     */
    private void extractStrokesFromRect(RectF drawRect, boolean just_load) {
        selectedStrokes.clear();
        Layer l = getActiveLayer();
        for(int i = 0; i<l.strokes.size(); i+=1){
            Stroke strok = l.strokes.get(i);

            if(strok.points.size() > 1) {
                StrokePoint point = strok.points.get(0);

                float realx1 = absolute_to_screen(point.x, sl.x, sl.zoom, width);
                float realy1 = absolute_to_screen(point.y, sl.y, sl.zoom, height);

                boolean collision;
                boolean collision2 = false;
                boolean toAdd = true;
                float realx2, realy2;
                for (int j = 1; j < strok.points.size(); j += 1){
                    point = strok.points.get(j);
                    realx2 = absolute_to_screen(point.x, sl.x, sl.zoom, width);
                    realy2 = absolute_to_screen(point.y, sl.y, sl.zoom, height);

                    collision = Utils.segmentCrossesRect(drawRect, realx1, realy1, realx2, realy2);
                    if(collision) {
                        collision2 = true;
                    }else{
                        toAdd = false;
                        if(just_load) {
                            break;
                        }
                    }

                    realx1 = realx2;
                    realy1 = realy2;
                }
                if(toAdd || (!just_load && collision2)) {
                    selectedStrokes.add(strok);
                    l.strokes.remove(i);
                    // Removing shifts the next stroke into index i, so i is stepped back to
                    // revisit it.
                    i-=1;
                }

            }
        }

        if(selectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        }else{
            // Widens drawRect to the screen bounds of all selected strokes, so the bitmap also
            // holds the parts of strokes outside the dragged rectangle.
            if(!just_load) {
                // Starts inverted, so the first stroke bounds passed in become the box.
                RectF bigTmpRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                        Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                for (Stroke s : selectedStrokes) {
                    s.getRect(bigTmpRect);
                }
                RectF bigTmpRect1 = absoluteToScreen(bigTmpRect);
                if (drawRect.left > bigTmpRect1.left) {
                    drawRect.left = bigTmpRect1.left;
                }
                if (drawRect.right < bigTmpRect1.right) {
                    drawRect.right = bigTmpRect1.right;
                }
                if (drawRect.top > bigTmpRect1.top) {
                    drawRect.top = bigTmpRect1.top;
                }
                if (drawRect.bottom < bigTmpRect1.bottom) {
                    drawRect.bottom = bigTmpRect1.bottom;
                }
            }
        }
    }

    private void saveSelectionBitmap(RectF drawRect) {
        saveSelectionBitmap(drawRect, sl.x, sl.y, sl.zoom, width, height);
    }

    private void saveSelectionBitmap(RectF drawRect, float slx, float sly, float slzoom, int width, int height) {
        int sx, ss;
        sx = (int)(drawRect.right-drawRect.left);
        ss = (int)(drawRect.bottom-drawRect.top);

        // A width or height that truncates to zero or less creates no bitmap and leaves
        // selection_bm unchanged.
        if(sx > 0 && ss > 0) {
            try {
                selection_bm = Bitmap.createBitmap(sx, ss, Bitmap.Config.ARGB_8888);
                // Offsetting by the rect's top-left maps that corner to the bitmap origin.
                drawSelectedStrokes(new Canvas(selection_bm), true, 
                                          -drawRect.left, -drawRect.top, 
                                          slx, sly, slzoom, width, height);
            }catch(java.lang.OutOfMemoryError ex) {
                Toast.makeText(context, "Selection is too large? Memory error: "+ex.toString(),
                        Toast.LENGTH_LONG).show();
            } catch(Exception ex) {
                Toast.makeText(context, "Selection is too large? Other: "+ex.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void drawSelectedStrokes(Canvas canvas, boolean toBitmap, float offsetX, 
                                     float offsetY, float slx, float sly, float slzoom, 
                                     int width, int height) {
        for(Stroke s : selectedStrokes) {
            s.tmpCalculate = false;
        }
        RenderUtils.drawSelectedStrokes2(canvas, selectedStrokes,
                                         screenRect2Render(),
                                         new PointF(width, height),
                                         new PointF(offsetX, offsetY), toBitmap);
    }

    /**
     * Applies mat to the absolute x and y of every selected point; pressure and other fields are
     * unchanged. mapPoints transforms the packed x,y array in place.
     */
    private void transformSelectedStrokes(Matrix mat) {
        for(Stroke strok : selectedStrokes) {
            float[] pts = new float[strok.points.size()*2];
            StrokePoint pointTmp;
            for(int j = 0; j< strok.points.size(); j+=1) {
                pointTmp = strok.points.get(j);
                pts[j*2] = pointTmp.x;
                pts[j*2+1] = pointTmp.y;
            }

            mat.mapPoints(pts);

            for(int j = 0; j< strok.points.size(); j+=1) {
                pointTmp = strok.points.get(j);
                pointTmp.x = pts[j*2];
                pointTmp.y = pts[j*2+1];
            }
        }
    }

}
