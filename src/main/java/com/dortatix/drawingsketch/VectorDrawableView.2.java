package com.dortatix.drawingsketch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.dortatix.pentoolbar.ToolbarLayout;
import java.util.List;
import java.util.Locale;

public class VectorDrawableView extends View {

    private int editPanelID;
    private int layersPanelID;
    private int toolbarID;
    private int zoomDialID;
    private int selectionToolbarHolderID;
    private boolean extendedButtonsOnSelectionToolbar;

    private int display_debug_info;

    protected int width = 0;
    protected int height = 0;

    private boolean fillBackground;

    private String debug_text = "";

    private Paint paint_debug_text;
    private Paint paint_background;
    private Paint paint_text;
    private Paint paint_sel_path;
    private Paint paint_sel_path2;

    private List<Layer> vectorData;
    protected ScreenLayout sl;

    private List<Stroke> selectedStrokes;

    private Rect screenRect;
    Rect dragCanvasRect;

    /**
     * Screen bitmap is rendered to this image every time screen needs update, helps to not
     * recompute everything if screen update is not needed.
     */

    private Bitmap screen_bm = null;
    private Canvas screen_canvas;
    protected Context context;

    private boolean lastSelectionAutomatic;

    private boolean eraser_active = false;
    private Paint paint_eraser_outline;
    private float pen_width;
    float pen_x;
    float pen_y;

    public Utils.ButtonCallbackListener undoCallback, redoCallback;
    private Utils.ButtonCallbackListener pasteCallback;

    /**
     * Field initializers run while width and height are still 0, so both values start at 0 until
     * onLayout sets them.
     */
    private int debug_text_left = width / 4;
    private int debug_text_bottom = height * 15 / 16;
    private boolean loadDeferred = false;

    public interface DrawingBoardListener {
        void zoom_on(float zoom);

        void zoom_off();
    }

    private int cur_mode = 1;

    Bitmap selection_bm = null;

    private View editPanel1;
    private View selectionPanel;
    private View selectionPanel2;
    private ToolbarLayout toolbar2;

    private Bitmap ic_scale;
    private Bitmap ic_rotate;

