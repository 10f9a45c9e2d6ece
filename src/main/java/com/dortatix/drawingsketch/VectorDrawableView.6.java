package com.dortatix.drawingsketch;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import androidx.preference.PreferenceManager;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders the visible layers of vectorData with the pan and zoom held in sl. A drawing coordinate
 * maps to screen as abs * zoom + sl.x + width / 2, and the same for y with sl.y and height.
 */
public class VectorDrawableView extends View {
    protected Context context;
    protected int width;
    protected int height;

    protected ScreenLayout sl;

    private void renderV2(Canvas canvas, boolean correct_color, RectF damageRect){
        if (canvas != null){
            if (correct_color){
                // Only the damaged area is cleared and regridded. Nothing is cleared when
                // correct_color is false.
                canvas.drawRect(damageRect, paintEraser);
                if (!staticGrid){
                    // With staticGrid set, the grid is not drawn here.
                    drawBackgroundGrid(canvas, sl.x, sl.y, sl.zoom, damageRect, sl.grid2, width, height, context, paint_grid_line);
                }
                if(!sl.thumbRect.isEmpty()){
                    // Dot patterns leave the shared paint in FILL mode with width 0, so it is set
                    // back to a scaled stroke before outlining the thumb rectangle.
                    paintGridLineStroke(sl.zoom, context, paint_grid_line);
                    canvas.drawRect(absoluteToScreen(sl.thumbRect), paint_grid_line);
                }
            }

            switch (debugRenderer){
                // Mode 0 renders everything clipped to damageRect. Modes 5 and 6 draw no strokes.
                // Mode 7 uses the whole visible area in drawing coordinates.
                case 0: RenderUtils.renderFull(canvas, correct_color, damageRect, vectorData, sl.x, sl.y, sl.zoom, width, height, paint_path); break;
                case 5: break; // dummy
                case 6: break; // dummy
                case 7: RenderUtils.renderSinglePath3st(canvas, vectorData, screenRect2Render(), new PointF(width, height));
                    if (showDynamicDebugInfo) DEBUGdrawDynamicDebugInfo(canvas);
                    break;
                // All other modes use the outline renderer, with color correction applied only
                // when both correct_color and invertedColors are set.
                default: renderSinglePath(canvas, correct_color && invertedColors, damageRect); break;
            }
        }
    }

    private RectF screenRect2Render(){

        // Inverse of the screen mapping for the view corners. Example: sl.x 0, width 1000, zoom 2
        // gives left -250 and right 250.
        return new RectF((-sl.x - width/2F)/sl.zoom,
                (-sl.y - height/2F)/sl.zoom,
                (-sl.x + width/2F)/sl.zoom,
                (-sl.y + height/2F)/sl.zoom);
    }

    private void DEBUGdrawDynamicDebugInfo(Canvas canvas){
        for (Layer layer : vectorData) {
            if (layer.visible && layer.strokes.size() > 0){
                absoluteToScreen(layer.strokes.get(0).getRect(null));
                for (int s = 0; s < layer.strokes.size(); ++s){
                    Stroke stroke = layer.strokes.get(s);

                    absoluteToScreen(stroke.getRect(null));

                    if (stroke.points.size() > 0){
                        StrokePoint point = stroke.points.get(0);
                        canvas.drawText("w " + stroke.w + "\np " + stroke.DEBUGgetAvgP(), absoluteXTToScreen(point.x), absoluteYToScreen(point.y), paint_debug_text);
                    }
                }
            }
        }
    }

    private RectF getScreenRect(){
        // The screen rectangle widened by the zoomed pen width on every side.
        return new RectF(0 - pen_width * sl.zoom,                  0 - pen_width * sl.zoom,
                         width + pen_width * sl.zoom,  height + pen_width * sl.zoom);
    }

    public static void drawBackgroundGrid2(Context context, Canvas canvas, int width, int height){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or unparsable preference falls back to 0, which draws no grid.
        final int pref_grid = Utils.strToInt(sharedPref.getString("BackgroundPattern", "0"), 0);

        Paint paint_grid_line2 = new Paint(){
            {
                setColor(sharedPref.getInt("DefaultColor", context.getResources().getColor(R.color.backgroundGridColor)));
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2.0f);
                setAntiAlias(true);
            }
        };

