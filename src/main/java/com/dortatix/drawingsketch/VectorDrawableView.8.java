package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.dortatix.pentoolbar.ToolbarLayout;
import java.util.Collections;
import java.util.List;

/**
 * Vector drawing view: layer management, pen and eraser state, and the info dialog.
 */
public class VectorDrawableView extends View {
	protected UndoManager undoManager; 
	protected Context context;
	protected SharedPreferences prefs;
	
	protected int width;
	protected int height;
	protected float draw_map_ratio;

	private List<Layer> vectorData;
	
	protected ScreenLayout sl;
	
	
	private Paint paint_path_record;
	
	private List<Stroke> selectedStrokes;
	private List<Stroke> strokesCache;
	
	private Paint paint_text;
	
	private float pen_width;
	private int color_foreground;

	private float requestedPenWidth;
	
	private boolean eraser_active = false;
	private boolean eraserSoft; 
	
	private Layer activeLayer;
	
	public interface DrawingBoardListener {
    	public void zoom_on(float scale);
    	public void zoom_off();
    }
	private DrawingBoardListener network_listener;
	
	private Utils.ButtonCallbackListener selectionClearCallback;
	private View selectionPanel;
	private View selectionPanel2;
	private View editPanel1;
	
	private ToolbarLayout toolbar2;
	private LayersLayout layersPanel;
	
	public interface ButtonBackclickListener{
		public void select();
	}
	ButtonBackclickListener selectionSwitchListener;
	

	private String debug_text = "";
	private String debug_text1 = "";
	private int display_debug_info;
	private long debug_update_delay;
	private int debug_text_left = width / 4;
	private int debug_text_bottom = height * 15 / 16;
	int strokesNumber;
	int linesDrawn;
	int linesTotal;
	private String drawingName = "points";
	
	long start_time = 0;
	
	public class UndoLayerVisibility implements UndoManager.UndoAction {
		private final int index;
		private final boolean visible;
		
		UndoLayerVisibility(int index, boolean visible) {
			this.index = index;
			this.visible = visible;
		}
		@Override
		public void undo() {
			// Undo applies the opposite of the stored visibility and passes false so that
			// replaying does not record a new action.
			switchLayerVisibility(false, index, !visible);
		}
		@Override
		public void redo() {
			switchLayerVisibility(false, index, visible);
		}
		@Override
		public String getDetails() {
			return "Layer visibility, no details";
		}
		
	} 
	
	public class UndoMoveLayers implements UndoManager.UndoAction {
		private final int oldIndex;
		private final int newIndex;
		
		UndoMoveLayers(int oldIndex, int newIndex) {
			this.oldIndex = oldIndex;
			this.newIndex = newIndex;
		}
		
		@Override
		public void undo() {
			moveLayers(false, newIndex, oldIndex);			
		}
		@Override
		public void redo() {
			moveLayers(false, oldIndex, newIndex);			
		}
		@Override
		public String getDetails() {
			return "Move layers, no details";
		}
		
	} 
	
	public class UndoDeleteLayer implements UndoManager.UndoAction {
		
		private final List<Layer> vectorData;
		private final Layer layer;
		private final int index;
		
		UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
			this.vectorData = vectorData;
			this.layer = layer;
			// The index is taken at construction, so the action must be created while the layer is
			// still in the list.
			index = vectorData.indexOf(layer);
		}
		
