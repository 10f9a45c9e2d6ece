package com.dortatix.drawingsketch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.dortatix.drawingsketch.data.VectorData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VectorDrawableView extends View {
	protected Context context;
	private Paint paint_path;
	private Paint paint_background;
	private Paint paint_grid_line;
	private Paint paint_debug_line; // debug
	private Paint paint_debug_line2; // debug
	private Layer activeLayer;
	protected ScreenLayout sl;
	protected UndoManager undoManager;
	private List<Layer> vectorData;

	private Paint paint_outside_line;

	private Canvas screen_canvas;

	// drawing
	protected float last_x1, last_y1;
	protected int width, height;
	// drawing
	private int lastCounter;
	private float pen_width;

	// stroke optimization
	private float simplificationTolerance;

	private int color_foreground;

	private int gridLineColor;

	// dragging selection
	private boolean selectionRectEmpty; // true if there is no selection
	private RectF selectionRect;
	public boolean autoSelectEnabled;
	private boolean simplificationDisabled;

	private String drawingName = "points";
	private boolean invertedColors;
	public boolean debugSaveUnsimplifiedStrokes;
	List<Stroke> debugLastUnsimplifiedStrokes2;
	protected float density_scale;
	private Stroke curStroke;
	ChangeBackgroundColorCallback changeBackgroundColorCallback;
	private String debug_text1 = "";

	float last2_draw_x1, last2_draw_y1, last2_draw_p; // previous recorded point and its pressure



	private void debug_lines_to_center() {
		// The middle half of the view, so a width of 1000 gives 250..750.
		Rect r = new Rect(width/4, height/4, width*3/4, height*3/4);
		screen_canvas.drawRect(r, paint_debug_line);


		log("Test action", false);


		PointF center = new PointF(width/2, height/2);
		PointF p = new PointF();
		PointF int1 = new PointF();
		PointF int2 = new PointF();
		List<PointF> list = new ArrayList<>();
		for (Layer l : vectorData) {
			if (!l.visible)
				continue;
			for (int i = 0; i < l.strokes.size(); i++) {
				Stroke stroke = l.strokes.get(i);
				if (stroke.points.size() > 1) {
					StrokePoint p1 = stroke.points.get(0);
					float x1 = absolute_to_screen(p1.x, sl.x, sl.zoom, width);
					float y1 = absolute_to_screen(p1.y, sl.y, sl.zoom, height);
					boolean x1Out = checkIntersectionsFilter(r, center, x1, y1, int1);
					screen_canvas.drawLine(center.x, center.y, x1, y1, paint_debug_line);

					StrokePoint p2 = stroke.points.get(stroke.points.size() - 1);
					float x2 = absolute_to_screen(p2.x, sl.x, sl.zoom, width);
					float y2 = absolute_to_screen(p2.y, sl.y, sl.zoom, height);
					boolean x2Out = checkIntersectionsFilter(r, center, x2, y2, int2);
					screen_canvas.drawLine(center.x, center.y, x2, y2, paint_debug_line);

					// Only strokes with both ends outside the rect add a pair. The two crossings
					// stay adjacent at indices 2k and 2k+1.
					if (x1Out && x2Out) {
						list.add(new PointF(int1.x, int1.y));
						list.add(new PointF(int2.x, int2.y));
					}
				}
			}
		}
		// Each pair is put in order so the smaller angle comes first. Values are copied through
		// tmp because the list holds these same PointF objects.
		for (int i = 0; i + 1 < list.size();) {
			PointF pt1 = list.get(i);
			PointF pt2 = list.get(i+1);
			if (calcAngle(center, pt1) > calcAngle(center, pt2)) {
				PointF tmp = new PointF();
				tmp.set(pt1);
				pt1.set(pt2);
				pt2.set(tmp);
			}
			screen_canvas.drawCircle(pt1.x, pt1.y, 10, paint_debug_line);
			screen_canvas.drawCircle(pt2.x, pt2.y, 10, paint_debug_line2);
			i += 2;
		}
		for (int i = 0; i + 1 < list.size(); i+=2) {
			PointF pt1 = list.get(i);
			PointF pt2 = list.get(i+1);
			float a1 = calcAngle(center, pt1);
			float a2 = calcAngle(center, pt2);
			// Any later pair whose arc overlaps pair i is merged into pair i and removed. Pair i
			// is then compared again with the widened angles.
			for (int j = i+2; j + 1 < list.size();) {
				PointF pt3 = list.get(j);
				PointF pt4 = list.get(j+1);
				float a3 = calcAngle(center, pt3);
				float a4 = calcAngle(center, pt4);
				boolean b = false;
				if (a1 <= a3 && a3 <= a2) { // 1 3 2
					b = true;
					if (!(a1 <= a4 && a4 <= a2))
						pt2.set(pt4); // -> 1 3 2 4    -> 1 3 2
				} else if (a3 <= a1 && a1 <= a4) { // 3 1 4
					b = true;
					if (a3 <= a2 && a2 <= a4) // 3 1 2 4
						pt2.set(pt4); // -> 3 1 2 4
					pt1.set(pt3); // -> 3 1 2
				}
				if (b) {
					// a1, a2 updated are used next to compare with the other points
					a1 = calcAngle(center, pt1);
					a2 = calcAngle(center, pt2);

					list.remove(j); // pt4 is removed too
					list.remove(j); // j stays the same because the following items shift down
				} else
					j += 2;
			}
		}
		Log.d("MyAoo", String.format("optimized size [%d]", list.size()));
		// With center inside r, these angles increase in the order tl, tr, br, bl. So the corners
		// below are appended in angular order.
		float tl = calcAngle(center, new PointF(r.left, r.top)); // top-left
		float tr = calcAngle(center, new PointF(r.right, r.top)); // top-right
		float br = calcAngle(center, new PointF(r.right, r.bottom)); // bottom-right
		float bl = calcAngle(center, new PointF(r.left, r.bottom)); // bottom-left
		Log.d("MyApp", String.format("angles [%.2f, %.2f, %.2f, %.2f]", tl, tr, br, bl));
		for (int i = 0; i + 1 < list.size(); i+=2) {
			PointF pt1 = list.get(i);
			PointF pt2 = list.get(i+1);
			float a1 = calcAngle(center, pt1);
			float a2 = calcAngle(center, pt2);
			Log.d("MyApp", String.format("angle12 [%.2f, %.2f]", a1, a2));
			List<Float> list2 = new ArrayList<>();
			list2.add(pt1.x);
			list2.add(pt1.y);
			// Each corner is added twice because drawLines takes separate point pairs. For
			// example, pt1, tl, pt2 becomes [pt1, tl, tl, pt2], which is two joined segments.
			if (a1 <= tl && tl <= a2) {
				list2.add((float) r.left);
				list2.add((float) r.top);
				list2.add((float) r.left);
				list2.add((float) r.top);
			}
			if (a1 <= tr && tr <= a2) {
				list2.add((float) r.right);
				list2.add((float) r.top);
				list2.add((float) r.right);
				list2.add((float) r.top);
			}
			if (a1 <= br && br <= a2) {
				list2.add((float) r.right);
				list2.add((float) r.bottom);
				list2.add((float) r.right);
				list2.add((float) r.bottom);
			}
			if (a1 <= bl && bl <= a2) {
				list2.add((float) r.left);
				list2.add((float) r.bottom);
				list2.add((float) r.left);
				list2.add((float) r.bottom);
			}
			list2.add(pt2.x);
			list2.add(pt2.y);
			float[] pts = new float[list2.size()];
			for (int k = 0; k < list2.size(); k++)
				pts[k] = list2.get(k);
			screen_canvas.drawLines(pts, paint_outside_line);
		}

		debug_text1 = "Test " + log("Test action", true);
	}

	/**
	 * The top and bottom edges are tried first. The left and right edges are tried only when the
	 * ray misses those, which happens near the corners. A point inside the rect returns false and
	 * leaves intersection unchanged.
	 */
	private boolean checkIntersectionsFilter(Rect r, PointF center, float x, float y, PointF intersection) {
		boolean b = false;
		if (y < r.top)
			b = checkIntersections(x, y, center, r.left, r.top, r.right, r.top, intersection);
		else if (y > r.bottom)
			b = checkIntersections(x, y, center, r.left, r.bottom, r.right, r.bottom, intersection);
		if (!b) {
			if (x < r.left)
				b = checkIntersections(x, y, center, r.left, r.top, r.left, r.bottom, intersection);
			else if (x > r.right)
				b = checkIntersections(x, y, center, r.right, r.top, r.right, r.bottom, intersection);
		}
		return b;
	}

	private boolean checkIntersections(float px, float py, PointF center, float lx1, float ly1, float lx2, float ly2, PointF intersection) {
		return Utils.getLineIntersection(center.x, center.y, px, py, lx1, ly1, lx2, ly2, intersection);
	}

	private boolean pointInsideRect(Rect r, PointF p) {
		return r.left < p.x && p.x < r.right && r.top < p.y && p.y < r.bottom;
	}

	/**
	 * This is the direction from p toward center, mapped into [0, 2π). For example, a point
	 * straight to the right of center gives atan2(0, negative), which is π.
	 */
	private float calcAngle(PointF center, PointF p) {
		float angle = (float)Math.atan2(center.y - p.y, center.x - p.x);
		if (angle < 0)
			angle += 2*Math.PI;
		return angle;
	}

	/**
	 * Return codes: 1 means no crossing, 2 means both ends are inside, 3 means only the first end
	 * is inside (exit point in res2), 4 means only the second end is inside (entry point in res1),
	 * and 5 means the segment passes through. The inside test counts points on the edges as
	 * inside.
	 */
	private int segmentCrossesRectEraser(Rect rect, float x1, float y1, float x2, float y2, PointF res1, PointF res2) {
		if ((x1 < rect.left && x2 < rect.left) ||
				(rect.right < x1 && rect.right < x2) ||
				(y1 < rect.top && y2 < rect.top) ||
				(rect.bottom < y1 && rect.bottom < y2))
			return 1; // don't need further testing
		boolean p1Inside = rect.left <= x1 && x1 <= rect.right &&
				rect.top <= y1 && y1 <= rect.bottom;
		boolean p2Inside = rect.left <= x2 && x2 <= rect.right &&
				rect.top <= y2 && y2 <= rect.bottom;
		if (p1Inside && p2Inside)
			return 2;
		if (p1Inside) {
			segmentCrossesRectOnce(rect, x1, y1, x2, y2, res2);
			return 3;
		}
		if (p2Inside) {
			segmentCrossesRectOnce(rect, x1, y1, x2, y2, res1);
			return 4;
		}
		if (segmentCrossesRectTwice(rect, x1, y1, x2, y2, res1, res2))
			return 5;
		return 1;
	}

	/**
	 * The first edge found that crosses wins. If no edge crosses, res is left unchanged.
	 */
	private void segmentCrossesRectOnce(Rect rect, float x1, float y1, float x2, float y2, PointF res) {
		if (Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.top, rect.right, rect.top, res)) {
		} else if (Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.top, rect.left, rect.bottom, res)) {
		} else if (Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.bottom, rect.right, rect.bottom, res)) {
		} else if (Utils.getLineIntersection(x1, y1, x2, y2, rect.right, rect.top, rect.right, rect.bottom, res)) {
		}
	}

	/**
	 * The first hit goes to res1 and later hits go to res2. It stops after two hits.
	 */
	private boolean segmentCrossesRectTwice(Rect rect, float x1, float y1, float x2, float y2, PointF res1, PointF res2) {
		int intersections = 0;
		if (Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.top, rect.right, rect.top, res1)) {
			intersections++;
		}
		if (Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.top, rect.left, rect.bottom, res2)) {
			if (intersections == 0) res1.set(res2);
			intersections++;
		}
		if (intersections < 2 && Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.bottom, rect.right, rect.bottom, res2)) {
			if (intersections == 0) res1.set(res2);
			intersections++;
		}
		if (intersections < 2 && Utils.getLineIntersection(x1, y1, x2, y2, rect.right, rect.top, rect.right, rect.bottom, res2)) {
			intersections++;
		}
		if (intersections > 0) {
			// After this swap, res1 is the crossing nearer to (x1, y1).
			if (Math.hypot(x1 - res1.x, y1 - res1.y) > Math.hypot(x1 - res2.x, y1 - res2.y)) {
				PointF tmp = new PointF(); // swap res1 and res2
				tmp.set(res1);
				res1.set(res2);
				res2.set(tmp);
			}
			return true;
		}
		return false;
	}

	private PointF getPoint(StrokePoint p) {
		return new PointF(absolute_to_screen(p.x, sl.x, sl.zoom, width),
				absolute_to_screen(p.y, sl.y, sl.zoom, height));
	}

	/**
	 * Stage 0 starts a new stroke and draws nothing, since there is no earlier point yet. Any
	 * other stage draws a segment from the previous recorded point, and stage 1 also finishes the
	 * stroke.
	 */
	private void record_line(float x1, float y1, float pressure, int stage, boolean simplify) {
		if (stage == 0)
			curStroke = new Stroke(pen_width, color_foreground);
		else {
			RenderUtils.draw_line2(screen_canvas,
					last2_draw_x1, last2_draw_y1, last2_draw_p,
					x1, y1, pressure,
					pen_width, Utils.getColor(color_foreground, invertedColors), paint_path, true, sl.zoom);
		}
		// These must be updated after drawing, so the next call draws from this point.
		last2_draw_x1 = x1;
		last2_draw_y1 = y1;
		last2_draw_p = pressure;

		// Points are kept in absolute coordinates so the stroke stays put under later pan and
		// zoom. With no open stroke, the call only draws on screen.
		if (curStroke != null) {
			curStroke.points.add(new StrokePoint(
					screen_to_absolute(x1, sl.x, sl.zoom, width),
					screen_to_absolute(y1, sl.y, sl.zoom, height),
					pressure));

			if (stage == 1) {

				// For example, tolerance 4 at density 2 gives 4 * 2 / 8 = 1.
				float minimal_trajectory_tolerance = simplificationTolerance * density_scale / 8;

				if (!simplificationDisabled && simplify)
					Simplify.simplify2(curStroke, minimal_trajectory_tolerance);
				Layer activeLayer = getActiveLayer();
				activeLayer.strokes.add(curStroke);
				lastCounter = VectorData.numerateStrokeContinue(curStroke, lastCounter);
				undoManager.addUndoStroke(activeLayer, curStroke);
				// Clearing the stroke makes later calls draw only, until the next stage 0.
				curStroke = null;
			}
		}
		last_x1 = x1;
		last_y1 = y1;
	}

	private void DEBUGsaveUnsimplifiedStrokes() {
		if (debugLastUnsimplifiedStrokes2.size() == 0)
			return;
		List<Layer> unsimplifiedStrokes = new ArrayList<>();
		unsimplifiedStrokes.add(new Layer());
		// The debug list is drained, so each stroke is handed over only once.
		for (; debugLastUnsimplifiedStrokes2.size() > 0; ) {
			unsimplifiedStrokes.get(0).strokes.add(debugLastUnsimplifiedStrokes2.remove(0));
		}
		Toast.makeText(context, "saveUnsimplifiedStrokes " + unsimplifiedStrokes.get(0).strokes.size(), Toast.LENGTH_LONG).show();
		// The work runs off the UI thread. shutdown lets the single thread end once the task
		// finishes.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			try {
				// Coordinates are divided by density, for example by 2 on a density-2 screen.
				VectorData.multiplyCoords(unsimplifiedStrokes, 1/density_scale);
				File debugDir = new File(new File(drawingName).getParentFile(), "debuginfo");
				if (!debugDir.exists())
					debugDir.mkdirs();
				String timePart = new SimpleDateFormat("yy-MM-dd_HH-mm-ss_SSS", Locale.ROOT).format(new Date());
				new File(debugDir, timePart).getAbsolutePath();
			} catch (Exception e) {
				Log.e("MyApp", "Save vector file thread error " + e.toString());
			}
		});
		executor.shutdown();
	}

	/**
	 * preDraw resets the rect to the square around this point. Otherwise the rect only grows. s is
	 * the stroke half-width for this pressure and zoom.
	 */
	private void expandDirtyRect(float x2, float y2, float pressure,
	                                        boolean preDraw, RectF dirtyRect) {
		float s = RenderUtils.pressureToWidth(pressure, pen_width, sl.zoom);
		if (dirtyRect.left > x2 - s || preDraw) dirtyRect.left = x2 - s;
		if (dirtyRect.right < x2 + s || preDraw) dirtyRect.right = x2 + s;
		if (dirtyRect.top > y2 - s || preDraw) dirtyRect.top = y2 - s;
		if (dirtyRect.bottom < y2 + s || preDraw) dirtyRect.bottom = y2 + s;
	}

	public boolean EXPERIMENTALSwitchAutoSelect() {
		autoSelectEnabled = !autoSelectEnabled;
		Toast.makeText(context, "Autoselect " + (autoSelectEnabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
		return autoSelectEnabled;
	}

	public void thumbnailToggle() {
		if (!selectionRectEmpty) {
			if (!sl.thumbRect.isEmpty()) { // have selection and thumbRect => compare
				// The comparison is made in screen coordinates under the current pan and zoom.
				if (selectionRect.equals(absoluteToScreen(sl.thumbRect))) {
					thumbnailClear();
				} else {
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					ad.setTitle("Thumbnail").setMessage("Would you like to restore selection or save a new thumbnail rectangle?").
							setPositiveButton("Restore", (dialog, which) -> thumbnailRestoreSelection()).
							setNegativeButton("Save", (dialog, which) -> thumbnailSetFromSelection());
					ad.create().show();
				}
			} else { // have selection and empty thumbRect => set thumbnail from selection
				thumbnailSetFromSelection();
			}
		} else { // no selection => restore selection or toast
			if (!sl.thumbRect.isEmpty())
				thumbnailRestoreSelection();
			else
				Toast.makeText(context, "Selection and thumbnail rectangualar are empty", Toast.LENGTH_LONG).show();
		}
	}

	private void thumbnailSetFromSelection() {
		// The thumbnail is stored in absolute coordinates, so it survives pan and zoom.
		sl.thumbRect = screenToAbsolute(selectionRect);
		fix_drag_selection();
		renderScreen();
		Toast.makeText(context, "Thumbnail rectangle has been set", Toast.LENGTH_LONG).show();
	}

	public void thumbnailRestoreSelection() {
		// The selection is rebuilt in screen coordinates for the current view.
		selectionRect = absoluteToScreen(sl.thumbRect);
		selectionRectEmpty = false;
		init_drag_selection(selectionRect, true);
		renderScreen();
		Toast.makeText(context, "Thumbnail selection has been restored", Toast.LENGTH_LONG).show();
	}

	public boolean thumbnailIsSet() {
		return !sl.thumbRect.isEmpty();
	}

	public void thumbnailClear() {
		AlertDialog.Builder q = new AlertDialog.Builder(context);
		q.setTitle("Question").setMessage("Would you like to clear thumbnail rectangle?").
				setPositiveButton("Yes", (dialog, which) -> {
					sl.thumbRect.setEmpty(); renderScreen();
					Toast.makeText(context, "Thumbnail rectangle has been cleared", Toast.LENGTH_LONG).show();
				}).
				setNegativeButton("No", null);
		q.create().show();
	}

	public void EXPERIMENTALSelectionToStroke() {
		if (!selectionRectEmpty) {
			RectF selRect = new RectF(selectionRect);
			// Stage 2 adds corners without finishing the stroke. The last call repeats the first
			// corner to close the outline. Simplification is off so the four corners are kept.
			record_line(selRect.left, selRect.top, 0.5f, 0, false);
			record_line(selRect.right, selRect.top, 0.5f, 2, false);
			record_line(selRect.right, selRect.bottom, 0.5f, 2, false);
			record_line(selRect.left, selRect.bottom, 0.5f, 2, false);
			record_line(selRect.left, selRect.top, 0.5f, 1, false);
			invalidate();
		}
	}

    public interface ChangeBackgroundColorCallback {
        void onChange(int color);
    }

    public void DEBUGswitchSaveUnsimplifiedStrokes() {
		debugSaveUnsimplifiedStrokes = !debugSaveUnsimplifiedStrokes;
		Toast.makeText(context, "SaveUnsimplifiedStrokes " + debugSaveUnsimplifiedStrokes, Toast.LENGTH_LONG).show();
	}

	public void changeBackgroundColor() {
		new Utils.MenuBuilder(getContext()).setTitle("Background color")
				.add("White", ()->{ setBackgroundColor2(Color.WHITE); invalidate(); })
				.add("Black", ()->{ setBackgroundColor2(Color.BLACK); invalidate(); })
				.show();
	}

	private void setBackgroundColor2(int color) {
		sl.backgroundColor = color;
		paint_background.setColor(color);
		// Grid lines are dark gray on black and light gray otherwise, to keep contrast.
		if (color == Color.BLACK)
			gridLineColor = Color.DKGRAY;
		else
			gridLineColor = 0xFFBBBBBB;
		paint_grid_line.setColor(gridLineColor);
		// The callback runs only after the paints are updated. It may be null.
		if (changeBackgroundColorCallback != null)
			changeBackgroundColorCallback.onChange(color);
	}

	public void setChangeBackgroundColorCallback(ChangeBackgroundColorCallback changeBackgroundColorCallback) {
		this.changeBackgroundColorCallback = changeBackgroundColorCallback;
	}
}