        // Draws at zoom 1 with the origin at the view centre over the whole view.
        drawBackgroundGrid(canvas, 0, 0, 1, new RectF(0,0,width,height), pref_grid, width, height, context, paint_grid_line2);
    }

    private static void drawBackgroundGrid(Canvas canvas, float screen_transition_x_mm, float screen_transition_y_mm, float zoom, RectF damageRect, int grid, int screen_width, int screen_height, Context context, Paint paint_grid_line){
        // Grid 0, or a zoom below 0.25 (5 mm steps under about 1.25 mm on screen), draws nothing.
        // Values not handled by the switch below also draw nothing.
        if (grid != 0 && zoom >= 0.25){
            float origin_x_px = absolute_to_screen(0f, screen_transition_x_mm, zoom, screen_width);
            float origin_y_px = absolute_to_screen(0f, screen_transition_y_mm, zoom, screen_height);

            float grid_0_dist = getGridStep(zoom, grid, context);

            float left = damageRect.left;
            float right = damageRect.right;
            float top = damageRect.top;
            float bottom = damageRect.bottom;

            float grid_x = (float) Math.floor(left / grid_0_dist);
            // Adds the fractional phase of the origin so grid lines stay fixed to the drawing
            // while panning. Example: step 20, origin 30, left 45 gives (2 + 0.5) * 20 = 50. With
            // origin -30 the Java remainder is -0.5, giving 30, which the loop below lifts to 50.
            grid_x = (origin_x_px / grid_0_dist) % 1 + grid_x;
            grid_x = grid_x * grid_0_dist;
            float grid_y = (float) Math.floor(top / grid_0_dist);
            grid_y = (origin_y_px / grid_0_dist) % 1 + grid_y;
            grid_y = grid_y * grid_0_dist;

            while (grid_x < left){
                grid_x += grid_0_dist;
            }
            while (grid_y < top){
                grid_y += grid_0_dist;
            }

            switch (grid){
                case 2:
                case 3:
                    paintGridLineStroke(zoom, context, paint_grid_line);
                    while (grid_x < right){
                        canvas.drawLine(grid_x, top, grid_x, bottom, paint_grid_line); // vertical lines
                        grid_x += grid_0_dist;
                    }
                    while (grid_y < bottom){
                        canvas.drawLine(left, grid_y, right, grid_y, paint_grid_line); // horizontal lines
                        grid_y += grid_0_dist;
                    }
                    break;
                case 4:
                case 5:
                    paintGridLineFill(paint_grid_line); // fill

                    // Dot radius is 0.25 mm scaled by zoom, so dots grow and shrink with the grid.
                    float nail_radius_px = (float) Utils.convertMmToPixel(context, 0.25) * zoom;
                    while (grid_x < right){
                        for (float dot_y = grid_y; dot_y < bottom; dot_y += grid_0_dist){
                            canvas.drawCircle(grid_x, dot_y, nail_radius_px, paint_grid_line);
                        }
                        grid_x += grid_0_dist;
                    }
                    break;
                case 6:
                    paintGridLineFill(paint_grid_line); // fill

                    float nail_radius_px2 = (float) Utils.convertMmToPixel(context, 0.25) * zoom;
                    double sqrt032 = (2 * Math.sqrt(0.75));
                    // Columns are sqrt(3) steps apart. The second set is shifted half a column
                    // (0.866 step) and half a row (0.5 step), so every dot lies exactly one step
                    // from its neighbours: sqrt(0.75 + 0.25) = 1.
                    float hex_dist = (float) (sqrt032 * grid_0_dist);
                    float grid_x_hex = (float) Math.floor(left / hex_dist);
                    grid_x_hex = (origin_x_px / hex_dist) % 1 + grid_x_hex;
                    grid_x_hex = grid_x_hex * hex_dist;
                    while (grid_x_hex < left){
                        grid_x_hex += hex_dist;
                    }

                    for (float dot_x = grid_x_hex; dot_x < right; dot_x += hex_dist){
                        for (float dot_y = grid_y; dot_y < bottom; dot_y += grid_0_dist){
                            canvas.drawCircle(dot_x, dot_y, nail_radius_px2, paint_grid_line);
                        }
                    }
                    // second set of dots, shifted by half a step in both directions
                    float grid_y_hex = grid_y - (grid_0_dist / 2);
                    // Start the shifted rows half a step above the first row when that still lies
                    // below top, otherwise half a step below it.
                    if (!(grid_y_hex > top)){
                        grid_y_hex = grid_y + (grid_0_dist / 2);
                    }
                    float grid_x_hex2 = grid_x_hex - (hex_dist / 2);
                    // Same choice for the shifted columns: half a column left of the first column
                    // when still right of left, otherwise half a column right.
                    if (!(grid_x_hex2 > left)){
                        grid_x_hex2 = grid_x_hex + (hex_dist / 2);
                    }
                    while (grid_x_hex2 < right){
                        for (float dot_y = grid_y_hex; dot_y < bottom; dot_y += grid_0_dist){
                            canvas.drawCircle(grid_x_hex2, dot_y, nail_radius_px2, paint_grid_line);
                        }
                        grid_x_hex2 += hex_dist;
                    }
                    break;
                case 7:
                    paintGridLineStroke(zoom, context, paint_grid_line);
                    while (grid_y < bottom){
                        canvas.drawLine(left, grid_y, right, grid_y, paint_grid_line); // horizontal lines
                        grid_y += grid_0_dist;
                    }

                    break;
                case 8:
                    // Main lines every 4 base steps (20 mm at zoom 1), each followed by a
                    // companion line one base step (5 mm) below it.
                    float line_dist = grid_0_dist * 4;
                    paintGridLineStroke(zoom, context, paint_grid_line);

                    grid_y = (float) Math.floor(top / line_dist);
                    grid_y = (origin_y_px / line_dist) % 1 + grid_y;
                    grid_y = grid_y * line_dist;
                    while (grid_y < top){
                        grid_y += line_dist;
                    }

                    float line_start = grid_y;
                    while (grid_y < bottom){
                        canvas.drawLine(left, grid_y, right, grid_y, paint_grid_line); // horizontal lines
                        grid_y += line_dist;
                    }
                    // line_start - 3 steps is where the companion line of the main line above
                    // line_start falls. When that is below top, start one main line earlier so the
                    // companion is drawn.
                    if (line_start - (3 * grid_0_dist) > top){
                        grid_y = line_start - line_dist;
                    }
                    else{
                        grid_y = line_start + line_dist;
                    }
                    while (grid_y < bottom){
                        canvas.drawLine(left, grid_y + grid_0_dist, right, grid_y + grid_0_dist, paint_grid_line); // horizontal lines
                        grid_y += line_dist;
                    }
                    break;
            }
        }
    }

    private static float getGridStep(float zoom, int grid, Context context) {
        // Base step is 5 mm scaled by zoom. Patterns 3, 5 and 7 use the doubled 10 mm step.
        float grid_0_dist = (float) Utils.convertMmToPixel(context, 5) * zoom;

        switch (grid){
            case 3:
            case 5:
            case 7:
                grid_0_dist = grid_0_dist * 2;
                break;
        }
        return grid_0_dist;
    }

    private static void paintGridLineStroke(float zoom, Context context, Paint paint_grid_line) {
        paint_grid_line.setStyle(Paint.Style.STROKE);
        paint_grid_line.setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2) * zoom);
    }

    private static void paintGridLineFill(Paint paint_grid_line) {
        paint_grid_line.setStyle(Paint.Style.FILL);
        paint_grid_line.setStrokeWidth(0);
    }

    private int debugRenderer;
    private float pen_width;
    private boolean invertedColors;
    private boolean staticGrid;
    private boolean showDynamicDebugInfo;

    private Paint paint_grid_line;
    private Paint paint_path;

    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_text;

    private Paint paintEraser;

    private List<Layer> vectorData;

    private void renderSinglePath3(Canvas canvas, boolean correct_color){
        if (canvas == null){
            return;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(sl.zoom, sl.zoom, 0, 0);
        // Scale about the origin first, then translate. Example: zoom 2, sl.x 10, width 1000 maps
        // x = 5 to 5 * 2 + 10 + 500 = 520.
        matrix.postTranslate(sl.x + width/2f, sl.y + height/2f);

        for (Layer layer : vectorData) {
            if (layer.visible){

                for (int s = 0; s < layer.strokes.size(); ++s){

                    Stroke stroke = layer.strokes.get(s);
                    if (stroke.points.size() > 1){
                        // The outline is built once per stroke in drawing coordinates and reused
                        // until tmpCalculate is cleared. Strokes with fewer than two points are
                        // never built.
                        if (!stroke.tmpCalculate){
                            stroke.tmpPath = new Path();
                            stroke.calcPoints(stroke.tmpPath);
                            stroke.tmpCalculate = true;
                        }
                        if (stroke.tmpPath != null){
                            paint_path.setColor(Utils.getColor(stroke.c, correct_color));
                            // Transform a copy so the cached path stays in drawing coordinates for
                            // the next frame.
                            Path path_copy = new Path(stroke.tmpPath);
                            path_copy.transform(matrix);

                            canvas.drawPath(path_copy, paint_path);
                        }
                    }
                }
            }
        }
    }

    private void renderSinglePath(Canvas canvas, boolean correct_color, RectF damageRect){
        if (canvas == null){
            return;
        }

        List<PointF> curveLeft = new ArrayList<>();
        List<PointF> curveRight = new ArrayList<>();

        for (Layer layer : vectorData) {
            if (layer.visible){

                for (Stroke stroke : layer.strokes){
                    if (stroke.points.size() > 1){
                        StrokePoint point_screen_corrected = stroke.points.get(0);
                        float last_x = absolute_to_screen(point_screen_corrected.x, sl.x, sl.zoom, width);
                        float last_y = absolute_to_screen(point_screen_corrected.y, sl.y, sl.zoom, height);
                        float last_width = RenderUtils.pressureToWidth(point_screen_corrected.p, stroke.w, sl.zoom);

                        // True while no outline is open. Each run of consecutive segments that
                        // touch damageRect becomes its own closed outline.
                        boolean start_new_stroke = true;

                        for (int i = 1; i < stroke.points.size(); ++i){
                            point_screen_corrected = stroke.points.get(i);

                            float curr_x = absolute_to_screen(point_screen_corrected.x, sl.x, sl.zoom, width);
                            float curr_y = absolute_to_screen(point_screen_corrected.y, sl.y, sl.zoom, height);
                            float curr_width = RenderUtils.pressureToWidth(point_screen_corrected.p, stroke.w, sl.zoom);

                            // Segments that miss damageRect are not added. A miss ends any open
                            // outline.
                            if (Utils.segmentCrossesRect(damageRect, last_x, last_y, curr_x, curr_y)){
                                if (start_new_stroke){
                                    pathStartPoint(canvas, curveLeft, curveRight, last_x, last_y, last_width, curr_x, curr_y, curr_width);
                                    start_new_stroke = false;
                                }
                                pathIntermediatePoint(canvas, curveLeft, curveRight, last_x, last_y, last_width, curr_x, curr_y, curr_width);
                            }
                            else{
                                if (!start_new_stroke){
                                    StrokePoint point_screen_corrected_last = stroke.points.get(i - 1);
                                    float second_last_x = absolute_to_screen(point_screen_corrected_last.x, sl.x, sl.zoom, width);
                                    float second_last_y = absolute_to_screen(point_screen_corrected_last.y, sl.y, sl.zoom, height);
                                    float second_last_width = RenderUtils.pressureToWidth(point_screen_corrected_last.p, stroke.w, sl.zoom);
                                    pathEndPoint(canvas, curveLeft, curveRight, second_last_x, second_last_y, second_last_width, last_x, last_y, last_width, stroke.c, correct_color);
                                    start_new_stroke = true;
                                }
                            }
                            last_x = curr_x;
                            last_y = curr_y;
                            last_width = curr_width;
                        }

                        // An outline still open after the last point is closed with the final
                        // segment of the stroke.
                        if (!start_new_stroke){
                            StrokePoint point_screen_corrected_last = stroke.points.get(stroke.points.size() - 2);
                            float second_last_x = absolute_to_screen(point_screen_corrected_last.x, sl.x, sl.zoom, width);
                            float second_last_y = absolute_to_screen(point_screen_corrected_last.y, sl.y, sl.zoom, height);
                            float second_last_width = RenderUtils.pressureToWidth(point_screen_corrected_last.p, stroke.w, sl.zoom);
                            point_screen_corrected_last = stroke.points.get(stroke.points.size() - 1);
                            float third_last_x = absolute_to_screen(point_screen_corrected_last.x, sl.x, sl.zoom, width);
                            float third_last_y = absolute_to_screen(point_screen_corrected_last.y, sl.y, sl.zoom, height);
                            float third_last_width = RenderUtils.pressureToWidth(point_screen_corrected_last.p, stroke.w, sl.zoom);
                            pathEndPoint(canvas, curveLeft, curveRight, second_last_x, second_last_y, second_last_width, third_last_x, third_last_y, third_last_width, stroke.c, correct_color);
                        }
                    }
                }
            }
        }
    }

    private void pathStartPoint(Canvas canvas, List<PointF> curveLeft, List<PointF> curveRight, float last_x, float last_y, float last_width, float curr_x, float curr_y, float curr_width){
        // The lists are shared across strokes and runs, so every new outline starts from empty.
        curveLeft.clear();
        curveRight.clear();
        float angle = (float) Math.atan2(curr_y - last_y, curr_x - last_x);
        // (sin, -cos) scaled by the width is the segment normal. Example: a segment pointing along
        // +x with width 3 gives left (x, y + 3) and right (x, y - 3). The band is therefore twice
        // the width returned by pressureToWidth.
        float x_plus = (float) (last_width * Math.sin(angle));
        float y_plus = (float) (-last_width * Math.cos(angle));

        float left_x = last_x - x_plus;
        float left_y = last_y - y_plus;
        float right_x = last_x + x_plus;
        float right_y = last_y + y_plus;
        curveLeft.add(new PointF(left_x, left_y));
        curveRight.add(new PointF(right_x, right_y));

        if (debugRenderer == 2){
            canvas.drawText(Utils.printFloat(Math.toDegrees(angle), 0), last_x, last_y, paint_debug_text);
            canvas.drawCircle(left_x, left_y, sl.zoom * 0.5f, paint_debug_line4);
            canvas.drawLine(left_x, left_y, right_x, right_y, paint_debug_line2);
            canvas.drawCircle(last_x, last_y, last_width, paint_debug_line3);
        }

        if (debugRenderer == 4 || debugRenderer == 2){
            // Modes 2 and 4 prepend a cap point one width behind the start, so the closed outline
            // begins with a pointed tip.
            curveLeft.add(0, new PointF(last_x + y_plus, last_y - x_plus));
        }
    }

    private void pathIntermediatePoint(Canvas canvas, List<PointF> curveLeft, List<PointF> curveRight, float last_x, float last_y, float last_width, float curr_x, float curr_y, float curr_width){
        float angle = (float) Math.atan2(curr_y - last_y, curr_x - last_x);
        float x_plus = (float) (curr_width * Math.sin(angle));
        float y_plus = (float) (-curr_width * Math.cos(angle));
        float left_x = curr_x - x_plus;
        float left_y = curr_y - y_plus;
        float right_x = curr_x + x_plus;
        float right_y = curr_y + y_plus;

        curveLeft.add(new PointF(left_x, left_y));
        curveRight.add(new PointF(right_x, right_y));

        if (debugRenderer == 2){
            float max_width2 = sl.zoom * 0.5f;
            if (Utils.getLineIntersection(curveLeft.get(curveLeft.size() - 2).x, curveLeft.get(curveLeft.size() - 2).y, left_x, left_y, curveRight.get(curveRight.size() - 2).x, curveRight.get(curveRight.size() - 2).y, right_x, right_y, null)){
                canvas.drawText("x", left_x, left_y, paint_debug_text);
            } else{
                canvas.drawCircle(left_x, left_y, max_width2, paint_debug_line4);
            }

            if (Math.hypot(curr_x - curveLeft.get(curveLeft.size() - 2).x, curr_y - curveLeft.get(curveLeft.size() - 2).y) < curr_width){
                canvas.drawCircle(curveLeft.get(curveLeft.size() - 2).x, curveLeft.get(curveLeft.size() - 2).y, max_width2, paint_debug_line2);
            }
            if (Math.hypot(curr_x - curveRight.get(curveRight.size() - 2).x, curr_y - curveRight.get(curveRight.size() - 2).y) < curr_width){
                canvas.drawCircle(curveRight.get(curveRight.size() - 2).x, curveRight.get(curveRight.size() - 2).y, max_width2, paint_debug_line2);
            }

        }

        // Both lists hold at least two points here: one from pathStartPoint and the one just
        // added. The size - 2 lookups rely on this.
        if (debugRenderer == 4 || debugRenderer == 2) {
            // swap the previous outline points where the two edges cross
            float last_left_x = curveLeft.get(curveLeft.size() - 2).x;
            float last_left_y = curveLeft.get(curveLeft.size() - 2).y;
            float last_right_x = curveRight.get(curveRight.size() - 2).x;
            float last_right_y = curveRight.get(curveRight.size() - 2).y;
            if (Utils.getLineIntersection(last_left_x, last_left_y, left_x, left_y, last_right_x, last_right_y, right_x, right_y, null)) {
                // Inserted before the point just added, so the newest outline point stays last.
                curveLeft.add(curveLeft.size() - 1, new PointF(last_right_x, last_right_y));
                curveRight.add(curveRight.size() - 1, new PointF(last_left_x, last_left_y));
            }

            // drop previous outline points that lie closer to the current point than the line width
            if (Math.hypot(curr_x - curveLeft.get(curveLeft.size() - 2).x, curr_y - curveLeft.get(curveLeft.size() - 2).y) < curr_width){
                curveLeft.remove(curveLeft.size() - 2);
            }
            if (Math.hypot(curr_x - curveRight.get(curveRight.size() - 2).x, curr_y - curveRight.get(curveRight.size() - 2).y) < curr_width){
                curveRight.remove(curveRight.size() - 2);
            }
        }

        if (debugRenderer == 2){
            float max_width2 = sl.zoom * 0.5f;

            canvas.drawLine(left_x, left_y, right_x, right_y, paint_debug_line2);
            canvas.drawLine(last_x, last_y, curr_x, curr_y, paint_debug_line3);
            canvas.drawCircle(curr_x, curr_y, curr_width, paint_debug_line3);
            canvas.drawCircle(curr_x + y_plus, curr_y - x_plus, max_width2, paint_debug_line4);
            if (curveLeft.size() >= 3 && curveRight.size() >= 3){
                float new_angle = angle - (float) Math.atan2(last_y - ((curveLeft.get(curveLeft.size() - 3).y + curveRight.get(curveRight.size() - 3).y)/2f), last_x - ((curveLeft.get(curveLeft.size() - 3).x + curveRight.get(curveRight.size() - 3).x)/2f));
                canvas.drawText(Utils.printFloat(Math.toDegrees(new_angle), 0), last_x, last_y, paint_debug_text);
            }
        }
    }

    private void pathEndPoint(Canvas canvas, List<PointF> curveLeft, List<PointF> curveRight, float last_x, float last_y, float last_width, float curr_x, float curr_y, float curr_width, int color, boolean correct_color){
        float angle = (float) Math.atan2(curr_y - last_y, curr_x - last_x);
        float x_plus = (float) (curr_width * Math.sin(angle));
        float y_plus = (float) (-curr_width * Math.cos(angle));
        float left_x = curr_x - x_plus;
        float left_y = curr_y - y_plus;
        float right_x = curr_x + x_plus;
        float right_y = curr_y + y_plus;
        curveLeft.add(new PointF(left_x, left_y));
        curveRight.add(new PointF(right_x, right_y));

        if (debugRenderer == 2){
            canvas.drawLine(left_x, left_y, right_x, right_y, paint_debug_line2);
            canvas.drawLine(last_x, last_y, curr_x, curr_y, paint_debug_line3);
            canvas.drawCircle(curr_x, curr_y, curr_width, paint_debug_line3);
        }

        // Closed polygon: the left edge runs forward, then the right edge runs backward to the
        // start.
        Path path = new Path();
        path.moveTo(curveLeft.get(0).x, curveLeft.get(0).y);
        for (int i = 1; i < curveLeft.size(); ++i) {
            path.lineTo(curveLeft.get(i).x, curveLeft.get(i).y);
        }
        for (int i = curveRight.size() - 1; i >= 0; --i) {
            path.lineTo(curveRight.get(i).x, curveRight.get(i).y);
        }
        path.close();

        // Only modes 3 and 4 fill the outline with the stroke color, and mode 2 draws it with a
        // debug paint. Other modes build the path without drawing it.
        if (debugRenderer == 3 || debugRenderer == 4){
            paint_path.setColor(Utils.getColor(color, correct_color));
            canvas.drawPath(path, paint_path);
        } else if (debugRenderer == 2){
            canvas.drawPath(path, paint_debug_line);
        }
    }

}