		@Override
		public void undo() {
			addLayer(false, layer, index);
		}
		@Override
		public void redo() {
			deleteLayer(false);			
		}
		@Override
		public String getDetails() {
			return "Delete layer, no details";
		}
		
	}
	
	public class UndoAddLayer implements UndoManager.UndoAction {
		private final Layer layer;
		private final int index;
		
		UndoAddLayer(Layer layer, int index) {
			this.layer = layer;
			this.index = index;
		}
		@Override
		public void undo() {
			deleteLayer(false);
		}
		@Override
		public void redo() {
			addLayer(false, layer, index);			
		}
		@Override
		public String getDetails() {
			return "Add layer, no details";
		}
		
	}

	/**
	 * Switches the icons of the selection panels, the edit panel, the toolbar and the layers panel
	 * between the normal and the light variants.
	 * 
	 * @param prefLightIcons true to use the light icons
	 */
	public void EXPERIMENTALapplyLightIcons(boolean prefLightIcons){
		// Null panels are skipped inside the helper.
		applyLightColorSelectionPanel(prefLightIcons, selectionPanel);
		applyLightColorSelectionPanel(prefLightIcons, selectionPanel2);
		if (editPanel1!=null){
			ImageButton bttn;
			bttn=editPanel1.findViewById(R.id.btn_paste);
			bttn.setImageResource(prefLightIcons?R.drawable.ic_paste_light:R.drawable.ic_paste);
			bttn=editPanel1.findViewById(R.id.btn_undo);
			bttn.setImageResource(prefLightIcons?R.drawable.ic_undo_light:R.drawable.ic_undo);
			bttn=editPanel1.findViewById(R.id.btn_redo);
			bttn.setImageResource(prefLightIcons?R.drawable.ic_redo_light:R.drawable.ic_redo);
		}

		if (toolbar2!=null){
			toolbar2.applyLightIcons(prefLightIcons);
		}
		
		if (layersPanel!=null){
			layersPanel.applyLightIcons(prefLightIcons);
		}
	}
	
	private void applyLightColorSelectionPanel(boolean prefLightIcons, View panel){
		if (panel == null) return;
		panel.setBackgroundColor(prefLightIcons?0x80000000:0x80FFFFFF); //half-transparent black or white
		
		ImageButton bttn;
		bttn=panel.findViewById(R.id.stClearSelection);
		bttn.setImageResource(prefLightIcons?R.drawable.ic_clear_selection_light:R.drawable.ic_clear_selection);
		bttn=panel.findViewById(R.id.stCut);
		bttn.setImageResource(prefLightIcons?R.drawable.ic_cut_enabled_light:R.drawable.ic_cut_enabled);
		bttn=panel.findViewById(R.id.stDuplicate);
		bttn.setImageResource(prefLightIcons?R.drawable.ic_duplicate_light:R.drawable.ic_duplicate);
		
		RadioButton bttn1;
		bttn1=panel.findViewById(R.id.stChangeColor);
		bttn1.setButtonDrawable(prefLightIcons?R.drawable.ic_tool_change_color_stated_light:R.drawable.ic_tool_change_color_stated);
		
		bttn=panel.findViewById(R.id.stSelectionToStroke);
		bttn.setImageResource(prefLightIcons?R.drawable.ic_selection2stroke_light:R.drawable.ic_selection2stroke);
		bttn=panel.findViewById(R.id.stPicker);
		bttn.setImageResource(prefLightIcons?R.drawable.ic_picker_light:R.drawable.ic_picker);
		
	}
		
	static class PenState{
		int color;
		float requestedWidth;
		boolean eraserActive;
		boolean eraserSoft;
		
		PenState(int color, float requestedWidth, boolean eraserActive, boolean eraserSoft) {
			this.color = color;
			this.requestedWidth = requestedWidth;
			this.eraserActive = eraserActive;
			this.eraserSoft = eraserSoft;
		}
		
	    static final String LAST_ERASER = "LastEraser";

	    public static PenState load(SharedPreferences prefs) {
	    	return Utils.gson.fromJson( prefs.getString(LAST_ERASER, "") , PenState.class);
	    }

	    public void save(SharedPreferences prefs) {
	    	prefs.edit().putString(LAST_ERASER, Utils.gson.toJson(this)).apply();
	    }
	}
	
	private PenState lastPen;
	private PenState lastEraser;

	private void activatePenState (PenState state){
		color_foreground = state.color;
		requestedPenWidth = state.requestedWidth;
		correctPenWidth();
		eraser_active = state.eraserActive;
		eraserSoft = state.eraserSoft;
		//the eraser clears pixels instead of painting over them
		if (eraser_active){
			paint_path_record.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}else{
			paint_path_record.setXfermode(null);
		}
		setMode(1);		
	}
	
	/**
	 * This is for writing with a pen
	 */	
	public void setPen(int color, float width){ 
		lastPen = new PenState(color, width, false, eraserSoft);
		activatePenState(lastPen);
	}	
	public void changePenOfSelection(int color, float width){
		// A colour or width of 0 is taken to mean no pen is chosen, and the selection is left
		// untouched.
		if (color == 0 || width == 0){
			Toast.makeText(getContext(), "No pen selected!", Toast.LENGTH_LONG).show();
			return;
		}
		// Recorded while the strokes still hold their old colour and width.
		undoManager.addUndoChangeColor(getActiveLayer(), selectedStrokes, color, width);
		for (Stroke stroke : selectedStrokes){
			stroke.w = width;
			stroke.c = color;
		}
		fix_drag_selection();
	}

	private void correctPenWidth() {
		pen_width = requestedPenWidth;
	}

	/**
	 * Sets an eraser in the background colour, stores it in the preferences and activates it.
	 */
	public void setEraser(float width, boolean soft){
		// The eraser takes the background colour, and only the eraser state is written to the
		// preferences.
		lastEraser = new PenState(sl.backgroundColor, width, true, soft);
		lastEraser.save(prefs);
		activatePenState(lastEraser);
	}
	
	
	private void print_debug_info() {
		if (display_debug_info < 5) return;
		debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s", sl.x, sl.y, sl.zoom, debug_update_delay, strokesNumber, linesDrawn, linesTotal, debug_text1);
		Rect bounds = new Rect();
		paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
		// getTextBounds gives bounds relative to the text origin. Shifting them to the text
		// position lets only that rectangle be redrawn.
		bounds.top += debug_text_bottom;
 		bounds.bottom += debug_text_bottom;
 		bounds.left += debug_text_left;
 		bounds.right += debug_text_left;
 		invalidate(bounds);
	}
	
	private double calculate_distance(double x, double y, double x2, double y2) {
		return Math.sqrt((x2- x) * (x2- x) + (y2- y) * (y2- y)); 
	}
	
	private double angleBetween(double firstX, double firstY, double centerX, double centerY, double secondX, double secondY) {
        // atan2 gets (x, y) in swapped order, so angles are measured from the y axis. The
        // difference of two angles ranges over -360 to 360 degrees and is not normalised.
        double angle1 = Math.atan2(firstX - centerX, firstY - centerY);
        double angle2 = Math.atan2(secondX - centerX, secondY - centerY);
        return Math.toDegrees(angle1 - angle2);
    }
	
	void log(String text) {
		log(text, true);
	}

	/**
	 * Each call prints the time since the previous call and then restarts the clock, so the first
	 * call prints 0.
	 */
	long log(String text, boolean time) {
		if (start_time == 0) {
			start_time = System.currentTimeMillis();		
		}
		long current_time = System.currentTimeMillis() - start_time;
		Log.d("MyApp", time?String.format(Utils.LCLFMT, "%s [%d]", text, current_time):text);
		start_time = System.currentTimeMillis();
		return current_time;
	}	
	
	private Layer getActiveLayer() {
		// With no active layer, the top layer becomes active. On an empty list this returns null.
		if (activeLayer == null && vectorData.size()>0){
			activeLayer = vectorData.get(vectorData.size()-1);
		}
		return activeLayer;
	}
	
	private int getActiveLayerIndex() {
		return vectorData.indexOf(activeLayer);
	}	
	
	private void setActiveLayer(Layer layer) {
		setActiveLayer(vectorData.indexOf(layer));
	}	
	
	/**
	 * An empty list clears the active layer, and any out-of-range index falls back to 0, the
	 * bottom layer.
	 */
	private void setActiveLayer(int layer) {
		if (vectorData.size() == 0){
			activeLayer = null;
			return;
		}
		if (layer<0 || layer>=vectorData.size()){
			layer = 0;
		}
		if (getActiveLayerIndex() != layer){
			// This runs while the old layer is still active, before the switch below.
			fix_drag_selection();
			invalidate();
			activeLayer = vectorData.get(layer);			
			if (display_debug_info >= 5 && vectorData.size()>1) {
				Toast.makeText(context, "Layer selected: "+getActiveLayer().name, Toast.LENGTH_LONG).show();
			}
		}
		if (layersPanel !=null){
			layersPanel.selectLayer( getActiveLayerIndex() );
		}
	}
	
	public void addLayer() {
		addLayer(true, null, -1);
	}
	
	public void addLayer(boolean addAction, Layer layer, int index) {
		if (layer == null){
			layer = new Layer();
			
			// The new layer goes directly above the active one. If the active layer is the bottom
			// one, the top one, or not in the list (-1), it is appended as the new top layer
			// instead.
			int currentIndex = vectorData.indexOf(getActiveLayer());
			if (currentIndex <= 0 || currentIndex >= vectorData.size()-1) {
				vectorData.add(layer); //add a new top layer
			} else {
				vectorData.add(currentIndex+1, layer); //add a new layer above the current
			}
			
			//name the new layer
			int n = 0, k;
			//scan existing layers for the last number
			for (Layer l : vectorData) {
				// Finds the highest number among names starting with "Layer "; substring(6) skips
				// that prefix. With "Layer 3" and "Layer 7" present, the new layer is named "Layer
				// 8".
				if (l.name.indexOf("Layer ") == 0){
					k = Utils.IntToStr(l.name.substring(6));
					if (n < k) {
						n = k;
					}
				}
			}
			
			layer.name = "Layer " + (n + 1);
			
			if(addAction) {
				// The index is read after insertion, so undo/redo reinsert the layer at the
				// position it actually took.
				undoManager.addAction(new UndoAddLayer(layer, vectorData.indexOf(layer)));
			}
		} else {
			// The undo/redo path reinserts the saved layer object at its old index, keeping its
			// name and recording no new action.
			vectorData.add(index, layer); //used by undo/redo
		}
		setActiveLayer(vectorData.indexOf(layer));
		if (display_debug_info >= 5 && vectorData.size()>1) {
			Toast.makeText(context, "Layer added and selected: "+layer.name, Toast.LENGTH_LONG).show();
		}		
		if (layersPanel !=null){
			layersPanel.updateList(vectorData);
		}
		
	}
	
	public void deleteLayer() {
		deleteLayer(true);
	}
	
	public void deleteLayer(boolean addAction) {
		// At least one layer is always kept.
		if (vectorData.size()>1){
			String name = getActiveLayer().name;
			
			if(addAction) {
				// The undo action is built before removal, because its constructor reads the
				// layer's current index.
				undoManager.addAction(new UndoDeleteLayer(vectorData, getActiveLayer()));
			}
			
			int currentIndex = vectorData.indexOf(getActiveLayer());
			vectorData.remove(getActiveLayer());			
			// This selects the layer that slid into the freed slot. Deleting the top layer gives
			// an out-of-range index, which setActiveLayer turns into 0: deleting index 2 of 3
			// layers selects the bottom layer.
			setActiveLayer(currentIndex);
			if (display_debug_info >= 5) {
				Toast.makeText(context, "Layer deleted: "+name+", Layer selected: "+getActiveLayer().name, 
						Toast.LENGTH_LONG).show();
			}
			renderScreen();
			
		} else {
			Toast.makeText(context, "Last layer can't be deleted", 
					Toast.LENGTH_LONG).show();
		}
		if (layersPanel !=null){
			layersPanel.updateList(vectorData);
		}
	}
	
	public void selectNextLayer() {
		// Past the top layer the index falls back to 0, so repeated calls cycle through all
		// layers.
		setActiveLayer(vectorData.indexOf(getActiveLayer())+1);
		if (display_debug_info >= 5 && vectorData.size()>1) {
			Toast.makeText(context, "Layer selected: "+getActiveLayer().name, Toast.LENGTH_LONG).show();
		}		
	}	
	
	public void hideShowLayer() {
		activeLayer.visible = ! activeLayer.visible; 
		if (display_debug_info >= 5) {
			Toast.makeText(context, "Layer "+((activeLayer.visible)?"displayed":"hidden") + 
					": "+ getActiveLayer().name, Toast.LENGTH_LONG).show();
		}		
		renderScreen();
	}

	public void switchLayerVisibility(int index, boolean visible) {
		switchLayerVisibility(true, index, visible);
	}
	
	public void switchLayerVisibility(boolean addUndoAction, int index, boolean visible) {
		if (index >= vectorData.size())
			return;
		
		if(getActiveLayerIndex() == index) {
			fix_drag_selection();
		}
		
		Layer currentlyChangedLayer = vectorData.get(index);
		currentlyChangedLayer.visible = visible;
		
		// A user change records an undo action. A replay from undo/redo records nothing and
		// refreshes the panel list instead.
		if(addUndoAction)
			undoManager.addAction(new UndoLayerVisibility(index, visible));
		else
			if (layersPanel !=null){
				layersPanel.updateList(vectorData);
			}
		
		if (display_debug_info >= 5) {
			Toast.makeText(context, "Layer "+((currentlyChangedLayer.visible)?"displayed":"hidden") + 
					": "+ currentlyChangedLayer.name, Toast.LENGTH_LONG).show();
		}		
		
		renderScreen();
	}
	
	private void moveLayer(boolean moveUp) {
		int currentLayerIndex = getActiveLayerIndex();
		
		// Moving down uses the pair starting one index lower. A negative start means the bottom
		// layer is moving down, and start+1 past the end means the top layer is moving up; both
		// leave the list unchanged.
		int above = currentLayerIndex - (moveUp?0:1);
		if(above < 0)
			return;
		if(above + 1 >= vectorData.size())
			return;
		
		// The two-element subList writes through to vectorData, so rotating it by -1 swaps the
		// layers in place. Moving up swaps the active layer with the one above it (indexes 2 and 3
		// when active is 2). Moving down swaps it with the one below (1 and 2).
		Collections.rotate(vectorData.subList(above, above + 2), -1);
		
		if (layersPanel !=null){
			layersPanel.updateList(vectorData);
        	// activeLayer keeps the same object, so only the panel's selection has to follow the
        	// new index.
        	int newLayerIndex = currentLayerIndex + (moveUp?1:-1);
        	layersPanel.selectLayer(newLayerIndex);
		}
		renderScreen();
		
	}
	
	public void moveLayerUp() {
		moveLayer(true);
	}
	
	public void moveLayerDown() {
		moveLayer(false);
	}
	
	private void moveLayers(int i, int targetIndex) {
		moveLayers(true, i, targetIndex);
	}

	private void moveLayers(boolean addAction, int oldPosition, int newPosition) {
		if(addAction)
			undoManager.addAction(new UndoMoveLayers(oldPosition, newPosition));
		
		int currentLayerIndex = getActiveLayerIndex();
		
		Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", oldPosition, newPosition, currentLayerIndex));
		
		// newPosition indexes the list after removal. For example, [A,B,C,D] moved 0 to 2 becomes
		// [B,C,A,D]. Because of this the undo, which moves from newPosition back to oldPosition,
		// exactly restores the order.
		Layer temp = vectorData.get(oldPosition);
		vectorData.remove(oldPosition);
		vectorData.add(newPosition, temp);
		
		if(layersPanel != null) {
			// The active object may shift by one when another layer jumps over it. With old 0, new
			// 2 and active 1, the active layer ends at 0, so the panel selects current-1.
			if(oldPosition == currentLayerIndex) {
				Log.d("MyApp", "active layer moved");
		    	layersPanel.selectLayer(newPosition);
			} else if(oldPosition < currentLayerIndex && currentLayerIndex <= newPosition) {
				Log.d("MyApp", "layers moved through active layer down");
				layersPanel.selectLayer(currentLayerIndex - 1);
			} else if(newPosition <= currentLayerIndex && currentLayerIndex < oldPosition) {
				Log.d("MyApp", "layers moved through active layer up");
				layersPanel.selectLayer(currentLayerIndex + 1);
			} else {
				Log.d("MyApp", "layers moved on one side");
			}
		}
		
		renderScreen();
	}
	
	private void report_zoom_to_parent(float zoom) {
		if (network_listener != null) {
			network_listener.zoom_on(zoom);
			// zoom_on is always reported. zoom_off follows only when the zoom is exactly 1.
			if (zoom == 1)
				network_listener.zoom_off();
		}		
	}
	
	public void setSketchEvents(DrawingBoardListener lis){
		network_listener = lis;
	}

	/**
	 * Sets the callback used when the selection is cleared.
	 * @param ccl the callback
	 */
	public void setSelectionClearCallback(Utils.ButtonCallbackListener ccl){
		selectionClearCallback = ccl;
	}
	
	public void setSelectionSwitchListener(ButtonBackclickListener sscl){
		selectionSwitchListener = sscl;
	}
	
	public void showInfo(){
		String text = "";

		RectF screenBounds = getScreenRect();
		// Starting from infinities lets the first point replace every side. If no stroke has two
		// points, the bounds stay infinite and are printed that way.
		RectF sketchBounds = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY); 
		float X, Y;
		float P;
		boolean seen;
		int pointsScreen = 0;
		int pointsAll = 0;
		int strokesScreen = 0;
		int strokesAll = 0;
		for (Layer l : vectorData) {
			strokesAll += l.strokes.size();
			for (Stroke v : l.strokes){
				seen = false;
				float x = 0;
				float y = 0;
				// Strokes with fewer than two points add no lines and no bounds.
				if (v.points.size()>1) {
					StrokePoint first = v.points.get(0);
					x = first.x;
					y = first.y;
					x = absolute_to_screen(x, sl.x, sl.zoom, width);
					y = absolute_to_screen(y, sl.y, sl.zoom, height);
					P = first.p;
					for (int i=1; i<v.points.size(); i++){
						StrokePoint point = v.points.get(i);
						X = point.x;
						Y = point.y;
						X = absolute_to_screen(X, sl.x, sl.zoom, width);
						Y = absolute_to_screen(Y, sl.y, sl.zoom, height);
						if (sketchBounds.left > X){sketchBounds.left = X;}
						if (sketchBounds.right < X){sketchBounds.right = X;}
						if (sketchBounds.top > Y){sketchBounds.top = Y;}
						if (sketchBounds.bottom < Y){sketchBounds.bottom = Y;}
						P = point.p;
						
						// Counts segments in screen coordinates: a stroke of n points has n-1
						// lines, and a line counts as on screen if it crosses the screen
						// rectangle.
						if (Utils.segmentCrossesRect(screenBounds, x, y, X, Y)) {
							pointsScreen++;
							seen = true;
						}
						pointsAll++;						
						
						x = X;
						y = Y;
					}
				}
				// A stroke counts as on screen if any of its lines does.
				if (seen) strokesScreen++;
			}
		}
		
		text = drawingName + "\n" +
				"  strokes " + strokesAll + " screen " + strokesScreen + " (" + strokesCache.size() + ")\n" +
				"  lines " + pointsAll + " screen " + pointsScreen + "\n" +
				String.format(Utils.LCLFMT, "---dimensions \n(%.2f, %.2f)\n(%.2f, %.2f)\n", sketchBounds.left, sketchBounds.top, 
						sketchBounds.right, sketchBounds.bottom ) +
				String.format(Utils.LCLFMT, "---shift (%.0f, %.0f) zoom(%.4f)\n", sl.x, sl.y, sl.zoom) +
				String.format(Utils.LCLFMT, "screen (%d, %d)\n", width, height) +
				String.format(Utils.LCLFMT, "dpi=%d ratio=%.2f\n", context.getResources().getDisplayMetrics().densityDpi, draw_map_ratio) +
				String.format(Utils.LCLFMT, "---layers %d,\n", vectorData.size());
		
		int j = 1;
		for (Layer l : vectorData) {
			// Layers are numbered from 1, and "<<" marks the active layer.
			text += String.format(Utils.LCLFMT, "%d [%s] %s %d %s\n", j++, l.name, l.visible? "visible":"hidden",
					l.strokes.size(), l.equals(getActiveLayer())?"<<":"");
		}
		text +="\n";
		
		if (selectedStrokes.size()>0){
			text += "Selected strokes: "+selectedStrokes.size() + "\n" +
					"First stroke: points "+selectedStrokes.get(0).points.size() + " w " + selectedStrokes.get(0).w +"\n" + 
					"avg p " + selectedStrokes.get(0).DEBUGgetAvgP();
		} else {
			text += "no selection";
		}
		
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context)
		.setTitle("Sketch info")
		.setMessage(text);

		AlertDialog alertDialog = alert.create();
		alertDialog.show();		
	}
	
}