    private boolean selectionRectEmpty;
    private RectF selectionRect;
    private RectF selectionTransformedRect;
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode())
            return;
        View parent = (View) getParent();
        View editPanel = parent.findViewById(editPanelID);

        editPanel1 = editPanel;
        if (editPanel instanceof EditPanel){
            ((EditPanel) editPanel)
                    .setCallbacks(1, null, null, null)
                    .setCallbacks(2, this::paste, null, callback -> pasteCallback = callback)
                    .setCallbacks(3, this::undo, null, callback -> undoCallback = callback)
                    .setCallbacks(4, this::redo, null, callback -> redoCallback = callback)
                    ;
            // Paste starts enabled if strokes are already on the clipboard.
            if (Utils.clipboardStrokes.size() > 0 && pasteCallback != null) {
                pasteCallback.positive();
            }
        }

        View layersPanel1 = parent.findViewById(layersPanelID);
        if (layersPanel1 instanceof LayersLayout)
            setLayersPanel(((LayersLayout) layersPanel1));

        View zoomDial1 = parent.findViewById(zoomDialID);
        if (zoomDial1 instanceof TextView){
            TextView zoomDial = (TextView)zoomDial1;
            setSketchEvents(new DrawingBoardListener() {
                @Override
                public void zoom_on(float zoom) {
                    String format;
                    // Below 1%, two decimals are shown: 0.005 reads "0.50%" and 1.5 reads "150%".
                    if (zoom < 0.01)
                        format = "%.2f%%";
                    else
                        format = "%.0f%%";
                    String zoomString = String.format(Locale.ROOT, format, (zoom*100f));
                    zoomDial.setText(zoomString);
                }

                @Override
                public void zoom_off() {

                }
            });
            report_zoom_to_parent(sl.zoom);
            zoomDial.setOnClickListener((v)->action_reset_zoom());
        }

        View toolbar = parent.findViewById(toolbarID);
        if (toolbar instanceof ToolbarLayout){
            toolbar2 = (ToolbarLayout) toolbar;
            toolbar2.setClickButtonsListener(new ToolbarLayout.ClickButtonsListener() {
                @Override
                public void setPen(int color, float width) {
                    VectorDrawableView.this.setPen(color, width);
                }

                @Override
                public void changePenOfSelection(int color, float width) {
                    VectorDrawableView.this.changePenOfSelection(color, width);
                }

                @Override
                public void setEraser(float width, boolean on) {
                    VectorDrawableView.this.setEraser(width, on);
                }

                @Override
                public void setMode(int mode) {
                    // toolbar mode 1 switches the view to mode 3, toolbar mode 2 to mode 2
                    if (mode == 1) {
                        VectorDrawableView.this.setMode(3);
                        lastSelectionAutomatic = false;
                    } else if (mode == 2)
                        VectorDrawableView.this.setMode(2);
                }

                @Override
                public void setSelectionHardMode(boolean on) {
                    VectorDrawableView.this.setSelectionHardMode(on);
                }

                @Override
                public void clearSelection() {
                    VectorDrawableView.this.clearSelection();
                }
            });
            setSelectionSwitchListener(()->toolbar2.clickToolButton(2));
            setSelectionClearCallback(new Utils.ButtonCallbackListener() {
                @Override
                public void positive() { /* when selection becomes active */
                    toolbar2.switchSelectionDependableButtons(true);
                }

                @Override
                public void negative() {/* when selection becomes inactive */
                    toolbar2.switchSelectionDependableButtons(false);
                }
            });
            toolbar2.switchSelectionDependableButtons(false);
            toolbar2.selectActiveButton(false);
        }

        // This runs after the toolbar setup because setSelectionPanelListeners wires the color
        // button only when toolbar2 is already set.
        View selectionPanelHolder = parent.findViewById(selectionToolbarHolderID);
        if (selectionPanelHolder instanceof ViewGroup){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            selectionPanel2 = inflater.inflate(R.layout.selection_panel, null);
            setSelectionPanelListeners(selectionPanel2);
            ((ViewGroup)selectionPanelHolder).addView(selectionPanel2);
        }

        // inflateSelectionPanel casts the parent to RelativeLayout, so this view must sit directly
        // in one.
        inflateSelectionPanel();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) {
            return;
        }
        // The screen bitmap is rebuilt only when the bounds change. A load deferred until the size
        // was known runs here, after the bitmap exists.
        width = right - left;
        height = bottom - top;
        screenRect = new Rect(0, 0, width, height);
        screen_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen_canvas = new Canvas(screen_bm);
        if (loadDeferred) {
            loadMain();
            loadStep2();
            loadDeferred = false;
        }
        debug_text_left = 0;
        debug_text_bottom = height * 15 / 16;
        renderScreen();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screen_bm != null) {
            // While dragging in mode 2, the cached screen bitmap is stretched into dragCanvasRect
            // instead of re-rendering. The background is filled only under that rect.
            if ((cur_mode == 2) && (dragCanvasRect != null)) {
                if (fillBackground)
                    canvas.drawRect(dragCanvasRect, paint_background);
                canvas.drawBitmap(screen_bm, screenRect, dragCanvasRect, null);
            } else {
                if (fillBackground)
                    canvas.drawColor(sl.backgroundColor);
                canvas.drawBitmap(screen_bm, 0, 0, null);
            }
        }

        // The selection overlay is not drawn in mode 2.
        if (cur_mode != 2)
            if (!selectionRectEmpty)
                drawSelectionRect(canvas);

        if ((cur_mode == 3) && !selectionRectEmpty && selection_bm != null){
            if (selectionPanel == null)
                inflateSelectionPanel();
            // The floating panel sits under the selection, aligned to its left edge, and only when
            // the selection is large. Otherwise it is hidden.
            if (selectionIsLarge()) {
                switchSelectionPanelVisibility(selectionPanel);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) selectionPanel.getLayoutParams();
                params.leftMargin = (int) selectionRect.left;
                params.topMargin = (int) selectionRect.bottom;
                selectionPanel.requestLayout();
                selectionPanel.setVisibility(VISIBLE);
            } else {
                selectionPanel.setVisibility(GONE);
            }
            if (selectionPanel2 != null) {
                switchSelectionPanelVisibility(selectionPanel2);
                selectionPanel2.setVisibility(VISIBLE);
            }
        } else {
            if (selectionPanel != null)
                selectionPanel.setVisibility(GONE);
            if (selectionPanel2 != null) {
                selectionPanel2.setVisibility(GONE);
            }
        }

        if (cur_mode == 1 && eraser_active) {
            // A pen_x of 0 or less is taken to mean that no eraser position has been recorded yet.
            if (pen_x > 0) { // if eraser was inited
                // Half the stroke width on each side, so the square outline is as wide as the
                // eraser stroke.
                float outline_width = RenderUtils.pressureToWidth(1f, pen_width, sl.zoom) / 2;
                canvas.drawRect(pen_x - outline_width, pen_y - outline_width, pen_x + outline_width, pen_y + outline_width, paint_eraser_outline);
            }
        }

        if (display_debug_info >= 5) {
            canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
        }
    }
    private void inflateSelectionPanel() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectionPanel = inflater.inflate(R.layout.selection_panel, null);
        setSelectionPanelListeners(selectionPanel);
        ((RelativeLayout) getParent()).addView(selectionPanel);
    }

    private void switchSelectionPanelVisibility(View panel) {
        // With no strokes selected, the stroke actions are hidden. The picker additionally needs
        // both extended buttons and the expanded toggle. Selection-to-stroke ignores the stroke
        // count.
        int visibility = ((selectedStrokes.size()) == 0)? GONE: VISIBLE;
        panel.findViewById(R.id.stClearSelection).setVisibility(visibility);
        panel.findViewById(R.id.stChangeColor).setVisibility(visibility);
        panel.findViewById(R.id.stCut).setVisibility(visibility);
        panel.findViewById(R.id.stDuplicate).setVisibility(visibility);
        boolean expanded = ((CompoundButton) panel.findViewById(R.id.stExpandCollapse)).isChecked();
        panel.findViewById(R.id.stPicker).setVisibility(((!extendedButtonsOnSelectionToolbar) || (!expanded)) ? GONE : visibility);
        panel.findViewById(R.id.stSelectionToStroke).setVisibility(extendedButtonsOnSelectionToolbar && expanded? VISIBLE: GONE);
        panel.findViewById(R.id.stExpandCollapse).setVisibility(extendedButtonsOnSelectionToolbar? VISIBLE: GONE);
    }

    private void setSelectionPanelListeners(View panel) {
        panel.findViewById(R.id.stClearSelection).setOnClickListener(v -> clearSelection());
        if (toolbar2 != null) {
            panel.findViewById(R.id.stChangeColor).setOnClickListener(v -> {
                toolbar2.triggerChangeColor(true);
            });
            panel.findViewById(R.id.stChangeColor).setOnLongClickListener(v-> {
                toolbar2.triggerChangeColor( true);
                toolbar2.changeColorToolSnapped();
                return true;
            });
            toolbar2.registerExternalButton((CompoundButton) panel.findViewById(R.id.stChangeColor), 10);
        }

        panel.findViewById(R.id.stCut).setOnClickListener(v -> { cut(); });
        panel.findViewById(R.id.stCut).setOnLongClickListener(v -> { copy(); return true; });
        panel.findViewById(R.id.stSelectionToStroke).setOnClickListener((view)->{
            EXPERIMENTALSelectionToStroke();
        });

        // Duplicate copies the selection to the clipboard and pastes it straight back.
        panel.findViewById(R.id.stDuplicate).setOnClickListener((v)-> {copy();paste();});
        panel.findViewById(R.id.stPicker).setOnClickListener(v -> {
            // Picks the color and width of the first selected stroke. It does nothing when the
            // selection has no strokes.
            if (selectedStrokes.size() > 0) {
                setPen(selectedStrokes.get(0).c, selectedStrokes.get(0).w);
                Toast.makeText(getContext(), "You picked color and width!", Toast.LENGTH_LONG).show();
            }
        });
        ((CompoundButton) panel.findViewById(R.id.stExpandCollapse)).setOnCheckedChangeListener((compoundButton, expand) -> {
            int visibility = ((selectedStrokes.size()) == 0)? GONE: VISIBLE;
            panel.findViewById(R.id.stPicker).setVisibility((!expand) ? GONE : visibility);
            panel.findViewById(R.id.stSelectionToStroke).setVisibility((!expand) ? GONE : VISIBLE);
        });
    }
    private void drawSelectionRect(Canvas canvas){
        try {
            if (selection_bm != null) {
                switch (cur_mode) {
                    default: {
                        canvas.drawBitmap(
                                selection_bm,
                                selectionRect.left,
                                selectionRect.top,
                                paint_text
                        );
                        break;
                    }
                    case 7:
                        canvas.drawBitmap(
                                selection_bm,
                                getRotationMatrix(
                                        false,
                                        selectionRotateAngleStart,
                                        selectionRotateAngleCur,
                                        selectionRect
                                ),
                                paint_text
                        );
                        break;
                    case 6:
                        canvas.drawBitmap(
                                selection_bm,
                                getTransformMatrix(
                                        false,
                                        selectionRect,
                                        selectionTransformedRect
                                ),
                                paint_text
                        );
                }
            }
        } catch (Exception e) {
            // A drawing failure here is reported in a toast instead of propagating out of onDraw.
            Toast.makeText(context, "Selection too large? " + e.toString(), Toast.LENGTH_LONG).show();
        }
        switch (cur_mode){
            default:
                canvas.drawRect(selectionRect, paint_sel_path);
                if (displaySelectionManipulators()) {
                    canvas.drawBitmap(ic_scale, new Rect(
                                    0, 0, ic_scale.getWidth(), ic_scale.getHeight()),
                        getSelectionManipRightRect(),
                            paint_sel_path2
                    );
                    canvas.drawBitmap(ic_rotate, new Rect(
                                    0, 0, ic_rotate.getWidth(), ic_rotate.getHeight()),
                            getSelectionManipLeftRect(),
                            paint_sel_path2
                    );
                }
                break;
            case 7: {
                float X = Math.max(width, height)*2;
                canvas.drawLine(
                        selectionRect.centerX(),
                        selectionRect.centerY(),
                        (float) (selectionRect.centerX() + X * Math.cos(selectionRotateAngleStart)),
                        (float) (selectionRect.centerY() + X * Math.sin(selectionRotateAngleStart)),
                        paint_sel_path2
                );
                canvas.drawLine(
                        selectionRect.centerX(),
                        selectionRect.centerY(),
                        (float) (selectionRect.centerX() + X * Math.cos(selectionRotateAngleCur)),
                        (float) (selectionRect.centerY() + X * Math.sin(selectionRotateAngleCur)),
                        paint_sel_path
                );
                break;
            }
            case 6: {
                double angle = -Math.atan2(	// (x,y) to angle
                        selectionRect.bottom - selectionRect.top,
                        selectionRect.right - selectionRect.left
                );
                // Draws a guide line from the bottom-left corner along the selection's diagonal,
                // mirrored when the drag passes below or to the left of the rectangle. For a 200 x
                // 100 rectangle, angle = -atan2(100, 200), about -0.46 rad, which points up and to
                // the right.
                if (selectionTransformedRect.top > selectionRect.bottom) angle = -angle; // because atan2 always resolves to angle in interval [-pi..pi]
                if (selectionTransformedRect.right < selectionRect.left) angle = Math.PI - angle;
                // Twice the larger view side, so the guide line runs past the view edge from any
                // start point inside it.
                float X = Math.max(width, height)*2;
                canvas.drawLine(
                        selectionRect.left,
                        selectionRect.bottom,
                        (float) (selectionRect.left + X * Math.cos(angle)),
                        (float) (selectionRect.bottom + X * Math.sin(angle)),
                        paint_sel_path2
                );
                canvas.drawRect(getRightRect(selectionTransformedRect), paint_sel_path);
                canvas.drawRect(selectionRect, paint_sel_path2);
                break;
            }
        }
    }
    private boolean displaySelectionManipulators() {
        return (
                (selectedStrokes.size() != 0) && selectionIsLarge()
        );
    }
    /**
     * This is true if the scale icon fits in both directions, or if the rect is tall and thin
     * (more than half the icon wide and five icons tall), or wide and flat. For a 48 x 48 icon, 49
     * x 49, 25 x 241 and 241 x 25 all count as large.
     */
    public boolean selectionIsLarge() {
        return (
            (ic_scale.getWidth() < selectionRect.width()) &&
            (ic_scale.getHeight() < selectionRect.height())
        ) || (
            ((float) ic_scale.getWidth()*0.5f < selectionRect.width()) &&
            ((float) ic_scale.getHeight()*5f < selectionRect.height())
        ) || (
            (ic_scale.getWidth()*5f < selectionRect.width()) &&
            (ic_scale.getHeight()*0.5f < selectionRect.height())
        );
    }

    /**
     * Orders the edges so that left <= right and top <= bottom, because a dragged rect can have
     * them swapped.
     */
    private RectF getRightRect(RectF selectionTransformedRect) {
        RectF result = new RectF(
                Math.min(selectionTransformedRect.left, selectionTransformedRect.right),
                Math.min(selectionTransformedRect.top, selectionTransformedRect.bottom),
                Math.max(selectionTransformedRect.left, selectionTransformedRect.right),
                Math.max(selectionTransformedRect.top, selectionTransformedRect.bottom)
        );
        return result;
    }

    private Matrix getRotationMatrix(
            boolean absolute,
            double angleStart,
            double angleCur,
            RectF selectionRect
    ) {
        Matrix result = new Matrix();
        // In absolute mode it rotates about the selection centre in content coordinates. Otherwise
        // the bitmap is placed at the selection's top-left on screen and rotated about the
        // selection centre.
        if (absolute)
            result.postRotate(
                    (float) Math.toDegrees(angleCur - angleStart),
                    screen_to_absolute(selectionRect.centerX(), sl.x, sl.zoom, width),
                    screen_to_absolute(selectionRect.centerY(), sl.y, sl.zoom, height)
            );
        else {
            result.postTranslate(selectionRect.left, selectionRect.top);
            result.postRotate(
                    (float) Math.toDegrees(angleCur - angleStart),
                    selectionRect.centerX(),
                    selectionRect.centerY()
            );
        }
        return result;
    }

    private Matrix getTransformMatrix(
            boolean absolute,
            RectF selectionRect,
            RectF selectionTransformedRect
    ){
        Matrix result = new Matrix();
        // The ratio of the transformed size to the original size, so 100 px wide dragged to 150 px
        // gives scaleX 1.5. The ratio is negative when the transformed rect is inverted, which
        // mirrors the content.
        float scaleX = (selectionTransformedRect.right - selectionTransformedRect.left) / (selectionRect.right - selectionRect.left);
        float scaleY = (selectionTransformedRect.bottom - selectionTransformedRect.top) / (selectionRect.bottom - selectionRect.top);
        // In absolute mode the scale pivots on the transformed left-bottom corner, converted to
        // content coordinates, and no translation is added.
        if (absolute)
            result.postScale(
                    scaleX, scaleY,
                    screen_to_absolute(selectionTransformedRect.left, sl.x, sl.zoom, width),
                    screen_to_absolute(selectionTransformedRect.bottom, sl.y, sl.zoom, height)
            );
        else {
            // Scales first, then moves the scaled bitmap to the transformed top-left. Doing these
            // the other way round would scale the offset too.
            result.postScale(scaleX, scaleY);
            result.postTranslate(selectionTransformedRect.left, selectionTransformedRect.top);
        }
        return result;
    }

    /**
     * focusX and focusY are absolute to the view coordinates
     */
    private void zoom(float zoom, float focusX, float focusY, float dx, float dy) {
        float old_zoom = sl.zoom;
        // The argument is a factor relative to the current zoom, not an absolute zoom.
        zoom *= sl.zoom;
        // A result within 0.01 of 1 snaps to exactly 1, so 0.995 becomes 1. The range checks below
        // then see the snapped value.
        if (Math.abs(1f - zoom) < 0.01) {
            zoom = 1f;
        }

        // A result outside 0.01..10 is dropped and leaves sl unchanged.
        if (zoom < 0.01) {
            return;
        }
        if (zoom > 10) {
            return;
        }
        float rel_focusX = -sl.x + focusX;
        float rel_focusY = -sl.y + focusY;
        // This keeps the content point under the focus at the same screen position. With sl.x = 0,
        // focusX = 100, old zoom 1 and factor 2, sl.x becomes -100 + dx, and content x 100 still
        // lands at 100 * 2 - 100 = 100.
        sl.x += rel_focusX - rel_focusX * zoom / old_zoom + dx;
        sl.y += rel_focusY - rel_focusY * zoom / old_zoom + dy;
        sl.zoom = zoom;
    }

    public void action_reset_zoom() {
        float old_x = sl.x, old_y = sl.y;
        float old_zoom = sl.zoom;

        float new_x = 0, new_y = 0, new_zoom = 0;
        if (sl.zoom == 1) {
            // calculate content rect and zoom on it
            RectF selectionRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

            for (Layer l : vectorData){
                if (l.visible)
                    l.getSize(selectionRect);
            }

            // in normal mode it selection is empty here
            for (Stroke s : selectedStrokes)
                s.getRect(selectionRect);

            // This needs a positive width and height, so a flat, purely horizontal or vertical
            // drawing is treated like an empty one. new_zoom then stays 0, and nothing animates
            // below.
            if ((selectionRect.width() > 0) && (selectionRect.height() > 0)) {
                // zoom to show just that rectangle, ignore empty one
                float zoomX = width / selectionRect.width();
                float zoomY = height / selectionRect.height();
                float zoom = Math.min(zoomX, zoomY);
                new_zoom = zoom;
                new_x = -selectionRect.centerX() * zoom;
                new_y = -selectionRect.centerY() * zoom;
            } else
                Toast.makeText(context, "no strokes in sight", Toast.LENGTH_LONG).show();
        } else {
            // back to 1
            new_x = old_x / old_zoom;
            new_y = old_y / old_zoom;
            new_zoom = 1;
        }
        RectF old_selectionRect, new_selectionRect;
        // Here selectionRect is the field again, because the local rectangle of the same name only
        // lives inside the zoom == 1 branch. The selection is carried along only in modes 3 and 4.
        if ((!selectionRect.isEmpty()) && ((cur_mode == 3) || cur_mode == 4)) {
            old_selectionRect = new RectF(selectionRect);
            // Scales the selection by new_zoom / old_zoom and shifts it, so that it keeps covering
            // the same strokes at the target zoom and offset.
            float new_selx = (- old_x - (width / 2f)) * new_zoom / old_zoom + new_x + (width / 2f);
            float new_sely = (- old_y - (height / 2f)) * new_zoom / old_zoom + new_y + (height / 2f);
            float zoom_scale = new_zoom / old_zoom;
            new_selectionRect = new RectF(new_selx + old_selectionRect.left * zoom_scale, new_sely + old_selectionRect.top * zoom_scale, new_selx + old_selectionRect.right * zoom_scale, new_sely + old_selectionRect.bottom * zoom_scale);
        } else {
            new_selectionRect = new RectF();
            old_selectionRect = new RectF();
        }

        if (new_zoom != 0) {
            // Copies into effectively final locals so the animator lambdas can capture them.
            float finalNew_x = new_x;
            float finalNew_y = new_y;
            float finalNew_zoom = new_zoom;
            RectF finalOld_selectionRect = old_selectionRect;
            RectF finalNew_selectionRect = new_selectionRect;
            // Over 250 ms, x, y and zoom move linearly from the old values to the target. The
            // selection bitmap is regenerated on every frame so it matches the interpolated zoom.
            ValueAnimator positionAnimator = ValueAnimator.ofFloat(0, 1);
            positionAnimator.setDuration(250);
            positionAnimator.addUpdateListener(animation -> {
                float progress = (Float) animation.getAnimatedValue();
                sl.x = old_x + (finalNew_x - old_x) * progress;
                sl.y = old_y + (finalNew_y - old_y) * progress;
                sl.zoom = old_zoom + (finalNew_zoom - old_zoom)*progress;
                if ((!selectionRect.isEmpty()) && ((cur_mode == 3) || cur_mode == 4)) {
                    selectionRect.set(
                        finalOld_selectionRect.left + (finalNew_selectionRect.left - finalOld_selectionRect.left)*progress,
                        finalOld_selectionRect.top + (finalNew_selectionRect.top - finalOld_selectionRect.top)*progress,
                        finalOld_selectionRect.right + (finalNew_selectionRect.right - finalOld_selectionRect.right)*progress,
                        finalOld_selectionRect.bottom + (finalNew_selectionRect.bottom - finalOld_selectionRect.bottom)*progress
                    );
                    saveSelectionBitmap(
                            selectionRect, sl.x, sl.y, sl.zoom, width, height
                    );
                }
                report_zoom_to_parent(sl.zoom);
                renderScreen();
            });
            positionAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }

            });
            positionAnimator.start();
            repaintEmbeddedObjects(sl.x, sl.y, sl.zoom);
        }
    }

    protected float absoluteXTToScreen(float value){
        return absolute_to_screen(value, sl.x, sl.zoom, width);
    }

    /**
     * screen = content * zoom + offset, so x = 10 at zoom 2 with sl.x = 5 gives 25.
     */
    private void absolute_to_screen(StrokePoint value, PointF result){
        result.x = value.x * sl.zoom + sl.x;
        result.y = value.y * sl.zoom + sl.y;
    }

}
