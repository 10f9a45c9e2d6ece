/*
 * Implements an Android view for freehand vector sketching. Touch and stylus input becomes strokes
 * in absolute drawing coordinates, kept in a list of layers and rendered into an offscreen bitmap
 * (screen_bm) that onDraw copies to the screen. onTouchEvent dispatches on cur_mode to drawing,
 * erasing, rectangle selection with drag, scale and rotate, or canvas panning and pinch zoom; pan
 * and zoom gestures only stretch the cached bitmap until the fingers lift, when sl is updated and
 * the bitmap re-rendered. Selected strokes are taken out of the active layer into selectedStrokes
 * and drawn as a separate bitmap until fix_drag_selection paints them back and returns them to the
 * layer. Edits are recorded in an UndoManager, and package-private methods near the end
 * (undoTransform, restoreSelection and others) replay selection changes from absolute rectangles
 * and stroke ids; loading waits until onLayout has given the view a size.
 */
package com.dortatix.drawingsketch;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import androidx.preference.PreferenceManager;

import com.dortatix.drawingsketch.data.Layer;
import com.dortatix.drawingsketch.data.ScreenLayout;
import com.dortatix.drawingsketch.data.Stroke;
import com.dortatix.drawingsketch.data.VectorData;
import com.dortatix.pentoolbar.ToolbarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.dortatix.drawingsketch.data.StrokePoint;
import com.google.android.material.snackbar.Snackbar;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Vector drawing view: pen and eraser strokes, selection, layers, pan and zoom.
 * Renders the visible layers of vectorData with the pan and zoom held in sl. A drawing coordinate
 * maps to screen as abs * zoom + sl.x + width / 2, and the same for y with sl.y and height.
 */
public class VectorDrawableView extends View {
    // previous recorded point and its pressure
    float last2_draw_p;
    /**
     * Screen position of the last point passed to record_line; the next live segment is drawn from
     * here, and touchPen measures finger speed from this point.
     */
    float last2_draw_x1;
    float last2_draw_y1;
    /**
     * Time in milliseconds of the previous finger sample, used by touchPen to turn distance into
     * speed.
     */
    private long last_draw_t;
    /**
     * Screen point of the previous drag step; each move shifts the selection by the difference
     * from this point, so offsets are applied incrementally.
     */
    PointF lastDragSelection;
    /**
     * Screen point where the current selection drag began; grid snapping counts whole grid steps
     * from here, not from the previous step.
     */
    PointF startDragSelection;
    /**
     * Listener notified when zoom is turned on, with the zoom level, and when it is turned off.
     */
    public interface DrawingBoardListener {
        /**
         * Called with the current zoom factor, where 1 means 100 percent, during gestures,
         * animations and key zooming.
         */
        void zoom_on(float zoom);

        /**
         * Called right after zoom_on whenever the reported zoom is exactly 1.
         */
        void zoom_off();
    }
    /**
     * Called by setModeHard when the view switches itself into selection mode, so a toolbar can
     * mark its selection tool as active.
     */
    public interface ButtonBackclickListener {
        void select();
    }

    /**
     * Key actions registered in initKeymapping; the number identifies the action to KeyMapping and
     * does not have to match any key code.
     */
    public static final int ACTION_MC_UP = 1;
    public static final int ACTION_MC_DOWN = 2;
    public static final int ACTION_MC_LEFT = 3;
    public static final int ACTION_MC_RIGHT = 4;
    public static final int ACTION_MC_ZOOM_IN = 5;
    public static final int ACTION_MC_ZOOM_OUT = 6;

    /**
     * Results of segmentCrossesRectEraser for one stroke segment against the eraser square;
     * "first" and "second" refer to the segment's start and end point.
     */
    public static final int CROSS_NO_INTERSECTION = 1;
    public static final int CROSS_BOTH_INSIDE = 2;
    public static final int CROSS_FIRST_INSIDE = 3;
    public static final int CROSS_SECOND_INSIDE = 4;
    public static final int CROSS_BOTH_OUTSIDE = 5;

    /**
     * Values of cur_mode; DRAG_SELECTION, TRANSFORM_SELECTION and ROTATE_SELECTION are sub-modes
     * entered from SELECTION on a touch and left back to SELECTION when the finger lifts.
     */
    public static final int MODE_NOTHING = 0;
    public static final int MODE_DRAWING = 1;
    public static final int MODE_DRAG_CANVAS = 2;
    public static final int MODE_SELECTION = 3;
    public static final int MODE_DRAG_SELECTION = 4;
    public static final int MODE_DRAG_OBJECT = 5;
    public static final int MODE_TRANSFORM_SELECTION = 6;
    public static final int MODE_ROTATE_SELECTION = 7;

    /**
     * Functions a pen button can be assigned in the PenButtonFunction1 and PenButtonFunction2
     * preferences; a stored 0 assigns no function.
     */
    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;

    /**
     * Which pen button buttonPressed found; TIP is used for the eraser end of a stylus and never
     * matches a function in checkButtonVsFunction.
     */
    public static final int PEN_BUTTON_PRESSED_NOTHING = 0;
    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public static final int PEN_BUTTON_PRESSED_TIP = 3;

    /**
     * Timestamp of the previous log call; 0 until the first call, which then measures from itself
     * and reports 0.
     */
    long start_time = 0;

    // bitmap of the current selection, recycled when the selection is dropped.
    Bitmap selection_bm = null;
    /**
     * From the lockCanvas layout attribute; when set, processDragCanvas refuses all panning and
     * zooming.
     */
    private boolean lockCanvas;

    // current position on the picture, zoom level & screen layout.
    protected ScreenLayout sl;

    /**
     * Display density in pixels per dp, e.g. 2 on a 320 dpi screen; scales key moves and the
     * simplification tolerance.
     */
    protected float density_scale;

    /**
     * Also used as the paint for drawing the selection bitmap in drawSelectionRect.
     */
    private Paint paint_text;
    private Paint paint_debug_text;
    private Paint paint_debug_line; // debug

    /**
     * Dashed outline of the selection rectangle, 1 mm on and 2 mm off.
     */
    private Paint paint_sel_path;
    /**
     * Solid outline with round joins, used for the handle icons and the rotate and scale guide
     * lines.
     */
    private Paint paint_sel_path2;
    /**
     * Outline of the square drawn under a hovering or moving eraser.
     */
    private Paint paint_eraser_outline;
    private Paint paint_debug_line2; // debug
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_fill;
    /**
     * Fills the area left uncovered when the cached bitmap is shrunk or shifted during a canvas
     * drag, when fillBackground is set; setBackgroundColor2 keeps its colour equal to the sketch
     * background.
     */
    private Paint paint_background;
    /**
     * A zero-saturation colour matrix, which turns every colour it is applied to into grey.
     */
    private Paint paint_debug_desaturate;
    /**
     * Shared by grid lines, dots and the thumbnail rectangle; paintGridLineStroke and
     * paintGridLineFill switch its style and width before each use.
     */
    private Paint paint_grid_line;
    private Paint paint_outside_line;
    /**
     * Uses the CLEAR transfer mode, so drawing a rectangle with it makes those pixels fully
     * transparent; renderV2 uses it to wipe the damaged area before redrawing.
     */
    private Paint paintEraser;
    private Paint paint_debug;
    /**
     * Fill paint for stroke outlines; its colour is overwritten per stroke during rendering, so it
     * holds no lasting colour.
     */
    private Paint paint_path;
    /**
     * Paint for live erasing on screen_canvas; activatePenState gives it the CLEAR mode while the
     * eraser is active so erased pixels become transparent.
     */
    private Paint paint_path_record;
    private Paint paintDragRect;

    private int color_eraser_outline;
    private int color_foreground;
    private int color_debug;
    /**
     * Grid colour; read_settings loads it from preferences, and setBackgroundColor2 later replaces
     * it with dark grey on black or light grey otherwise.
     */
    private int gridLineColor;
    /**
     * Width of the selection outlines, 0.2 mm in pixels.
     */
    float selection_path_stroke_width;
    /**
     * Half the side of the square handles at the top corners of the selection, 2 mm, so each
     * handle's hit square is 4 mm wide.
     */
    private float selManupSize;

    /**
     * Extra text appended to the debug line, such as the load time.
     */
    private String debug_text1 = "";
    /**
     * Screen bitmap is rendered to this image every time screen needs update, helps to not
     * recompute everything if screen update is not needed.
     */
    private Bitmap screen_bm = null;
    /**
     * Canvas drawing into screen_bm; created in onLayout, so it is null until the view has been
     * laid out once.
     */
    private Canvas screen_canvas;
    /**
     * True while the active pen state is an eraser; decides between touchEraser and touchPen and
     * enables the eraser outline.
     */
    private boolean eraser_active = false;

    /**
     * View size in pixels, set in onLayout; it stays 0 before the first layout, which is how
     * loadMain knows to defer.
     */
    protected int width, height;
    private int debug_text_left = width / 4;


    private int debug_text_bottom = height * 15 / 16;
    /**
     * Debug level from preferences; at 5 or more the debug text line and extra toasts appear.
     */
    private int display_debug_info;
    private boolean showDynamicDebugInfo;
    /**
     * Circle radius from the CircleRadius preference in millimetres divided by draw_map_ratio,
     * converted to pixels; with the defaults 20 and 2 it is 10 mm.
     */
    protected float radius;
    private String debug_text = "";
    /**
     * DrawMapRatio preference, default 2; zoom_thumb zooms by its inverse.
     */
    protected float draw_map_ratio;
    /**
     * Zoom factor of the ongoing one- or two-finger gesture relative to sl.zoom; it scales only
     * the preview bitmap until touchOneFinger multiplies it into sl.zoom on release.
     */
    private float zoom_corr;

    /**
     * True splits strokes where the eraser crosses them; false deletes every stroke the eraser
     * touches as a whole.
     */
    private boolean eraserSoft;

    private int eraser_stroke_width = 4;
    /**
     * Set from the single_mindmap_topic attribute; makes save() record the drawing name even when
     * nothing was written.
     */
    private boolean saveDrawingNameInAnyCase;
    /**
     * Set from the same attribute as saveDrawingNameInAnyCase; when true renderV2 draws no
     * background grid.
     */
    private boolean staticGrid;

    /**
     * Shown in the debug text line as d[...].
     */
    private long debug_update_delay;
    // Set when a load has to wait until the view has been measured.
    private boolean loadDeferred = false;

    /**
     * Renderer choices, read from the DebugRender preference (default 7, RENDER_PATH3); renderV2
     * switches on them and the path helpers add debug drawing for some of them.
     */
    final static int RENDER_DEFAULT = 0;
    final static int RENDER_OUTLINE_PATH = 2;
    final static int RENDER_PATH = 3;
    final static int RENDER_PATH_PLUS = 4;
    final static int RENDER_PATH2 = 5;
    final static int RENDER_PATH2_WITH_DEBUG_LINES = 6;
    final static int RENDER_PATH3 = 7;


    /**
     * Counters printed in the debug text line.
     */
    int strokesNumber;
    int linesTotal;
    int linesDrawn;
    /**
     * Set once a third finger touches; processDragCanvas then swallows events until the last
     * finger lifts, so a stray finger cannot restart panning.
     */
    boolean threeFingersDown = false;


    /**
     * Mode to return to when a canvas drag ends; also tells touchOneFinger whether a selection
     * must follow the pan.
     */
    int mode_before_drag_canvas;
    /**
     * Destination rectangle for the stretched screen_bm during a pan or pinch; null when no
     * gesture is running.
     */
    Rect dragCanvasRect;
    /**
     * When true, in pen-friendly mode a single finger selects strokes near the touch instead of
     * panning.
     */
    public boolean autoSelectEnabled;
    /**
     * Button callbacks; positive() enables and negative() disables the related button.
     * pasteCallback is enabled whenever the shared clipboard receives strokes.
     */
    private Utils.ButtonCallbackListener cutCallback;
    private Utils.ButtonCallbackListener pasteCallback;
    public Utils.ButtonCallbackListener redoCallback;
    public Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener selectionClearCallback;
    /**
     * Toggled by DEBUGswitchSaveUnsimplifiedStrokes.
     */
    public boolean debugSaveUnsimplifiedStrokes;
    /**
     * Source rectangle covering the whole screen bitmap, used when stretching it during a canvas
     * drag.
     */
    private Rect screenRect;

    /**
     * Context the view was created with; used for toasts, dialogs, preferences and unit
     * conversions.
     */
    protected Context context;
    /**
     * ExperimentalSVG preference.
     */
    protected boolean EXPERIMENT_SVG;
    private boolean sketchChanged; // the sketch has been edited since the last save.
    // stroke optimization
    private float simplificationTolerance;
    /**
     * SimplificationDisabled preference; when true record_line keeps every recorded point.
     */
    private boolean simplificationDisabled;
    // drawing
    protected float last_x1;
    /**
     * last_x1 and last_y1 hold the last touch position: record_line updates them for drawing, and
     * the pan and pinch code uses them as the first finger's previous position.
     */
    protected float last_y1;
    /**
     * Previous position of the second finger during a pinch.
     */
    private float last_x2;
    private float last_y2;
    /**
     * Notified when setModeHard enters selection mode.
     */
    ButtonBackclickListener selectionSwitchListener;
    /**
     * Function of the second pen button (PenButtonFunction2, default 0, none); compared in
     * checkButtonVsFunction.
     */
    private int penButtonFunction2;
    /**
     * Function of the first pen button (PenButtonFunction1, default 1, last eraser).
     */
    private int penButtonFunction1;
    private int lastCounter; // used for numbering of strokes.
    /**
     * Smoothed finger speed in pixels per millisecond from the previous sample; touchPen turns it
     * into pressure.
     */
    private double lastVelocity;
    /**
     * Width requested by the toolbar or a pen state; correctPenWidth copies it into pen_width.
     */
    private float requestedPenWidth;
    /**
     * Width used for recording new strokes, for the eraser square and for padding dirty and screen
     * rectangles.
     */
    private float pen_width;
    /**
     * When true, fingers pan and zoom and only the stylus draws; onTouchEvent sets it on the first
     * stylus event and stores it.
     */
    private boolean pen_friendly;
    /**
     * Last hover or move position of the eraser; pen_x of -1 hides the outline because onDraw
     * draws it only when pen_x is positive.
     */
    float pen_x;
    float pen_y;
    /**
     * Last eraser and last pen, kept so pen buttons and deactivateTempEraser can switch between
     * them.
     */
    private PenState lastEraser;
    private PenState lastPen;
    /**
     * Renderer chosen by readRenderer from the DebugRender preference.
     */
    private int debugRenderer;
    /**
     * From the fill_background attribute; when false the view stays transparent and onDraw paints
     * no background.
     */
    private boolean fillBackground;
    /**
     * True only when colours should be inverted and the theme is dark; the live drawing colour and
     * renderSinglePath use it.
     */
    private boolean invertedColors;
    /**
     * VaryPenSizeFinger preference; when true finger strokes get a speed-based pressure.
     */
    private boolean vary_pen_size_finger;
    /**
     * Area touched by the current move only, used to invalidate just that part of the view.
     */
    private RectF dirtyRect;
    /**
     * Area touched by the whole gesture; rendered again from vector data when the finger lifts.
     */
    private RectF dirtyRect2;
    /**
     * Stroke being recorded by record_line; created at stage 0 and handed to the active layer at
     * stage 1.
     */
    private Stroke curStroke;
    /**
     * Layer list panel; kept in step with vectorData after every layer change.
     */
    private LayersLayout layersPanel;
    /**
     * Handle icons drawn on the selection corners; their size also decides when a selection counts
     * as large.
     */
    private Bitmap ic_scale, ic_rotate;

    /**
     * Resource ids from layout attributes, -1 when unset; onAttachedToWindow looks the views up
     * among the parent's children.
     */
    private int editPanelID;
    private int layersPanelID;
    private int zoomDialID;
    private int toolbarID;
    private int selectionToolbarHolderID;
    /**
     * Edit panel view found by editPanelID; EXPERIMENTALapplyLightIcons changes its button images.
     */
    private View editPanel1;
    /**
     * Floating panel placed under a large selection, added to the parent by inflateSelectionPanel.
     */
    private View selectionPanel;
    /**
     * Second panel added into the view found by selectionToolbarHolderID, shown whenever a
     * selection exists in selection mode.
     */
    private View selectionPanel2;

    /**
     * Records every undoable edit; its actions call back into this view.
     */
    protected UndoManager undoManager;
    /**
     * Undo record of the erase gesture in progress; created on finger down, committed on finger up
     * and null in between.
     */
    private UndoManager.UndoErase undoEraser;
    /**
     * Undo record of the selection drag in progress, created on down and committed on up.
     */
    private UndoManager.UndoMoveSelection undoMoveSelection;
    /**
     * Maps keys to pan and zoom actions; built in initKeymapping.
     */
    private KeyMapping keyMapping;

    // the layers of the sketch.
    private List<Layer> vectorData;
    /**
     * Layer that receives drawing, erasing and selections; null until getActiveLayer falls back to
     * the top layer.
     */
    private Layer activeLayer;
    /**
     * Strokes of the active layer that cross the screen, collected when an erase gesture begins;
     * only these are tested by the eraser, and strokes split off during the gesture are added to
     * it.
     */
    private List<Stroke> strokesCache;
    // 1 draw, 2 drag canvas, 3 selection, 4 selection drag, 6 selection transform, 7 selection rotate
    private int cur_mode = MODE_DRAWING;
    private String drawingName = "points"; // remember the drawing name. used for saving.

    /**
     * Offset of the stretched preview relative to the gesture start; 0 at finger down and shifted
     * as the fingers move.
     */
    float start_x1;
    float start_y1;
    /**
     * Corner where the selection rectangle drag started, in screen coordinates.
     */
    private PointF selectionStartPoint;
    /**
     * Pen button that caused a temporary switch to eraser or selection; PEN_BUTTON_PRESSED_NOTHING
     * when no switch is active.
     */
    private int modeTemporaryChanged;
    /**
     * Mode to return to after a temporary switch ends.
     */
    private int modeBeforeTempEraser;

    // if there is a selection, this contains the selected strokes. otherwise it is empty.
    List<Stroke> selectedStrokes;
    /**
     * Selection rectangle in screen pixels; recomputed whenever the view pans or zooms.
     */
    private RectF selectionRect;
    /**
     * Rectangle being dragged in scale mode; its left and bottom stay equal to selectionRect, and
     * top and right may cross over them, so it can be inverted.
     */
    private RectF selectionTransformedRect;
    /**
     * Angles in radians, from the selection centre to the touch at rotation start and now.
     */
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;
    private PointF selectionEndPoint;
    private boolean selectionRectEmpty; // true if there is no selection
    /**
     * Selection rule: true takes only strokes whose every segment touches the rectangle, false
     * takes any stroke with one such segment.
     */
    private boolean selectionHardMode;
    /**
     * Pen button state seen on the previous hover event, used to detect a new press.
     */
    private int buttonPressedOnHover;
    /**
     * True when the current selection was made by auto-select; the next stylus touch then puts it
     * back and returns to drawing.
     */
    private boolean lastSelectionAutomatic;
    /**
     * When true, dragged and centred selections move in whole grid steps (only while a grid is
     * shown and zoom is below 0.5).
     */
    private boolean snapSelectionToGrid;
    /**
     * Enables the expand button and the extra picker and selection-to-stroke buttons on the
     * selection panels.
     */
    private boolean extendedButtonsOnSelectionToolbar;
    /**
     * Debug lists of strokes kept before simplification.
     */
    List<Stroke> debugLastUnsimplifiedStrokes;
    List<Stroke> debugLastUnsimplifiedStrokes2;
    /**
     * Toolbar found by toolbarID, or null; pen and mode changes from it arrive through the
     * listener set in onAttachedToWindow.
     */
    private ToolbarLayout toolbar2;


    /**
     * Told about every background colour change made through setBackgroundColor2.
     */
    ChangeBackgroundColorCallback changeBackgroundColorCallback;

    /**
     * All three constructors delegate to init, the second and third passing the layout attributes.
     */
    public VectorDrawableView(Context context) {
        super(context);
        init(context, null);
    }

    public VectorDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VectorDrawableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The order of the steps matters: undoManager must exist before read_settings sets its limit,
     * read_settings must set prefs and colours before the paint initialisers read them, and sl
     * must exist before paint_background reads its colour.
     */
    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        undoManager = new UndoManager(this);
        // Reads the layout attributes; the panel ids default to -1, for which findViewById finds
        // nothing, so the matching wiring in onAttachedToWindow is skipped.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView);
        // One attribute sets both flags: save() then records the drawing name even when nothing
        // was saved, and renderV2 skips the grid.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView_fill_background, false);

        editPanelID = a.getResourceId(R.styleable.VectorDrawableView_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView_toolbarPanel, -1);
        selectionToolbarHolderID = a.getResourceId(R.styleable.VectorDrawableView_selectionToolbarHolder, -1);
        lockCanvas = a.getBoolean(R.styleable.VectorDrawableView_lockCanvas, false);
        // TypedArray must be recycled once its values have been read.
        a.recycle();


        read_settings();
        // With both offsets 0 the absolute origin sits in the middle of the view.
        sl = new ScreenLayout();
        sl.x = 0;
        sl.y = 0;

        // Created after read_settings, which is why readRenderer has to cope with a null list.
        vectorData = new ArrayList<Layer>();
        selectedStrokes = new ArrayList<Stroke>();

        density_scale = getResources().getDisplayMetrics().density;

        // Shared through static fields in Utils, so helpers elsewhere use this display's density.
        Utils.density = getResources().getDisplayMetrics().density;
        // Text size is 6 points converted to pixels.
        float text_size = Utils.convertPtToPixel(getContext(), 6);

        // Each paint is an anonymous Paint subclass whose instance initialiser configures it;
        // fields such as color_foreground and gridLineColor are read at this moment, so later
        // changes to them do not reach these paints.
        paint_text = new Paint() {
            {
                setColor(color_foreground);
                setTextSize(text_size);
            }
        };

        paint_debug_text = new Paint() {
            {
                setColor(color_debug);
                setStyle(Style.FILL);
                setTextSize(text_size);
            }
        };
        // A local with the same name as the field; the HSV colour is converted once and captured
        // by the paint below.
        int color_eraser_outline = Color.HSVToColor(new float[]{33, 0.91f, 0.96f});

        paint_eraser_outline = new Paint() {
            {
                setColor(color_eraser_outline);
                setStyle(Style.STROKE);
                setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2));
            }
        };

        paintEraser = new Paint();
        // Drawing with this paint replaces pixels with full transparency instead of blending.
        paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


        paint_debug_line = new Paint() {
            {
                setColor(color_debug);
                setStyle(Style.STROKE);
                setStrokeWidth(2);
            }
        };

        paint_grid_line = new Paint() {
            {
                setColor(gridLineColor);
                setStyle(Style.STROKE);
                setStrokeWidth(2);
                setAntiAlias(true);
            }
        };

        paint_outside_line = new Paint() {
            {
                setColor(color_debug);
                setStyle(Style.STROKE);
                setStrokeWidth((float) Utils.convertMmToPixel(context, 1));
            }
        };

        paint_debug_line2 = new Paint() {
            {
                setColor(Color.BLUE);
                setStyle(Style.STROKE);
                setStrokeWidth(2);
            }
        };

        paint_debug_line3 = new Paint() {
            {
                setColor(Color.LTGRAY);
                setStyle(Style.STROKE);
                setStrokeWidth(2);
            }
        };

        paint_debug_line4 = new Paint() {
            {
                setColor(Color.parseColor("#aa0000"));
                setStyle(Style.STROKE);
                setStrokeWidth(2);
            }
        };

        paint_debug_fill = new Paint() {
            {
                setColor(Color.CYAN);
                setStyle(Style.FILL);
                setStrokeWidth(0);
            }
        };

        paint_background = new Paint() {
            {
                // Reads sl.backgroundColor, which is 0 until a colour is set; initBackgroundColor
                // below updates it.
                setColor(sl.backgroundColor);
                setStyle(Style.FILL);
                setStrokeWidth(0);
            }
        };

        // Skipped when the view is shown in a layout editor, where the preference-driven setup is
        // not run.
        if (!isInEditMode()) {
            initBackgroundColor();
        }

        paint_debug_desaturate = new Paint() {
            {
                ColorMatrix colorMatrix = new ColorMatrix();
                // Saturation 0 turns every colour to grey.
                colorMatrix.setSaturation(0);
                ColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                setColorFilter(filter);
            }
        };


        paint_path = new Paint() {
            {
                setColor(color_foreground);
                setPathEffect(null);
                setStrokeJoin(Join.ROUND);
                setStrokeCap(Cap.ROUND);
                setAntiAlias(true);
                setStyle(Style.FILL);
            }
        };

        // A copy, so setting the CLEAR mode on it for the eraser leaves paint_path untouched.
        paint_path_record = new Paint(paint_path);

        paint_debug = new Paint() {
            {
                setColor(color_debug);
                setStyle(Style.STROKE);
                setStrokeWidth(0);
                setAntiAlias(false);
                setTextSize(density_scale * 10);
            }
        };


        // Both the static Utils.dpi and deviceDpi keep the display density; clear() restores
        // sl.drawingDpi from deviceDpi.
        Utils.dpi = getResources().getDisplayMetrics().densityDpi;

        deviceDpi = getResources().getDisplayMetrics().densityDpi;
        sl.drawingDpi = deviceDpi;

        selectionRect=new RectF();
        selectionTransformedRect=new RectF();
        selectionStartPoint=new PointF();
        selectionEndPoint=new PointF();
        // No selection at start; the rectangles exist so later code can set them in place.
        selectionRectEmpty=true;
        selection_bm=null;
        selection_path_stroke_width=(float)Utils.convertMmToPixel(getContext(),0.2);
        int color_sel_path=Color.HSVToColor(new float[]{276,0.91f,0.96f});

        paint_sel_path = new Paint() {
            {
                setColor(color_sel_path);
                setStyle(Style.STROKE);
                setStrokeWidth(selection_path_stroke_width);
                float pathEffectStroke=(float) Utils.convertMmToPixel(getContext(), 1);
                float pathEffectGap=(float) Utils.convertMmToPixel(getContext(), 2);
                setPathEffect(new DashPathEffect(new float[]{pathEffectStroke, pathEffectGap}, 0));
            }
        };

        paint_sel_path2 = new Paint() {
            {
                setColor(color_sel_path);
                setStyle(Style.STROKE);
                setStrokeJoin(Join.ROUND);
                setStrokeCap(Cap.ROUND);
                setStrokeWidth(selection_path_stroke_width);
            }
        };
        // Twice 1 mm, so each corner handle covers 2 mm on each side of the corner.
        selManupSize = (float) Utils.convertMmToPixel(context, 1) * 2;

        // Hides the eraser outline until the first hover or move.
        pen_x = -1;
        loadDeferred = false;

        // Must run after density_scale is set, because the key pan step is 25 dp scaled by it.
        initKeymapping();

        layersPanel = null;
        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);

        eraserSoft = true;
        selectionHardMode = true;
        // Loads the eraser last saved by setEraser; null comes back when nothing was stored and a
        // default is built below.
        lastEraser = PenState.load(prefs);
        dirtyRect = new RectF();
        dirtyRect2 = new RectF();

        // Temporary values; outside the layout editor setPen below replaces the colour with black.
        color_foreground = Color.RED;
        pen_width = 10;
        requestedPenWidth = pen_width;
        // Default eraser in the background colour at the base pen width, hard.
        if (lastEraser == null)
            lastEraser = new PenState(sl.backgroundColor, this.pen_width, true, false);
        if (lastPen == null)
            lastPen = new PenState(color_foreground, this.pen_width * 4, false, false);
        // setEraser stores and activates an eraser 40 px wide, then setPen makes a black pen 10 px
        // wide active, so the view starts drawing while lastEraser holds the eraser for a pen
        // button.
        if (!isInEditMode()) {
            setEraser(pen_width * 4, false);
            setPen(Color.BLACK, 10);
        }

        autoSelectEnabled = false;
        lastSelectionAutomatic = false;
        debugLastUnsimplifiedStrokes = new ArrayList<Stroke>();
        debugLastUnsimplifiedStrokes2 = new ArrayList<Stroke>();
        debugSaveUnsimplifiedStrokes = false;
        // Filled by EXPERIMENTALbuildStrokesCache at the start of each erase gesture.
        strokesCache = new ArrayList<Stroke>();
        startDragSelection = new PointF();
        lastDragSelection = new PointF();
    }

    /**
     * Without fillBackground the view is transparent; otherwise the DefaultBackgroundColor
     * preference picks white for "0" and black for any other value.
     */
    private void initBackgroundColor() {
        if (!fillBackground)
            setBackgroundColor2(Color.TRANSPARENT);
        else {
            String configDefaultBackgroundColor = prefs.getString("DefaultBackgroundColor", "0");
            final int backgroundColor;
            if (configDefaultBackgroundColor.equals("0"))
                backgroundColor = Color.WHITE;
            else
                backgroundColor = Color.BLACK;
            setBackgroundColor2(backgroundColor);
        }
    }


    /**
     * Reloads the preference-driven fields; it also resets sketchChanged, so calling it after
     * unsaved edits clears that flag.
     */
    public void read_settings() {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        color_foreground = Color.BLACK;

        // Colours are inverted only when the preference asks for it and the theme is dark.
        invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);

        color_debug = Color.MAGENTA;
        // StrToFloat falls back to the second argument, so a missing or unparsable value gives 2.
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        // With CircleRadius 20 and DrawMapRatio 2 this is 10 mm expressed in pixels.
        radius = (float) Utils.convertMmToPixel(context, Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20) / draw_map_ratio);

        display_debug_info = Utils.readDebugInfoLevel(prefs);
        readRenderer();
        // Undo history length, default 100 actions.
        int limit= (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit","100"),100);
        undoManager.setLimit(limit);

        pen_friendly = prefs
                .getBoolean("PenFriendly",
                        false);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", true);
        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);
        // By default the first button selects the last eraser and the second does nothing.
        penButtonFunction1 = Utils.strToInt(prefs.getString("PenButtonFunction1", "1"), 1);
        penButtonFunction2 = Utils.strToInt(prefs.getString("PenButtonFunction2", "0"), 0);
        simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);
        // SimplificationTolerance, default 1; record_line scales it by density before simplifying.
        simplificationTolerance = Utils.StrToFloat(prefs.getString("SimplificationTolerance", "1"), 1);
        gridLineColor = prefs.getInt("DefaultColor", Color.LTGRAY);
        sketchChanged = false;
        snapSelectionToGrid = prefs.getBoolean("SnapSelectionToGrid", false);
        extendedButtonsOnSelectionToolbar = prefs.getBoolean("ExtendedButtonsOnSelectionToolbar", false);

    }

    /**
     * The pattern code is kept in the screen layout, so it is stored with the sketch.
     */
    public int getBackgroundPattern() {
        return sl.grid2;
    }

    public void setBackgroundPattern(int backgroundPattern) {
        sl.grid2 = backgroundPattern;
    }

    /**
     * Re-reads the renderer and clears every stroke's tmpCalculate flag, so cached paths are
     * rebuilt for the new renderer.
     */
    public void readRenderer() {
        debugRenderer = Utils.strToInt(prefs.getString("DebugRender", "7"));
        // vectorData is still null when read_settings calls this from init.
        if (vectorData != null) {
            for (Layer L : vectorData) {
                for (Stroke stroke : L.strokes) {
                    stroke.tmpCalculate = false;
                }
            }
        }
    }

    /**
     * True when the layout file of the current drawing name exists.
     */
    public boolean file_exists() {
        String filename = VectorData.getFilenameWithSuffix(drawingName, VectorData.FILETYPE_LAYOUT);
        return new File(filename).exists();
    }

    /**
     * Default shared preferences, set by read_settings.
     */
    protected SharedPreferences prefs;
    /**
     * Display density in dpi, used as the drawing dpi of new sketches.
     */
    private int deviceDpi;
    /**
     * Receives zoom reports; set by setSketchEvents, here to update the zoom dial.
     */
    private DrawingBoardListener zoomListener;
    /**
     * Snapshot of a pen or eraser that activatePenState copies into the view. It is stored as Gson
     * JSON under LAST_ERASER, so its field names are part of the saved format.
     */
    static class PenState{
        final static String LAST_ERASER = "LastEraser";

        int color;
        float requestedWidth;
        boolean eraserActive;
        boolean eraserSoft;

        PenState(int color, float requestedWidth, boolean eraserActive, boolean eraserSoft) {
            this.color = color;
            this.requestedWidth = requestedWidth;
            this.eraserActive =eraserActive;
            this.eraserSoft = eraserSoft;
        }




        /**
         * With nothing stored the JSON is an empty string, for which Gson returns null; init
         * checks for that.
         */
        public static  PenState load(SharedPreferences prefs) {
            String json = prefs.getString(LAST_ERASER, "");
            return Utils.gson.fromJson(json, PenState.class);
        }

        /**
         * apply() writes the preference asynchronously.
         */
        public  void save(SharedPreferences prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            String json = Utils.gson.toJson(this);
            editor.putString(LAST_ERASER,  json);
            editor.apply();
        }
    }


    /**
     * Callback given each new background colour.
     */
    public interface ChangeBackgroundColorCallback {
        public void onChange(int color);
    }


    /**
     * Finds sibling panels by the ids from the layout attributes and wires them to this view; a
     * lookup that finds no view of the expected type is skipped. The parent is cast to View here,
     * and inflateSelectionPanel at the end casts it to RelativeLayout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode())
            return;
        View parent = (View) getParent();
        View editPanel = parent.findViewById(editPanelID);

        editPanel1 = editPanel;
        // The fourth argument receives the callback the panel hands back, stored in pasteCallback,
        // undoCallback or redoCallback so the view can later enable or disable those buttons;
        // button 1 gets no action.
        if (editPanel instanceof EditPanel){
            ((EditPanel) editPanel)
                    .setCallbacks(1, null, null, null)
                    .setCallbacks(2, this::paste, null, callback -> pasteCallback = callback)
                    .setCallbacks(3, this::undo, null, callback -> undoCallback = callback)
                    .setCallbacks(4, this::redo, null, callback -> redoCallback = callback)
                    ;
            // The clipboard is static in Utils and outlives this view, so paste is enabled at once
            // when strokes are already waiting.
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
                    // Below 1 percent two decimals are shown, e.g. zoom 0.005 gives "0.50%";
                    // otherwise whole percent, e.g. 1.25 gives "125%".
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
            // Shows the current zoom at once instead of waiting for the first change.
            report_zoom_to_parent(sl.zoom);
            // Tapping the dial toggles between fitting the content and zoom 1 (action_reset_zoom).
            zoomDial.setOnClickListener((v)->action_reset_zoom());
        }

        View toolbar = parent.findViewById(toolbarID);
        if (toolbar instanceof ToolbarLayout){
            toolbar2 = (ToolbarLayout) toolbar;
            // Toolbar actions are forwarded to the matching methods of this view.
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
                    if (mode == ToolbarLayout.ClickButtonsListener.MODE_SELECTION) {
                        VectorDrawableView.this.setMode(VectorDrawableView.MODE_SELECTION);
                        // A selection started from the toolbar is not automatic, so the next
                        // stylus touch does not undo it.
                        lastSelectionAutomatic = false;
                    } else if (mode == ToolbarLayout.ClickButtonsListener.MODE_DRAG_CANVAS)
                        VectorDrawableView.this.setMode(VectorDrawableView.MODE_DRAG_CANVAS);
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
            // When the view enters selection mode itself, the toolbar's selection tool is clicked
            // so both stay in step.
            setSelectionSwitchListener(()->toolbar2.clickToolButton(ToolbarLayout.ToolButton2.TOOL_SELECTION));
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
            // Selection-dependent buttons start disabled because there is no selection yet.
            toolbar2.switchSelectionDependableButtons(false);
            toolbar2.selectActiveButton(false);
        }

        View selectionPanelHolder = parent.findViewById(selectionToolbarHolderID);
        if (selectionPanelHolder instanceof ViewGroup){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A second copy of the selection panel goes into the holder view, separate from the
            // floating one created below.
            selectionPanel2 = inflater.inflate(R.layout.selection_panel, null);
            setSelectionPanelListeners(selectionPanel2);
            ((ViewGroup)selectionPanelHolder).addView(selectionPanel2);
        }

        // The floating panel is created on every attach and added to the parent.
        inflateSelectionPanel();
    }


    /**
     * Reallocates the screen bitmap only when the size changes; the old bitmap's contents are
     * discarded and rendered again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) {
            return;
        }
        width = right - left;
        height = bottom - top;
        screenRect = new Rect(0, 0, width, height);
        // One ARGB_8888 pixel takes 4 bytes, so a 1080 by 1920 view needs about 8.3 MB.
        screen_bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen_canvas = new Canvas(screen_bm);
        // A load requested before the first layout (loadMain found width 0) runs now that the size
        // is known.
        if (loadDeferred) {
            loadMain();
            loadStep2();
            loadDeferred = false;
        }
        debug_text_left = 0;
        debug_text_bottom = height * 15 / 16;
        // Fills the new bitmap from vector data.
        renderScreen();
    }


    /**
     * Draws in this order: cached sketch, selection overlay, selection panels, eraser outline,
     * debug text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screen_bm != null) {
            // During a pan or pinch the cached bitmap is stretched into dragCanvasRect as a cheap
            // preview; nothing is rendered again until the gesture ends.
            if ((cur_mode == MODE_DRAG_CANVAS) && (dragCanvasRect != null)) {
                if (fillBackground)
                    canvas.drawRect(dragCanvasRect, paint_background);
                canvas.drawBitmap(screen_bm, screenRect, dragCanvasRect, null);
            } else {
                if (fillBackground)
                    canvas.drawColor(sl.backgroundColor);
                canvas.drawBitmap(screen_bm, 0, 0, null);
            }
        }

        // The overlay is hidden during a canvas drag because touchOneFinger has already painted it
        // into the cached bitmap.
        if (cur_mode != MODE_DRAG_CANVAS)
            if (!selectionRectEmpty)
                drawSelectionRect(canvas);

        // Panels are shown only in selection mode with an active selection bitmap; otherwise both
        // are hidden.
        if ((cur_mode == MODE_SELECTION) && !selectionRectEmpty && selection_bm != null){
            if (selectionPanel == null)
                inflateSelectionPanel();
            // The floating panel is placed just below the selection's left edge, and only when the
            // selection is big enough for the handle icons.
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

        // The outline square has a side equal to a full-pressure line at the current pen width and
        // zoom.
        if (cur_mode == MODE_DRAWING && eraser_active) {
            if (pen_x > 0) {
                float outline_width = RenderUtils.pressureToWidth(1f, pen_width, sl.zoom) / 2;
                canvas.drawRect(pen_x - outline_width, pen_y - outline_width, pen_x + outline_width, pen_y + outline_width, paint_eraser_outline);
            }
        }

        // The debug line is drawn at the left edge, 15/16 of the height down.
        if (display_debug_info >= 5) {
            canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
        }
    }

    /**
     * Each call inflates a new panel and adds it to the parent, which must be a RelativeLayout for
     * the cast to succeed.
     */
    private void inflateSelectionPanel() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectionPanel = inflater.inflate(R.layout.selection_panel, null);
        setSelectionPanelListeners(selectionPanel);
        ((RelativeLayout) getParent()).addView(selectionPanel);
    }


    /**
     * Selection buttons are shown only when strokes are selected; the picker also needs the
     * extended option and the expand toggle on.
     */
    private void switchSelectionPanelVisibility(View panel) {
        int visibility = ((selectedStrokes.size()) == 0)? GONE: VISIBLE;
        panel.findViewById(R.id.stClearSelection).setVisibility(visibility);
        panel.findViewById(R.id.stChangeColor).setVisibility(visibility);
        panel.findViewById(R.id.stCut).setVisibility(visibility);
        panel.findViewById(R.id.stDuplicate).setVisibility(visibility);
        boolean expanded = ((CompoundButton) panel.findViewById(R.id.stExpandCollapse)).isChecked();
        // Visible only when extended buttons are enabled, the panel is expanded and strokes are
        // selected.
        panel.findViewById(R.id.stPicker).setVisibility(((!extendedButtonsOnSelectionToolbar) || (!expanded)) ? GONE : visibility);
        panel.findViewById(R.id.stSelectionToStroke).setVisibility(extendedButtonsOnSelectionToolbar && expanded? VISIBLE: GONE);
        panel.findViewById(R.id.stExpandCollapse).setVisibility(extendedButtonsOnSelectionToolbar? VISIBLE: GONE);
    }


    /**
     * The same listeners serve both panels; the colour button is connected only when a toolbar
     * exists.
     */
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
            // Lets the toolbar treat this panel button as its change-selection-colour tool.
            toolbar2.registerExternalButton((CompoundButton) panel.findViewById(R.id.stChangeColor), ToolbarLayout.ToolButton2.TOOL_CHANGE_SELECTION_COLOR);
        }

        // A click cuts the selection; a long click copies it.
        panel.findViewById(R.id.stCut).setOnClickListener(v -> { cut(); });
        panel.findViewById(R.id.stCut).setOnLongClickListener(v -> { copy(); return true; });
        panel.findViewById(R.id.stSelectionToStroke).setOnClickListener((view)->{
            EXPERIMENTALSelectionToStroke();
        });

        // copy() puts the strokes back in place and fills the clipboard, then paste() adds the
        // clipboard copies as a new selection centred on screen.
        panel.findViewById(R.id.stDuplicate).setOnClickListener((v)-> {copy();paste();});
        // Takes colour and width from the first selected stroke.
        panel.findViewById(R.id.stPicker).setOnClickListener(v -> {
            if (selectedStrokes.size() > 0) {
                setPen(selectedStrokes.get(0).c, selectedStrokes.get(0).w);
                Toast.makeText(getContext(), "You picked color and width!", Toast.LENGTH_LONG).show();
            }
        });
        ((CompoundButton) panel.findViewById(R.id.stExpandCollapse)).setOnCheckedChangeListener((compoundButton, expand) -> {
            // The picker also depends on the selection being non-empty; the selection-to-stroke
            // button depends only on expansion.
            int visibility = ((selectedStrokes.size()) == 0)? GONE: VISIBLE;
            panel.findViewById(R.id.stPicker).setVisibility((!expand) ? GONE : visibility);
            panel.findViewById(R.id.stSelectionToStroke).setVisibility((!expand) ? GONE : VISIBLE);
        });
    }

    /**
     * Draws the selection bitmap placed for the current mode, then the outline and, in rotate and
     * scale modes, guide lines. Errors while drawing the bitmap become a toast so a huge selection
     * does not end the draw pass.
     */
    private void drawSelectionRect(Canvas canvas){
        try {
            if (selection_bm != null) {
                switch (cur_mode) {
                    // Outside rotate and scale the bitmap is drawn unscaled at the selection's
                    // top-left corner.
                    default: {
                        canvas.drawBitmap(
                                selection_bm,
                                selectionRect.left,
                                selectionRect.top,
                                paint_text
                        );
                        break;
                    }
                    // The matrix moves the bitmap to the rectangle and rotates it about the centre
                    // by the angle swept so far.
                    case MODE_ROTATE_SELECTION:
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
                    // The bitmap is scaled to the dragged rectangle, which may be mirrored.
                    case MODE_TRANSFORM_SELECTION:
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
            Toast.makeText(context, "Selection too large? " + e.toString(), Toast.LENGTH_LONG).show();
        }
        switch (cur_mode){
            default:
                canvas.drawRect(selectionRect, paint_sel_path);
                // Handles are shown only for non-empty selections big enough for the icons.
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
            // Two rays from the centre, each twice the longer view side so they reach past the
            // view: solid for the start angle, dashed for the current one.
            case MODE_ROTATE_SELECTION: {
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
            case MODE_TRANSFORM_SELECTION: {
                // A ray from the bottom-left corner along the diagonal; for a 200 by 100 rectangle
                // atan2(100, 200) is about 0.46 rad, so the angle is about -26.6 degrees, pointing
                // up and right in screen coordinates.
                double angle = -Math.atan2(	// (x,y) to angle
                        selectionRect.bottom - selectionRect.top,
                        selectionRect.right - selectionRect.left
                );
                if (selectionTransformedRect.top > selectionRect.bottom) angle = -angle; // because atan2 always resolves to angle in interval [-pi..pi]
                // When the touch is left of the left edge the ray is mirrored to point leftwards.
                if (selectionTransformedRect.right < selectionRect.left) angle = Math.PI - angle;
                float X = Math.max(width, height)*2;
                canvas.drawLine(
                        selectionRect.left,
                        selectionRect.bottom,
                        (float) (selectionRect.left + X * Math.cos(angle)),
                        (float) (selectionRect.bottom + X * Math.sin(angle)),
                        paint_sel_path2
                );
                // The dragged rectangle, normalised, is dashed; the original outline stays solid.
                canvas.drawRect(getRightRect(selectionTransformedRect), paint_sel_path);
                canvas.drawRect(selectionRect, paint_sel_path2);
                break;
            }
        }
    }

    /**
     * Handles need both selected strokes and a selection big enough for the icons.
     */
    private boolean displaySelectionManipulators() {
        return (
                (selectedStrokes.size() != 0) && selectionIsLarge()
        );
    }

    /**
     * Large when the rectangle exceeds the icon size in both directions, or is very long in one
     * direction while at least half the icon in the other; with a 48 px icon, 60 by 60 qualifies,
     * and so does 30 by 300 (24 < 30 and 240 < 300).
     */
    public boolean selectionIsLarge() {
        return (
            (ic_scale.getWidth() < selectionRect.width()) &&
            (ic_scale.getHeight() < selectionRect.height())
        ) || (
            (ic_scale.getWidth()*0.5f < selectionRect.width()) &&
            (ic_scale.getHeight()*5f < selectionRect.height())
        ) || (
            (ic_scale.getWidth()*5f < selectionRect.width()) &&
            (ic_scale.getHeight()*0.5f < selectionRect.height())
        );
    }


    /**
     * Returns the rectangle with its edges ordered; e.g. left 200, right 100 becomes left 100,
     * right 200.
     */
    private RectF getRightRect(RectF selectionTransformedRect) {
        return new RectF(
                Math.min(selectionTransformedRect.left, selectionTransformedRect.right),
                Math.min(selectionTransformedRect.top, selectionTransformedRect.bottom),
                Math.max(selectionTransformedRect.left, selectionTransformedRect.right),
                Math.max(selectionTransformedRect.top, selectionTransformedRect.bottom)
        );
    }


    /**
     * Builds the rotation from angleStart to angleCur; absolute matrices move stroke points,
     * screen matrices place the selection bitmap.
     */
    private Matrix getRotationMatrix(
            boolean absolute,
            double angleStart,
            double angleCur,
            RectF selectionRect
    ) {
        Matrix result = new Matrix();
        // For stroke points the pivot is the selection centre converted to absolute coordinates.
        if (absolute)
            result.postRotate(
                    (float) Math.toDegrees(angleCur - angleStart),
                    screen_to_absolute(selectionRect.centerX(), sl.x, sl.zoom, width),
                    screen_to_absolute(selectionRect.centerY(), sl.y, sl.zoom, height)
            );
        else {
            // The bitmap starts at the origin, so it is first moved to the rectangle and then
            // rotated about the centre on screen.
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
        // Scale factors are width and height ratios, e.g. 100 px wide dragged to 150 gives 1.5; a
        // rectangle dragged past its left or bottom edge gives a negative factor and mirrors.
        float scaleX = (selectionTransformedRect.right - selectionTransformedRect.left) / (selectionRect.right - selectionRect.left);
        float scaleY = (selectionTransformedRect.bottom - selectionTransformedRect.top) / (selectionRect.bottom - selectionRect.top);
        // The pivot is the left-bottom corner, which processSelectionTransform keeps fixed while
        // the top-right corner follows the finger.
        if (absolute)
            result.postScale(
                    scaleX, scaleY,
                    screen_to_absolute(selectionTransformedRect.left, sl.x, sl.zoom, width),
                    screen_to_absolute(selectionTransformedRect.bottom, sl.y, sl.zoom, height)
            );
        else {
            // The bitmap is scaled from its own origin and then moved to the transformed
            // rectangle's top-left.
            result.postScale(scaleX, scaleY);
            result.postTranslate(selectionTransformedRect.left, selectionTransformedRect.top);
        }
        return result;
    }


    /**
     * focusX and focusY are absolute to the view coordinates
     */
    private void zoom(float zoom, float focusX, float focusY, float dx, float dy) {
        // zoom is a relative factor multiplied onto sl.zoom; a result within 0.01 of 1 snaps to
        // exactly 1, so 0.995 becomes 1.
        float old_zoom = sl.zoom;
        zoom *= sl.zoom;
        if (Math.abs(1f - zoom) < 0.01) {
            zoom = 1f;
        }

        // Results outside 0.01 to 10 are ignored and nothing changes.
        if (zoom < 0.01) {
            return;
        }
        if (zoom > 10) {
            return;
        }
        // Worked case: with sl.x 0, focusX 100, dx 0 and zoom going from 1 to 2, sl.x becomes 100
        // - 200 = -100.
        float rel_focusX = -sl.x + focusX;
        float rel_focusY = -sl.y + focusY;
        sl.x += rel_focusX - rel_focusX * zoom / old_zoom + dx;
        sl.y += rel_focusY - rel_focusY * zoom / old_zoom + dy;
        sl.zoom = zoom;
    }


    /**
     * Animates between two states: at exactly zoom 1 it fits the visible content into the view, at
     * any other zoom it returns to 1 around the same centre.
     */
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

            // Worked case: content 200 by 100 in a 1000 by 800 view gives zoomX 5 and zoomY 8, so
            // zoom 5; new_x of -centerX*5 puts the content centre at width/2.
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
            // Dividing by the old zoom keeps the absolute point at the view centre: at zoom 2 with
            // sl.x -400 the centre shows absolute 200, and at zoom 1 with sl.x -200 it still does.
            new_y = old_y / old_zoom;
            new_zoom = 1;
        }
        RectF old_selectionRect, new_selectionRect;
        // A visible selection moves with the view, so its screen rectangle is animated too.
        if ((!selectionRect.isEmpty()) && ((cur_mode == MODE_SELECTION) || cur_mode == MODE_DRAG_SELECTION)) {
            old_selectionRect = new RectF(selectionRect);
            // Maps a screen x at the old zoom to the new one as x * new_zoom/old_zoom + new_selx;
            // e.g. old zoom 1, new 2, both offsets 0 and width 1000 give new_selx -500, so screen
            // 600 (absolute 100) goes to 700.
            float new_selx = (- old_x - (width / 2f)) * new_zoom / old_zoom + new_x + (width / 2f);
            float new_sely = (- old_y - (height / 2f)) * new_zoom / old_zoom + new_y + (height / 2f);
            float zoom_scale = new_zoom / old_zoom;
            new_selectionRect = new RectF(new_selx + old_selectionRect.left * zoom_scale, new_sely + old_selectionRect.top * zoom_scale, new_selx + old_selectionRect.right * zoom_scale, new_sely + old_selectionRect.bottom * zoom_scale);
        } else {
            new_selectionRect = new RectF();
            old_selectionRect = new RectF();
        }

        // new_zoom stays 0 when fitting found no content, and then nothing is animated.
        if (new_zoom != 0) {
            float finalNew_x = new_x;
            float finalNew_y = new_y;
            float finalNew_zoom = new_zoom;
            RectF finalOld_selectionRect = old_selectionRect;
            RectF finalNew_selectionRect = new_selectionRect;
            // 250 ms of linear interpolation of offset and zoom, rendering every frame.
            ValueAnimator positionAnimator = ValueAnimator.ofFloat(0, 1);
            positionAnimator.setDuration(250);
            positionAnimator.addUpdateListener(animation -> {
                float progress = (Float) animation.getAnimatedValue();
                sl.x = old_x + (finalNew_x - old_x) * progress;
                sl.y = old_y + (finalNew_y - old_y) * progress;
                sl.zoom = old_zoom + (finalNew_zoom - old_zoom)*progress;
                if ((!selectionRect.isEmpty()) && ((cur_mode == MODE_SELECTION) || cur_mode == MODE_DRAG_SELECTION)) {
                    selectionRect.set(
                        finalOld_selectionRect.left + (finalNew_selectionRect.left - finalOld_selectionRect.left)*progress,
                        finalOld_selectionRect.top + (finalNew_selectionRect.top - finalOld_selectionRect.top)*progress,
                        finalOld_selectionRect.right + (finalNew_selectionRect.right - finalOld_selectionRect.right)*progress,
                        finalOld_selectionRect.bottom + (finalNew_selectionRect.bottom - finalOld_selectionRect.bottom)*progress
                    );
                    // The selection bitmap is rebuilt each frame at the interpolated zoom.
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
                    // Embedded objects are repainted only once, at the end.
                    repaintEmbeddedObjects(sl.x, sl.y, sl.zoom);
                }

            });
            positionAnimator.start();
        }
    }


    /**
     * Converts an absolute x to screen pixels with the current offset and zoom.
     */
    protected float absoluteXTToScreen(float value){
        return absolute_to_screen(value, sl.x, sl.zoom, width);
    }


    private void absolute_to_screen(StrokePoint value, PointF result){
        result.x = value.x * sl.zoom + sl.x;
        result.y = value.y * sl.zoom + sl.y;
    }


  /**
   * Inverse of absolute_to_screen for x and y with the current layout.
   */
  protected float screenXToAbsolute(float screen_x){
    return screen_to_absolute(screen_x, sl.x, sl.zoom, width);
  }

  protected float screenYToAbsolute(float screen_y){
    return screen_to_absolute(screen_y, sl.y, sl.zoom, height);
  }

  protected float absoluteYToScreen(float absolute_y){
    return absolute_to_screen(absolute_y, sl.y, sl.zoom, height);
  }


  /**
   * Handles stylus hover: a newly pressed pen button assigned to undo fires once per press, and
   * while the eraser is active the hover position drives the outline drawn in onDraw.
   */
  @Override
	public boolean onHoverEvent(MotionEvent event) {

    final int buttonPressed = buttonPressed(event);

    // Acts only on the change from no button to a button, so holding the button does not repeat
    // the undo.
    if (buttonPressed != PEN_BUTTON_PRESSED_NOTHING && buttonPressedOnHover == PEN_BUTTON_PRESSED_NOTHING){
      buttonPressedOnHover = buttonPressed;
      if (checkButtonVsFunction(buttonPressed, PEN_BUTTON_ACTION_UNDO)){
        undo();
        return true;
      }
    }
    buttonPressedOnHover = buttonPressed;

    // Without the eraser, hover events go to the default handling.
    if (!eraser_active) return super.onHoverEvent(event);

    final int action = event.getAction();
    switch (action) {
			case MotionEvent.ACTION_HOVER_EXIT:
        // Leaving hover range hides the eraser outline.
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


  /**
   * Routes touches by tool and mode: in pen-friendly mode fingers pan, zoom or auto-select while
   * stylus and eraser draw, erase or select; otherwise every touch goes through cur_mode.
   * Returning true consumes the event.
   */
  @Override
	public boolean onTouchEvent(MotionEvent event) {

    // automatically set pen friendly mode
    if (!pen_friendly && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
      // Stored so later sessions start pen-friendly; the toolbar is rebuilt for the new mode.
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

    // An embedded object being dragged consumes the touch before anything else.
    if (processDragEmbeddedObject(action, x, y, event)) return true;

    if (pen_friendly) {
      switch (event.getToolType(0)) {
        case MotionEvent.TOOL_TYPE_FINGER: {
          // Auto-select is used only for single-finger touches.
          if (event.getPointerCount() == 1 && autoSelectEnabled) {
            // select strokes near the touch point
            if (action == MotionEvent.ACTION_DOWN) {
              // A touch outside the current selection puts the old selection back and tries to
              // pick strokes around the finger; a touch inside drags the existing selection.
              if (selectionRectEmpty || !selectionRect.contains(x, y)) {
                if (selectedStrokes.size() != 0) fix_drag_selection();
                if (debugAutoSelect(x, y)) {
                  lastSelectionAutomatic = true;
                  renderScreen();
                  cur_mode = MODE_DRAG_SELECTION;
                } else cur_mode = MODE_DRAWING;
              } else {
                cur_mode = MODE_DRAG_SELECTION;
              }
            }
            if (cur_mode == MODE_DRAG_SELECTION) return processSelectionDrag(action, x, y);
          }
          // Any other finger touch pans or zooms.
          return processDragCanvas(action, x, y, event);
        }
        case MotionEvent.TOOL_TYPE_ERASER:
        case MotionEvent.TOOL_TYPE_STYLUS: {
          // SPen events may come with custom action codes
          if (SPenSupport.isSPenSupported(context)) {
            // Action codes are normalised before comparing them with MotionEvent constants.
            action = SPenSupport.convertSPenEventAction(event.getAction());
          }
          if (action == MotionEvent.ACTION_DOWN) {
            final int buttonPressed = buttonPressed(event);
            // After an automatic selection the stylus puts the selected strokes back and returns
            // to drawing.
            if (lastSelectionAutomatic) {
              cur_mode = MODE_DRAWING;
              lastSelectionAutomatic = false;

              if (selectedStrokes.size() != 0) fix_drag_selection();
            }

            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
              // The eraser end of a stylus always switches to the last eraser temporarily.
              activateTempEraser(PEN_BUTTON_PRESSED_TIP);
            } else if (buttonPressed != PEN_BUTTON_PRESSED_NOTHING){
              if (buttonPressed == PEN_BUTTON_PRESSED_FIRST || buttonPressed == PEN_BUTTON_PRESSED_SECOND){
                if (checkButtonVsFunction(buttonPressed, PEN_BUTTON_ACTION_LAST_ERASER)){
                  activateTempEraser(buttonPressed);
                } else if (checkButtonVsFunction(buttonPressed, PEN_BUTTON_ACTION_SELECTION)){
                  // The previous mode is stored only on the first temporary switch, so a second
                  // press does not overwrite it with selection mode.
                  if (modeTemporaryChanged == PEN_BUTTON_PRESSED_NOTHING) modeBeforeTempEraser = cur_mode;
                  modeTemporaryChanged = buttonPressed;
                  setMode(MODE_SELECTION);
                }
              }
            } else {
              // Pen down without a button after a button-triggered selection: touching outside the
              // selection ends the temporary mode.
              if (checkButtonVsFunction(modeTemporaryChanged, PEN_BUTTON_ACTION_SELECTION) && !selectionRect.contains(x, y)) {
                deactivateTempEraser();
              }
            }
          }
          // ignore input while the active layer is hidden
          if (!getActiveLayer().visible) {
            // The toast is shown once per touch, not for every move.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
              Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
            return true;
          }

          // Picks scale, rotate, drag or new selection from where the stylus lands.
          switchBetweenSelectionAndDragSelection(action, x, y);

          if (cur_mode == MODE_DRAWING) {
            if (eraser_active){
              return touchEraser(event, x, y, action);
            } else {
              return touchPen(event, x, y, pressure, action);
            }
          } else if (cur_mode == MODE_SELECTION) {
            return processSelection(action, x, y);
          } else if (cur_mode == MODE_DRAG_SELECTION) {
            return processSelectionDrag(action, x, y);
          } else if (cur_mode == MODE_TRANSFORM_SELECTION) {
            return processSelectionTransform(action, x, y);
          } else if (cur_mode == MODE_ROTATE_SELECTION) {
            return processSelectionRotate(action, x, y);
          }
        }
      }
    } else { // not pen friendly
      // Without pen-friendly mode fingers and stylus are treated the same.
      switchBetweenSelectionAndDragSelection(action, x, y);

      switch (cur_mode) {
        case MODE_SELECTION: return processSelection(action, x, y);
        case MODE_DRAG_SELECTION: return processSelectionDrag(action, x, y);
        case MODE_TRANSFORM_SELECTION: return processSelectionTransform(action, x, y);
        case MODE_ROTATE_SELECTION: return processSelectionRotate(action, x, y);
        case MODE_DRAWING: {
          // Uses the raw action code, so SPen action conversion does not apply here.
          return eraser_active ? touchEraser(event, x, y, event.getAction()) : touchPen(event, x, y, pressure, event.getAction());
        }
        case MODE_DRAG_CANVAS: return processDragCanvas(action, x, y, event);
      }

      return false;
    }

    return false; // continue propagation
  }


  /**
   * Selects strokes of the active layer near a finger touch, growing the search area around each
   * stroke found so chains of connected strokes are taken; returns true when something was
   * selected.
   */
  private boolean debugAutoSelect(float x, float y){
    final float minRadius = 5f;

    // Five millimetres scaled by zoom, e.g. about 10 mm of screen at zoom 2.
    final float radius = (float) Utils.convertMmToPixel(context, minRadius) * sl.zoom;
    RectF highlightScreen = new RectF(x-radius, y-radius, x+radius, y+radius);
    // An absolute copy of the square allows a cheap bounds test before the exact screen-space
    // test.
    RectF highlightAbsolute = new RectF(
      screen_to_absolute(highlightScreen.left, sl.x, sl.zoom, width),
      screen_to_absolute(highlightScreen.top, sl.y, sl.zoom, height),
      screen_to_absolute(highlightScreen.right, sl.x, sl.zoom, width),
      screen_to_absolute(highlightScreen.bottom, sl.y, sl.zoom, height));
    Layer layer = getActiveLayer();
    boolean again;
    // Repeats whole passes until one adds nothing, because each found stroke enlarges the area and
    // may reach strokes an earlier pass skipped.
    do {
      again = false;
      for (int i = 0; i < layer.strokes.size(); i++){
        Stroke stroke = layer.strokes.get(i);

        boolean found = false;
        if (stroke.points.size() > 1){
          StrokePoint prev = stroke.points.get(0);
          for (int pi = 1; pi < stroke.points.size(); pi++) {
            StrokePoint p = stroke.points.get(pi);
            // Segments with both ends on one outer side of the square are skipped before the exact
            // intersection test.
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
          // The area grows to the stroke's bounds plus the margin converted back to absolute units
          // (radius / zoom).
          highlightAbsolute.set(
            Math.min(highlightAbsolute.left,  boundaries.left - radius   / sl.zoom),
            Math.min(highlightAbsolute.top,   boundaries.top - radius    / sl.zoom),
            Math.max(highlightAbsolute.right, boundaries.right + radius  / sl.zoom),
            Math.max(highlightAbsolute.bottom, boundaries.bottom + radius/ sl.zoom)
          );
          // The screen square follows the grown absolute one so the exact test uses the larger
          // area.
          highlightScreen = absoluteToScreen(highlightAbsolute);
          selectedStrokes.add(stroke);
          // The stroke moves out of the layer into the selection.
          layer.strokes.remove(i);
          again = true;
          // continue scanning from the same index after the removal
          i--;
        }
      }
    } while (again);
    if (selectedStrokes.size() != 0){
      // The final search area becomes the selection rectangle.
      selectionRect.set(highlightScreen);
      saveSelectionBitmap(selectionRect);
      feedbackSelectionButtons();
      selectionRectEmpty = false;
    } else {
      selectionRectEmpty = true;

      return false;
    }
    return true;
  }


  /**
   * Switches to the last eraser, remembering the mode and the button so deactivateTempEraser can
   * go back; ignored when the eraser is already active.
   */
  private void activateTempEraser(int btn){
    if (!eraser_active && lastEraser != null) {
      modeBeforeTempEraser = cur_mode;
      modeTemporaryChanged = btn;
      activatePenState(lastEraser);
    }
  }


  /**
   * From drawing it restores the last pen; from any other mode it restores that mode and clears
   * the eraser flag without touching pen colour or width.
   */
  private void deactivateTempEraser(){
    if (modeBeforeTempEraser == MODE_DRAWING) {
      activatePenState(lastPen);
    } else {
      cur_mode = modeBeforeTempEraser;
      eraser_active = false;
    }
    modeTemporaryChanged = PEN_BUTTON_PRESSED_NOTHING;
  }


  /**
   * True when the given button is assigned the given function; PEN_BUTTON_PRESSED_NOTHING and
   * PEN_BUTTON_PRESSED_TIP never match.
   */
  private boolean checkButtonVsFunction(int buttonPressed, int function){
    return (buttonPressed == PEN_BUTTON_PRESSED_FIRST && penButtonFunction1 == function) ||
      (buttonPressed == PEN_BUTTON_PRESSED_SECOND && penButtonFunction2 == function);
  }


  private int buttonPressed(MotionEvent event){
    // Checked in order: the stylus primary button and the mouse secondary button both count as the
    // first button, the tertiary button as the second.
    if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) > 0) return PEN_BUTTON_PRESSED_FIRST;
    if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) > 0) return PEN_BUTTON_PRESSED_FIRST;
    if ((event.getButtonState() & MotionEvent.BUTTON_TERTIARY) > 0) return PEN_BUTTON_PRESSED_SECOND;
    return PEN_BUTTON_PRESSED_NOTHING;
  }


  /**
   * On a touch in any selection mode: the top-right handle starts scaling, the top-left handle
   * rotation, the inside a drag, and anywhere else returns the sub-modes to plain selection, which
   * draws a new rectangle.
   */
  private void switchBetweenSelectionAndDragSelection(int action, float x, float y) {
    if (action == MotionEvent.ACTION_DOWN
      && (cur_mode == MODE_DRAG_SELECTION
      || cur_mode == MODE_ROTATE_SELECTION
      || cur_mode == MODE_TRANSFORM_SELECTION
      || cur_mode == MODE_SELECTION)
    ){
      if (!selectionRectEmpty && getSelectionManipRightRect().contains(x, y) && displaySelectionManipulators()){
        cur_mode = MODE_TRANSFORM_SELECTION;
      } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(x, y) && displaySelectionManipulators()){
        cur_mode = MODE_ROTATE_SELECTION;
      } else if (!selectionRectEmpty && selectionRect.contains(x, y)){
        cur_mode = MODE_DRAG_SELECTION;
      } else {
        if (cur_mode == MODE_DRAG_SELECTION
          || cur_mode == MODE_ROTATE_SELECTION
          || cur_mode == MODE_TRANSFORM_SELECTION
        ) {
          cur_mode = MODE_SELECTION;
        }
      }
    }
  }


  /**
   * Hit square for the rotate handle, centred on the top-left corner.
   */
  private RectF getSelectionManipLeftRect() {
    return new RectF(
      selectionRect.left - selManupSize,
      selectionRect.top - selManupSize,
      selectionRect.left + selManupSize,
      selectionRect.top + selManupSize
    );
  }


  /**
   * Hit square for the scale handle, centred on the top-right corner.
   */
  private RectF getSelectionManipRightRect() {
    return new RectF(
      selectionRect.right - selManupSize,
      selectionRect.top - selManupSize,
      selectionRect.right + selManupSize,
      selectionRect.top + selManupSize
    );
  }


  /**
   * Returns false without consuming the event when the canvas is locked.
   */
  private boolean processDragCanvas(int action, float x, float y, MotionEvent event) {
    // canvas panning is locked
    if (lockCanvas) return false;

    // after a three-finger gesture ignore touches until the last finger is up
    if (threeFingersDown) {
      // last finger up
      if ((event.getPointerCount() == 1 && action == MotionEvent.ACTION_UP) ||
        action == MotionEvent.ACTION_CANCEL
      ) {
        // Ends the three-finger guard when the last finger lifts or the gesture is cancelled.
        threeFingersDown = false;
      }
      return true;
    }

    // two-fingers zoom pan
    if (event.getPointerCount() > 1) return touchTwoFingers(event, x, y);

    // A single finger pans.
    return touchOneFinger(action, x, y);
  }


  /**
   * Moves the selection with the finger; a drag from down to up becomes one undo entry.
   */
  private boolean processSelectionDrag(int action, float x, float y) {
    switch (action){
      case MotionEvent.ACTION_DOWN: {
        lastDragSelection.set(x, y);
        startDragSelection.set(lastDragSelection);
        // The undo record starts at the touch point with the selected strokes as they are now.
        undoMoveSelection = undoManager.createUndoMoveSelection(
          getActiveLayer(), x, y, selectedStrokes);
        break;
      }
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
      {
        // Worked case: grid step 20, drag started at x 100, finger at 147 gives (int)(47/20) = 2
        // steps, so x 140.
        if (snapSelectionToGrid && sl.grid2 > 1 && sl.zoom < 0.5){
          float step = getGridStep(sl.zoom, sl.grid2, context);
          x = (int) ((x - startDragSelection.x) / step) * step + startDragSelection.x;
          y = (int) ((y - startDragSelection.y) / step) * step + startDragSelection.y;
        }
        // Shifts by the change since the last step; with snapping, moves inside one grid step give
        // a zero shift.
        shiftSelection(x - lastDragSelection.x, y - lastDragSelection.y);
        if (action == MotionEvent.ACTION_UP) {
          if (undoMoveSelection != null) {
            // The end rectangle is stored in absolute coordinates so undo works after later pans.
            undoMoveSelection.setEndPoint(x, y, screenToAbsolute(selectionRect));
            undoManager.addAction(undoMoveSelection);
            undoMoveSelection = null;
          }
        }
        lastDragSelection.set(x, y);

        if (action == MotionEvent.ACTION_UP) {
          // The drag ends back in selection mode, keeping the selection.
          cur_mode = MODE_SELECTION;
        }
        break;
      }
      default: return false;
    }
    invalidate();
    return true;
  }


  /**
   * Draws a new selection rectangle; on release the strokes inside are taken out of the active
   * layer.
   */
  private boolean processSelection(int action, float x, float y) {
    switch (action){
      case MotionEvent.ACTION_DOWN: {
        // Any previous selection goes back into its layer before a new one starts.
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
        // The rectangle is kept normalised whichever way the finger moves.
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
        // Takes strokes using the hard or soft rule and builds the selection bitmap.
        init_drag_selection(selectionRect, selectionHardMode);
        // When the toolbar's change-colour tool is snapped on, the new selection is recoloured at
        // once.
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
        // Left and bottom stay fixed; the finger becomes the top-right corner, which may cross
        // over the fixed edges.
        selectionTransformedRect.set(selectionRect.left, y, x, selectionRect.bottom);
        invalidate();
        break;
      }
      case MotionEvent.ACTION_UP:
        // Records the rectangle before, the normalised result and the raw dragged rectangle, all
        // in absolute coordinates.
        undoManager.addUndoTransformSelection(
          getActiveLayer(),
          screenToAbsolute(selectionRect),
          screenToAbsolute(getRightRect(selectionTransformedRect)),
          screenToAbsolute(selectionTransformedRect),
          selectedStrokes);
        // Strokes are scaled in absolute coordinates about the fixed left-bottom corner.
        transformSelectedStrokes(getTransformMatrix(true, selectionRect, selectionTransformedRect));
        // The selection becomes the normalised dragged rectangle.
        selectionRect.set(getRightRect(selectionTransformedRect));
        saveSelectionBitmap(selectionRect);
        cur_mode = MODE_SELECTION;
        renderScreen();
        break;
      default: return false;
    }

    return true;
  }

  private boolean processSelectionRotate(int action, float x, float y) {
    switch (action){
      case MotionEvent.ACTION_DOWN:
        // Both angles start equal, so a touch without movement rotates by zero.
        selectionRotateAngleStart =
          selectionRotateAngleCur = Math.atan2(y - selectionRect.centerY(), x - selectionRect.centerX());
        break;
      case MotionEvent.ACTION_MOVE: {
        selectionRotateAngleCur = Math.atan2(y - selectionRect.centerY(), x - selectionRect.centerX());
        invalidate();
        break;
      }
      case MotionEvent.ACTION_UP: {
        RectF oldRect = new RectF(selectionRect);
        // Stroke points are rotated in absolute coordinates about the selection centre.
        transformSelectedStrokes(getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect));
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(
          (float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart),
          selectionRect.centerX(), selectionRect.centerY());
        // mapRect gives the bounding box of the rotated rectangle, e.g. a 100 by 50 box turned 90
        // degrees becomes 50 by 100, and at 45 degrees it grows to about 106 by 106.
        rotateMatrix.mapRect(selectionRect);
        saveSelectionBitmap(selectionRect);

        undoManager.addUndoRotateSelection(getActiveLayer(),
          selectionRotateAngleStart, selectionRotateAngleCur,
          screenToAbsolute(oldRect), screenToAbsolute(selectionRect),
          selectedStrokes);

        cur_mode = MODE_SELECTION;
        renderScreen();
        break;
      }
      default: return false;
    }

    return true;
  }


  /**
   * Sets the mode without putting a selection back into its layer; only entering selection mode is
   * reported to the listener.
   */
  public void setModeHard(int mode) {
    if (cur_mode == mode) return;
    cur_mode = mode;

    // notify the listener when switching to selection mode
    if (cur_mode == MODE_SELECTION) {
      if (selectionSwitchListener != null) selectionSwitchListener.select();
    }
  }


  /**
   * Leaving plain or drag selection returns the selected strokes to the layer first.
   */
  public void setMode(int mode) {
    if (mode == cur_mode) return;
    if ((cur_mode == MODE_DRAG_SELECTION) || cur_mode == MODE_SELECTION){
      fix_drag_selection();
      invalidate();
    }
    cur_mode = mode;
  }

  public void setSelectionHardMode(boolean hard) {
    selectionHardMode = hard;
  }

  /**
   * One-finger pan preview: moves stretch the cached bitmap, and release or cancel converts the
   * accumulated shift and zoom_corr into sl and renders again.
   */
  private boolean touchOneFinger(int action, float x, float y) {
    // A cancel ends the gesture at the last known position.
    if (action == MotionEvent.ACTION_CANCEL){
      x = last_x1;
      y = last_y1;
    }

    // drag offset relative to the touch start
    float shiftedX = (x - (last_x1 - start_x1));
    // At finger down start_x1 is 0 and last_x1 is the touch, so shiftedX is the distance moved
    // since then, e.g. 100 after moving 100 px right.
    float shiftedY = (y - (last_y1 - start_y1));

    switch (action){
      case MotionEvent.ACTION_DOWN:
        threeFingersDown = false;
        mode_before_drag_canvas = cur_mode;
        cur_mode = MODE_DRAG_CANVAS;

        // The preview starts covering the whole view with zoom_corr 1.
        dragCanvasRect = new Rect(0, 0, width, height);
        start_x1 = 0;
        start_y1 = 0;
        last_x1 = x;
        last_y1 = y;
        zoom_corr = 1;

        // A selection is painted into the cached bitmap so it moves with the preview, and the
        // separate overlay is hidden.
        if (!selectionRect.isEmpty() &&
          (
            mode_before_drag_canvas == MODE_SELECTION ||
              mode_before_drag_canvas == MODE_DRAG_SELECTION)) {
          drawSelectionRect(screen_canvas);
          selectionRectEmpty = true;
        }

        break;
      case MotionEvent.ACTION_MOVE: {
        // The bitmap is drawn shifted and scaled by zoom_corr.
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
        // ctx is the absolute x shown at the left screen edge; adjust_bm places it at shiftedX at
        // the new zoom. With zoom 1, width 1000 and sl.x 0, ctx is -500, and after a 100 px drag
        // sl.x becomes 100 - (-500) - 500 = 100.
        float ctx = screen_to_absolute(0, sl.x, sl.zoom, width);
        float cty = screen_to_absolute(0, sl.y, sl.zoom, height);
        sl.x = adjust_bm(shiftedX, ctx, sl.zoom * zoom_corr, this.width);
        sl.y = adjust_bm(shiftedY, cty, sl.zoom * zoom_corr, this.height);

        sl.zoom *= zoom_corr;
        report_zoom_to_parent(sl.zoom);

        // have to correct selection rect in zoomed screen coordinates
        if (!selectionRect.isEmpty() &&
          (
            (mode_before_drag_canvas == MODE_SELECTION) ||
              (mode_before_drag_canvas == MODE_DRAG_SELECTION))) {
          // Screen x maps to shiftedX + x * zoom_corr, the same mapping the preview bitmap used.
          selectionRect.left = shiftedX + selectionRect.left * zoom_corr;
          selectionRect.right = shiftedX + selectionRect.right * zoom_corr;
          selectionRect.top = shiftedY + selectionRect.top * zoom_corr;
          selectionRect.bottom = shiftedY + selectionRect.bottom * zoom_corr;
          // The selection bitmap must be rebuilt only when the scale changed.
          if (zoom_corr != 1) saveSelectionBitmap(selectionRect);
          selectionRectEmpty = false;
        }

        // switching off dragging mode
        cur_mode = mode_before_drag_canvas;
        // The gesture ends: the earlier mode is restored, the preview is cleared and the bitmap is
        // rendered again.
        debug_text1 = "";
        dragCanvasRect = null;

        renderScreen();
        return true;
      }
      default: return false;
    }
    return true;
  }


    /**
     * Pinch preview: finger distance gives a scale and the midpoint a shift, both relative to the
     * positions saved at the last pointer down; they are merged into start_x1, start_y1 and
     * zoom_corr when a pointer lifts.
     */
    private boolean touchTwoFingers(MotionEvent event, float x1, float y1) {
        if(threeFingersDown) return false;
        final int pointerIndex1 = 0;
        final int pointerIndex2 = 1;
        float x2 = event.getX(pointerIndex2);
        float y2 = event.getY(pointerIndex2);

        // Masking strips the pointer index from the action code.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if(action == MotionEvent.ACTION_CANCEL) {
            x1 = last_x1;
            y1 = last_y1;
            x2 = last_x2;
            y2 = last_y2;
        }

        // Ratio of the current finger distance to the saved one, e.g. fingers from 100 px to 150
        // px apart give 1.5.
        float mult = (float)(Math.hypot(x2-x1, y2-y1) / Math.hypot(last_x2-last_x1, last_y2-last_y1));

        // keep the resulting zoom between 0.1 and 100
        if(sl.zoom*zoom_corr*mult < 0.1f) {
            // Clamps the total zoom to 0.1..100, e.g. sl.zoom 0.2, zoom_corr 1 and mult 0.25 would
            // give 0.05, so mult becomes 0.5 for exactly 0.1.
            mult = 0.1f/(sl.zoom*zoom_corr);
        }else if (sl.zoom*zoom_corr*mult > 100.0f) {
            mult = 100.0f/(sl.zoom*zoom_corr);
        }

        // Midpoints of the fingers then and now.
        float cx1 = (last_x2+last_x1)/2;
        float cy1 = (last_y2+last_y1)/2;
        float cx2 = (x2+x1)/2;
        float cy2 = (y2+y1)/2;

        // Keeps the content under the old midpoint under the new midpoint, at the combined scale
        // zoom_corr * mult.
        final float new_start_x1 = cx2 - (cx1-start_x1)*zoom_corr*mult;
        final float new_start_y1 = cy2 - (cy1-start_y1)*zoom_corr*mult;

        // A third finger commits the pinch so far, ends the gesture through touchOneFinger's
        // cancel path and ignores touches until all fingers lift.
        if(event.getPointerCount() > 2) {
            threeFingersDown = true;
            start_x1 = new_start_x1;
            start_y1 = new_start_y1;
            zoom_corr = zoom_corr*mult;
            touchOneFinger(MotionEvent.ACTION_CANCEL, last_x1, last_y1);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Re-bases start_x1 and start_y1 from the pointer that was already down, so the
                // preview does not jump when a finger is added.
                if(event.getActionIndex() == pointerIndex2) {
                    start_x1 = (x1 - (last_x1 - start_x1) - cx2 + cx2*zoom_corr)/zoom_corr;
                    start_y1 = (y1 - (last_y1 - start_y1) - cy2 + cy2*zoom_corr)/zoom_corr;
                }else{
                    start_x1 = (x2 - (last_x1 - start_x1) - cx2 + cx2*zoom_corr)/zoom_corr;
                    start_y1 = (y2 - (last_y1 - start_y1) - cy2 + cy2*zoom_corr)/zoom_corr;
                }
            }break;

            // The preview is drawn at the new scale, and the dial shows the zoom it would give.
            case MotionEvent.ACTION_MOVE: {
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
            // A finger lifting commits the scale and shift so far, and the remaining finger
            // becomes the one-finger anchor.
            case MotionEvent.ACTION_POINTER_UP: {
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
                if(action == MotionEvent.ACTION_CANCEL) {
                    // A cancel goes on to end the whole gesture through touchOneFinger.
                    touchOneFinger(action, last_x1, last_y1);
                }
                invalidate();
                return true;
            }
            default:
                return false;
        }
        // Reached only after a pointer goes down, because move and up returned earlier; later
        // moves therefore measure from this moment.
        last_x1 = x1;
        last_y1 = y1;
        last_x2 = x2;
        last_y2 = y2;

        invalidate();
        return true;
    }


    /**
     * Erases along the finger path: down collects the strokes on screen and starts an undo record,
     * moves erase at every sampled point, and up commits the undo and renders the touched area
     * again.
     */
    private boolean touchEraser(MotionEvent event, float x1, float y1, int action){
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The eraser tests only strokes of the active layer that were on screen when the
                // gesture started.
                EXPERIMENTALbuildStrokesCache();
                expandDirtyRect(x1, y1, 1.0f, true, dirtyRect);
                expandDirtyRect(x1, y1, 1.0f, true, dirtyRect2);
                undoEraser = undoManager.createUndoErase(activeLayer);
                return true;
            case MotionEvent.ACTION_MOVE:
                pen_x = x1;
                pen_y = y1;

                // Historical samples are erased too, so fast moves leave no gaps.
                for (int h = 0; h < event.getHistorySize(); h++) {

                    float x = event.getHistoricalX(h);
                    float y = event.getHistoricalY(h);

                    expandDirtyRect(x, y, 1.0f, false, dirtyRect);
                    debug_eraser(x, y);
                }
                expandDirtyRect(pen_x, pen_y, 1.0f, false, dirtyRect);
                expandDirtyRect(pen_x, pen_y, 1.0f, false, dirtyRect2);
                debug_eraser(pen_x, pen_y);
                
                // Only the area changed by this move is redrawn; the rectangle then shrinks to the
                // current point so the next move starts there.
                invalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                expandDirtyRect(pen_x, pen_y, 1.0f, true, dirtyRect);
                return true;
            case MotionEvent.ACTION_UP:
                pen_x = -1;
                // A gesture becomes one undo action; postProcessing lets the record inspect the
                // layer after erasing.
                if(undoEraser != null) {
                    undoEraser.postProcessing(activeLayer);
                    undoManager.addAction(undoEraser);
                    undoEraser = null;
                }
                // Renders the whole gesture area from vector data, replacing the live erase marks.
                renderPartScreen(dirtyRect2);
                sketchChanged = true;
                // A temporary eraser from a pen button or the eraser end ends with the gesture.
                if(checkButtonVsFunction(modeTemporaryChanged, PEN_BUTTON_ACTION_LAST_ERASER)
                        || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                    deactivateTempEraser();
                }
                return true;
            default:
                return false;
        }
    }


    /**
     * Records a stroke: down starts it, moves and historical samples add segments drawn live on
     * screen_canvas, and up hands it to the active layer and renders the touched area again.
     */
    private boolean touchPen(MotionEvent event, float x, float y, float pressure, int action) {
        // Finger drawing replaces the missing pressure with one derived from speed.
        if(!pen_friendly && vary_pen_size_finger) {
            // drawing with a finger: the faster the movement, the thinner the line
            double velocity;
            if(action == MotionEvent.ACTION_DOWN) {
                last_draw_t = System.currentTimeMillis();
                velocity = 5.0;
            }else{
                long now = System.currentTimeMillis();
                // The time since the last event is shared among its historical samples.
                float dt = (float)(now - last_draw_t) / (event.getHistorySize() + 1);
                last_draw_t = now;
                double dist = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                if(dt != 0.0f) {
                    dist /= dt;
                }
                // Exponential smoothing: e.g. previous speed 5 and 2 px/ms now give 0.2 + 4.5 =
                // 4.7, so pressure about 0.21.
                velocity = dist*0.1 + 0.9*lastVelocity;
            }
            // Pressure is 1 / speed capped at 1, so slow lines are full width; the first point
            // uses speed 5, i.e. pressure 0.2.
            pressure = (float)Math.min(1.0/velocity, 1.0);
            lastVelocity = velocity;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // MotionEvent.ACTION_DOWN is 0, record_line's stage for starting a stroke.
                record_line(x, y, pressure, action, true);
                expandDirtyRect(x, y, pressure, true, dirtyRect2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // The per-move area starts at the previous recorded point.
                expandDirtyRect(last2_draw_x1, last2_draw_y1, last2_draw_p, true, dirtyRect);
                expandDirtyRect(x, y, pressure, false, dirtyRect);
                for (int h = 0; h < event.getHistorySize(); h++) {
                    float hx = event.getHistoricalX(h);
                    float hy = event.getHistoricalY(h);
                    // Fingers repeat the derived pressure; a stylus uses the sampled one.
                    float hp = pen_friendly ? event.getHistoricalPressure(h) : pressure;
                    expandDirtyRect(hx, hy, hp, false, dirtyRect);
                    record_line(hx, hy, hp, action, true);
                }
                // The action code doubles as the stage: ACTION_MOVE (2) adds a point, ACTION_UP
                // (1) adds the last point and ends the stroke.
                record_line(x, y, pressure, action, true);
                expandDirtyRect(x, y, pressure, false, dirtyRect2);
                if(action == MotionEvent.ACTION_UP) {
                    // On release the gesture area is rendered from vector data; during moves the
                    // live segments are only shown.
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


    /**
     * Erases at one eraser position: each cached stroke segment is tested against the eraser
     * square, and the touched part is cleared on screen and removed from the stroke, splitting it
     * when needed.
     */
    private void debug_eraser(float x, float y){
        // The eraser square's side equals a full-pressure line at the pen width and zoom.
        float real_pen_width = RenderUtils.pressureToWidth(1.0f, pen_width, sl.zoom);

        Rect rect = new Rect((int)(x-real_pen_width/2), (int)(y-real_pen_width/2), 
                                 (int)(x+real_pen_width/2), (int)(y+real_pen_width/2));
        // The same square in absolute coordinates, for a cheap rejection before converting points
        // to screen.
        RectF rectAbsolute = new RectF(screen_to_absolute(rect.left, sl.x, sl.zoom, width), 
                         screen_to_absolute(rect.top, sl.y, sl.zoom, height),
                         screen_to_absolute(rect.right, sl.x, sl.zoom, width), 
                         screen_to_absolute(rect.bottom, sl.y, sl.zoom, height));

        PointF intersection1 = new PointF();
        PointF intersection2 = new PointF();

        Layer l = getActiveLayer();
        // The loop re-reads the cache size, so strokes split off below are tested in this pass
        // too.
        for(int i = 0; i<strokesCache.size(); i+=1){
            Stroke strok = strokesCache.get(i);
            // The area cleared on screen is 1.5 times the stroke width.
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

                    // Segments with both ends on one outer side of the square are skipped.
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

                    // Hard eraser: any touched stroke is removed as a whole.
                    if (!eraserSoft) {
                        //all or nothing eraser
                        if(collision != CROSS_NO_INTERSECTION){
                            undoEraser.markDown(strok, null);
                            // The area to redraw is taken before the points are cleared.
                            final RectF wayToClean = absoluteToScreen(strok.getRect(null));

                            // The emptied stroke ends this stroke's segment loop and is removed at
                            // the end.
                            strok.points.clear();
                            strok.tmpCalculate = false;

                            // The old stroke area is repainted here, on the thread that changes
                            // the strokes.
                            renderPartScreen(wayToClean);
                        }
                    }else {
                        switch (collision) {
                            case CROSS_BOTH_INSIDE: // whole segment under the eraser
                                RenderUtils.draw_line2(screen_canvas, realx1, realy1, pressure1,
                                        realx2, realy2, pressure2, strokeWidth, 0,
                                        paint_path_record, false, sl.zoom);

                                // The original keeps points 0..j-1 and the new stroke takes j
                                // onwards, so the whole erased segment is gone.
                                newStroke = new Stroke(strok.w, strok.c);
                                lastCounter = VectorData.numerateStrokeContinue(strok, lastCounter);
                                lastCounter = VectorData.numerateStrokeContinue(newStroke, lastCounter);

                                movePoints(l, newStroke, strok, j);
                                undoEraser.markDown(strok, newStroke);
                                break;
                            case CROSS_FIRST_INSIDE: // start of the segment under the eraser
                                RenderUtils.draw_line2(screen_canvas, realx1, realy1, pressure1,
                                        intersection2.x, intersection2.y, pressure2, strokeWidth, 0,
                                        paint_path_record, false, sl.zoom);
                                // When the first segment starts inside, the first point moves to
                                // the exit point and no split is needed.
                                if(j == 1) {
                                    point = strok.points.get(j - 1);
                                    point.x = screen_to_absolute(intersection2.x, sl.x, sl.zoom, width);
                                    point.y = screen_to_absolute(intersection2.y, sl.y, sl.zoom, height);
                                }else{
                                    // Otherwise the original keeps up to j-1 and a new stroke
                                    // starts at the exit point, followed by point j onwards.
                                    newStroke = new Stroke(strok.w, strok.c);
                                    lastCounter = VectorData.numerateStrokeContinue(strok, lastCounter);
                                    lastCounter = VectorData.numerateStrokeContinue(newStroke, lastCounter);

                                    StrokePoint newPoint = strok.points.get(j - 1).copy();
                                    newPoint.x = screen_to_absolute(intersection2.x, sl.x, sl.zoom, width);
                                    newPoint.y = screen_to_absolute(intersection2.y, sl.y, sl.zoom, height);
                                    newStroke.points.add(newPoint);

                                    movePoints(l, newStroke, strok, j);
                                }
                                undoEraser.markDown(strok, newStroke);
                                break;
                            case CROSS_SECOND_INSIDE: // end of the segment under the eraser
                                RenderUtils.draw_line2(screen_canvas, intersection1.x, intersection1.y, pressure1,
                                        realx2, realy2, pressure2,
                                        strokeWidth, 0, paint_path_record, false, sl.zoom);
                                // When the last segment ends inside, the last point moves to the
                                // entry point.
                                if(j==strok.points.size()-1) {
                                    point = strok.points.get(j);
                                    point.x = screen_to_absolute(intersection1.x, sl.x, sl.zoom, width);
                                    point.y = screen_to_absolute(intersection1.y, sl.y, sl.zoom, height);
                                }else{
                                    // Otherwise the new stroke starts with a copy of point j, the
                                    // original's point j moves to the entry point, and points
                                    // after j move to the new stroke.
                                    newStroke = new Stroke(strok.w, strok.c);
                                    lastCounter = VectorData.numerateStrokeContinue(strok, lastCounter);
                                    lastCounter = VectorData.numerateStrokeContinue(newStroke, lastCounter);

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
                            case CROSS_BOTH_OUTSIDE: // 2 crossings
                                RenderUtils.draw_line2(screen_canvas, intersection1.x, intersection1.y,
                                        pressure1, intersection2.x, intersection2.y,
                                        pressure2, strokeWidth, 0,
                                        paint_path_record, false, sl.zoom);
                                // The entry point is inserted at j, ending the original at the
                                // square.
                                point = strok.points.get(j - 1).copy();
                                point.x = screen_to_absolute(intersection1.x, sl.x, sl.zoom, width);
                                point.y = screen_to_absolute(intersection1.y, sl.y, sl.zoom, height);
                                strok.points.add(j, point);

                                newStroke = new Stroke(strok.w, strok.c);
                                lastCounter = VectorData.numerateStrokeContinue(strok, lastCounter);
                                lastCounter = VectorData.numerateStrokeContinue(newStroke, lastCounter);
                                // After the insert, j is the old point j; the new stroke starts at
                                // the exit point and continues from there.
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
        // Strokes with one point or fewer are removed; i advances only when a stroke stays,
        // because removal shifts the later ones down.
        while(i < l.strokes.size()){
            if(l.strokes.get(i).points.size() > 1){
                i+=1;
            }else{
                l.strokes.remove(i);
            }
        }
    }


    /**
     * Moves points jj onwards from strok to newStrok; both cached paths are invalidated. The new
     * stroke is inserted just after the original and cached only when it has at least one segment.
     */
    private void movePoints(Layer l, Stroke newStrok, Stroke strok, int jj){
        strok.tmpCalculate = false;
        newStrok.tmpCalculate = false;
        while (jj < strok.points.size()) {
            newStrok.points.add(strok.points.get(jj));
            strok.points.remove(jj);
        }
        if(newStrok.points.size() > 1){
            int q = l.strokes.indexOf(strok);
            l.strokes.add(q + 1, newStrok);
            strokesCache.add(newStrok);
        }
    }


    /**
     * Takes strokes from the rectangle and builds the selection bitmap; with just_load false the
     * rectangle can grow to fit the strokes.
     */
    private void init_drag_selection(RectF drawRect, boolean just_load) {
        extractStrokesFromRect(drawRect, just_load);
        saveSelectionBitmap(drawRect);
        feedbackSelectionButtons();
    }


    /**
     * With just_load true a stroke is taken only when every segment touches the rectangle (as
     * Utils.segmentCrossesRect judges), otherwise when any segment does; strokes with fewer than
     * two points are never taken.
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
                        // One missing segment rules the stroke out under the hard rule, so the
                        // scan stops early in that case.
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
                    // Removing shifts the next stroke into slot i, so i is decremented.
                    l.strokes.remove(i);
                    i-=1;
                }

            }
        }

        if(selectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        }else{
            // Under the soft rule the rectangle grows to the selected strokes' bounds, since they
            // can reach outside it.
            if(!just_load) {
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
        // Uses the current layout; the overload allows other offsets and zoom.
        saveSelectionBitmap(drawRect, sl.x, sl.y, sl.zoom, width, height);
    }


    private void saveSelectionBitmap(RectF drawRect, float slx, float sly, float slzoom, int width, int height) {
        int sx, sy;
        // Bitmap size is the rectangle size truncated to whole pixels; zero or negative sizes
        // produce no bitmap.
        sx = (int)(drawRect.right-drawRect.left);
        sy = (int)(drawRect.bottom-drawRect.top);

        if(sx > 0 && sy > 0) {
            try {
                // A new bitmap is created on each call.
                selection_bm = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
                // Offsets by the rectangle's top-left so the selection starts at the bitmap
                // origin.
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
        // Cached paths are marked stale before drawing.
        for(Stroke s : selectedStrokes) {
            s.tmpCalculate = false;
        }
        // Strokes are drawn from absolute coordinates using the visible absolute area and the view
        // size.
        RenderUtils.drawSelectedStrokes2(canvas, selectedStrokes,
                                         screenRect2Render(),
                                         new PointF(width, height),
                                         new PointF(offsetX, offsetY), toBitmap);
    }


    private void transformSelectedStrokes(Matrix mat) {
        for(Stroke strok : selectedStrokes) {
            // Points are packed as x, y pairs so one mapPoints call transforms the whole stroke.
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


    /**
     * Supplies a drawing name when no last drawing is stored.
     */
    public interface IGiveNewName {
        String newName();
    }


    public void clearSelection() {
        // The undo entry keeps the strokes; the list is then emptied before fix_drag_selection, so
        // they are dropped instead of returned to the layer.
        undoManager.addUndoClearSelection(screenToAbsolute(selectionRect), selectedStrokes);
        selectedStrokes.clear();
        while (selectedStrokes.size() > 0)
            selectedStrokes.remove(0);
        fix_drag_selection();
        invalidate();
    }


    /**
     * Both undo and redo render the whole screen afterwards.
     */
    public void undo() {
        undoManager.undo();
        renderScreen();
    }


    public void redo() {
        undoManager.redo();
        renderScreen();
    }



    public void cut() {
        // Asks before replacing strokes already in the shared clipboard.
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
     * fromUserRequest decides whether an undo entry is added.
     */
    private void cut(boolean fromUserRequest) {
        if (selectedStrokes.size() > 0) {
            if (fromUserRequest)
                undoManager.addUndoCut(getActiveLayer(), selectedStrokes, screenToAbsolute(selectionRect));
            // The clipboard rectangle is stored in absolute coordinates so paste can place it
            // after the view has moved.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            // The strokes go to the clipboard and the selection is cleared.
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
        // Does nothing with an empty clipboard.
        if (Utils.clipboardStrokes.size() > 0) {
            // move the clipboard strokes into the selection. They are numbered on from
            // lastCounter, as copy() does, so an undo of the paste removes only them.
            fix_drag_selection();
            // Numbering continues from lastCounter so the pasted strokes get ids of their own for
            // undo.
            lastCounter = VectorData.numerateStrokesContinue(Utils.clipboardStrokes, lastCounter);
            VectorData.moveStrokes(Utils.clipboardStrokes, selectedStrokes);
            // The selection rectangle is rebuilt from the stored absolute one.
            restoreSelectionRect(Utils.clipboardSelectionRect);
            Utils.clipboardSelectionRect.setEmpty();
            // The user's paste moves the selection to the view centre.
            if (moveToCenter)
                moveSelectionToTheCenter();
            if (fromUserRequest)
                undoManager.addUndoPaste(getActiveLayer(), selectedStrokes, screenToAbsolute(selectionRect));
            saveSelectionBitmap(selectionRect);
            feedbackSelectionButtons();
            if (pasteCallback != null)
                pasteCallback.negative();
            setModeHard(MODE_SELECTION);
            renderScreen();
        }
    }


    /**
     * Replaces the selectionRect object instead of changing it in place.
     */
    private void restoreSelectionRect(RectF sr) {
        this.selectionRect = absoluteToScreen(sr);
        selectionRectEmpty = false;
    }


    private void moveSelectionToTheCenter() {
        // Offset from the selection centre to the view centre, e.g. a selection centred at 300 in
        // a 1000 px wide view moves by 200.
        float offset_along_x = width / 2f - (selectionRect.left + (selectionRect.right - selectionRect.left) / 2);
        float offset_along_y = height / 2f - (selectionRect.top + (selectionRect.bottom - selectionRect.top) / 2);
        if (snapSelectionToGrid && sl.grid2 > 1 && sl.zoom < 0.5f) {
            // snap the offset to whole grid steps.
            float dist_between_grid = getGridStep(sl.zoom, sl.grid2, context);
            // Truncates toward zero to whole steps, e.g. step 30 and offset 95 give 90.
            offset_along_x = (int) (offset_along_x / dist_between_grid) * dist_between_grid;
            offset_along_y = (int) (offset_along_y / dist_between_grid) * dist_between_grid;
        }
        shiftSelection(offset_along_x, offset_along_y);
    }


    /**
     * Bounding box of the selected points in screen coordinates, padded by each point's width.
     */
    private void calculateSelectionRect() {
        selectionRect.left = Float.POSITIVE_INFINITY;
        selectionRect.top = Float.POSITIVE_INFINITY;
        selectionRect.right = Float.NEGATIVE_INFINITY;
        selectionRect.bottom = Float.NEGATIVE_INFINITY;
        for (Stroke stroke : selectedStrokes) {
            for (StrokePoint point : stroke.points) {
                float x = absolute_to_screen(point.x, sl.x, sl.zoom, width);
                float y = absolute_to_screen(point.y, sl.y, sl.zoom, height);
                float w = RenderUtils.pressureToWidth(point.p, stroke.w, sl.zoom);
                if ((x - w) < selectionRect.left) selectionRect.left = x - w;
                if ((y - w) < selectionRect.top) selectionRect.top = y - w;
                if (selectionRect.right < (x + w)) selectionRect.right = x + w;
                if (selectionRect.bottom < (y + w)) selectionRect.bottom = y + w;
            }
        }
        selectionRectEmpty = false;
    }


    /**
     * Enables selection-dependent buttons only when strokes are selected.
     */
    private void feedbackSelectionButtons() {
        if (selectedStrokes.size() > 0) {
            if (selectionClearCallback != null)
                selectionClearCallback.positive();
            if (cutCallback != null)
                cutCallback.positive();
        }
    }


    private void renderScreen() {
        // Covers the view plus a pen-width margin so strokes just outside are drawn too.
        RectF r = getScreenRect();
        renderV2(screen_canvas, true, r);
        print_debug_info();
        invalidate();
    }


    private void renderPartScreen(RectF r) {
        renderV2(screen_canvas, true, r);
        // postInvalidate can be called from any thread and repaints only that area.
        postInvalidate((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
    }


    void shiftSelection(float ofs_x, float ofs_y) {
        selectionRect.left = selectionRect.left + ofs_x;
        selectionRect.right = selectionRect.right + ofs_x;
        selectionRect.top = selectionRect.top + ofs_y;
        selectionRect.bottom = selectionRect.bottom + ofs_y;

        // the strokes are shifted by the same offset in absolute coordinates.
        float shift_x = ofs_x / sl.zoom;
        // Screen offsets are divided by zoom, e.g. 10 px at zoom 2 moves the points 5 absolute
        // units.
        float shift_y = ofs_y / sl.zoom;

        for (Stroke stroke : selectedStrokes) for (StrokePoint point : stroke.points) {
            point.x += shift_x;
            point.y += shift_y;
        }
    }


    // deselect and put any selected strokes back into the active layer.
    public void fix_drag_selection() {
        // Paints the selection into the cached bitmap so it stays visible without a full render.
        drawSelectedStrokes(screen_canvas, false, 0, 0, sl.x, sl.y, sl.zoom, width, height);
        Layer layer = getActiveLayer();

        // Without an active layer the strokes stay selected.
        if (layer != null) {
            for (Stroke stroke : selectedStrokes)
                stroke.tmpCalculate = false;
            extractSelection(selectedStrokes, layer.strokes, true);
        }
    }


    /**
     * Moves or copies the selection into the target list, then clears everything about the
     * selection: buttons, bitmap and rectangle.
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
            // Frees the bitmap's pixel memory before dropping the reference.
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
        // Resets to an empty sketch; an empty name keeps the current one.
        undoManager.clear();
        initBackgroundColor();
        setBackgroundPattern(Utils.strToInt(prefs.getString("DefaultBackgroundGrid", "0"), 0));
        if (!drawingName.equals("")) {
            this.drawingName = drawingName;
            if (display_debug_info >= 5)
                Toast.makeText(context, "New " + this.drawingName, Toast.LENGTH_SHORT).show();
        }
        // Stroke numbering restarts for the new sketch.
        lastCounter = 0;
        sl.y = 0;
        sl.x = 0;
        sl.zoom = 1;
        sl.drawingDpi = deviceDpi;
        sl.thumbRect.setEmpty();

        // Posted, so layer creation and rendering run on the UI thread after pending layout work.
        post(() -> {
            report_zoom_to_parent(sl.zoom);
            vectorData.clear();
            addLayer(false, null, -1);
            renderScreen();
        });
    }


    /**
     * Saves the visible area as a PNG in the public Pictures folder and offers to open it.
     */
    public void savePNG() {
        String fn = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + File.separator + Utils.getReverseDate() + ".png";
        // The image has the view's size and the current pan and zoom, with the sketch background
        // painted first.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cc = new Canvas(b);
        cc.drawColor(sl.backgroundColor);
        // Rendering with correct_color false skips clearing, grid and thumbnail frame.
        renderV2(cc, false, getScreenRect());
        RenderUtils.saveBitmap(b, fn);
        // Registers the file with the gallery.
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
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(intent, "Open PNG..."));
                }).show();
    }



    /**
     * Debug action: draws the outside-lines test into the cached bitmap.
     */
    public void test_action_outside_lines() {
        debug_lines_to_center();
        print_debug_info();
        invalidate();
    }


    public void test_action_zoom_save_thumb() {
        zoom_thumb();
        renderScreen();
    }





    /**
     * Zooms out by 1 / draw_map_ratio, e.g. to half with the default 2.
     */
    private void zoom_thumb() {
        float new_zoom = 1 / draw_map_ratio;
        float cx = width / 2;
        float cy = height / 2;
        sl.x = sl.x - cx + cx * new_zoom;
        sl.y = sl.y - cy + cy * new_zoom;
        zoom_with_center(width * new_zoom / 2, height * new_zoom / 2, sl.zoom * new_zoom);
    }



    /**
     * Keeps the absolute point under (screenx, screeny) at the same screen position after the
     * zoom, through adjust_bm.
     */
    private void zoom_with_center(float screenx, float screeny, float new_zoom) {
        float viewx = screen_to_absolute(screenx, sl.x, sl.zoom, width);
        float viewy = screen_to_absolute(screeny, sl.y, sl.zoom, height);

        sl.x = adjust_bm(screenx, viewx, new_zoom, width);
        sl.y = adjust_bm(screeny, viewy, new_zoom, height);
        sl.zoom = new_zoom;
    }


    // wire up a new LayersLayout view.
    public void setLayersPanel(LayersLayout layersPanel) {
        // Forwards every panel request to the matching layer method of this view.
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


    /**
     * Writes visible layers as SVG paths offset by the rectangle's top-left, with one path per
     * stroke in its colour and width.
     */
    public String generateSVG(List<Layer> layers, RectF rect) {
        float modelWidth = rect.right - rect.left;
        float modelHeight = rect.bottom - rect.top;
        float modelX = -rect.left;
        float modelY = -rect.top;

        String r = "";
        // The SVG size is the rectangle's size.
        r += String.format(Utils.LCLFMT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%f\" height=\"%f\">\n", modelWidth, modelHeight);
        for (Layer layer : layers)
            if (layer.visible) {
                // Strokes with fewer than two points are skipped.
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
                        // The extra increment writes every second point, e.g. six points give M at
                        // point 0 and L at points 1, 3 and 5.
                        i++;
                    }
                    // III. write the ending
                    r += "\" />\n";
                }
            }
        r += "</svg>\n";
        return r;
    }


    /**
     * A square around the view centre with a half-side of radius * 3 * draw_map_ratio pixels,
     * converted to absolute coordinates.
     */
    private RectF getTopicRectAbsolute() {
        return new RectF(
                screen_to_absolute(width / 2 - radius * 2 * 1.5f * draw_map_ratio, sl.x, sl.zoom, width),
                screen_to_absolute(height / 2 - radius * 2 * 1.5f * draw_map_ratio, sl.y, sl.zoom, height),
                screen_to_absolute(width / 2 + radius * 2 * 1.5f * draw_map_ratio, sl.x, sl.zoom, width),
                screen_to_absolute(height / 2 + radius * 2 * 1.5f * draw_map_ratio, sl.y, sl.zoom, height));
    }


    /**
     * Writes the visible area of all layers to a timestamped SVG in the output folder.
     */
    public void saveSVG() {
        File dir = Utils.getOutputDir();
        String filename = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".svg";
        File file  = new File(dir, filename);
        RenderUtils.generateSVG2(file, vectorData, RenderUtils.getScreenRectAbsolute(sl.x, sl.y, sl.zoom, width, height));
        Toast.makeText(context, String.format(Utils.LCLFMT, "svg [%s] saved", file.getAbsolutePath()), Toast.LENGTH_LONG).show();
    }


    /**
     * PdfDocument needs API level 19; the page is the view's size and shows the current view.
     */
    public void savePDF() {
        if (Build.VERSION.SDK_INT >= 19) {
            File dir = Utils.getOutputDir();
            String filename = new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".pdf";
            File file  = new File(dir, filename);
            PdfDocument document = new PdfDocument();
            try {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                renderV2(canvas, false, getScreenRect());
                document.finishPage(page);

                // The stream is closed in the inner finally and the document in the outer one.
                FileOutputStream out = new FileOutputStream(file);
                // The stream and the document are closed even if writing fails; a failure is
                // reported and nothing is offered to open.
                try {
                    document.writeTo(out);
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(context, "PDF " + filename + " not saved", Toast.LENGTH_LONG).show();
                // After a failure no "Open" offer is shown.
                return;
            } finally {
                document.close();
            }
            Snackbar.make(this, "PDF " + filename + " saved", Snackbar.LENGTH_LONG)
                    .setAction("Open", view -> {
                        File file0 = new File(file.getAbsolutePath());
                        Intent intent;
                        Uri uri;
                        // FileProvider URI from API 24, as for PNG.
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.
                                    getUriForFile(context,
                                            context.getPackageName() + ".provider", file0);
                        } else
                            uri = Uri.fromFile(file0);

                        intent = new Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(intent, "Complete Action using.."));
                    }).show();
        } else {
            Toast.makeText(context, "Printing PDFs is not available before KitKat", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Puts a copy of the selection in the shared clipboard and returns the originals to the layer.
     */
    public void copy() {
        if (selectedStrokes.size() > 0) {

            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            // Non-destructive: the clipboard receives copies.
            extractSelection(selectedStrokes, Utils.clipboardStrokes, false);
            // Copies get ids after the existing strokes.
            lastCounter = VectorData.numerateStrokesContinue(Utils.clipboardStrokes, lastCounter);
            fix_drag_selection();
            if (pasteCallback != null)
                pasteCallback.positive();
            renderScreen();

            Toast.makeText(context, "Copy", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns whether the sketch changed since the last save and clears that flag; a selection is
     * returned to its layer first.
     */
    public boolean save() {
        fix_drag_selection();
        boolean savedOk = saveMain();
        if (saveDrawingNameInAnyCase || savedOk)
            prefs.edit().putString("lastDrawing", drawingName).apply();
        boolean changed = sketchChanged;
        sketchChanged = false;
        return changed;
    }


    /**
     * Only the last path component of the drawing name.
     */
    public String getDrawingName() {
        return new File(drawingName).getName();
    }


    public boolean saveMain() {
        // A sketch that was never saved and is still empty is not written.
        if (!new File(VectorData.getFilenameWithSuffix(drawingName, VectorData.FILETYPE_VECTOR)).exists()) {
            if (VectorData.isSketchEmpty(vectorData)) return false;
        }
        log("Save3 start " + drawingName, false);

        // Not laid out yet, so there is no size for the thumbnail.
        if (screen_bm == null)
            return false;
        RenderUtils.saveThumb(drawingName, sl, vectorData, new Point(width, height));
        // Layout, including the active layer index, and vector data are written together.
        VectorData.save(drawingName, ScreenLayout.screenToFile(sl, getActiveLayerIndex()), vectorData);

        log("Save3 end", true);
        return true;
    }


    /**
     * Like saveMain with a chosen thumbnail size, and it writes even an empty sketch.
     */
    public void save2(Point size) {
        fix_drag_selection();
        if (size == null)
            size = new Point(width, height);
        RenderUtils.saveThumb(drawingName, sl, vectorData, size);
        VectorData.save(drawingName, ScreenLayout.screenToFile(sl, getActiveLayerIndex()), vectorData);
    }


    public void load(String name) {
        // Loads and then runs loadStep2.
        preloadByName(name);
        loadStep2();
    }


    public void preloadByName(String name) {
        drawingName = name;
        loadMain();
    }


    /**
     * Uses the last drawing stored in preferences, or the supplied name, or "sketch".
     */
    public void preloadLast(IGiveNewName getNewDrawingName) {
        String defaultName = null;
        if (getNewDrawingName != null)
            defaultName = getNewDrawingName.newName();
        else
            defaultName = "sketch";
        drawingName = prefs.getString("lastDrawing", defaultName);
        loadMain();
    }


    /**
     * Load the whole sketch into memory and post the layer, zoom and repaint updates.
     * On failure, start a new empty sketch with the same name.
     */
    private void loadMain() {
        // Before the first layout there is no size, so onLayout runs the load later.
        if (width == 0) {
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
            // The loaded layers replace the current ones.
            vectorData = data.vectorData;
            // Pan, zoom, background and the rest of the layout come from the file.
            ScreenLayout.fileToScreen(data.layout, sl);
            // Numbering continues after the loaded strokes.
            lastCounter = VectorData.numerateStrokesInit(vectorData);

            // A sketch without layers counts as a failed load.
            if (vectorData.size() == 0) throw new Exception("error data");
            activeLayer = null;
            // A stored colour of 0 (transparent) falls back to white.
            if (sl.backgroundColor != 0)
                setBackgroundColor2(sl.backgroundColor);
            else {
                setBackgroundColor2(Color.WHITE);
            }
            // Posted, so panel updates and rendering run after the current message.
            post(() -> {
                undoManager.clear();
                // Restores the active layer saved in the layout, falling back to the first layer.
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
            // On failure an empty sketch with the same name is started.
            clear(drawingName);
            return;
        }

        // Logs the time the load took and shows it in the debug line.
        long diff = log("Load3 medium", true);
        debug_text1 = "Load " + diff;
        log("Load3 end", true);
    }


    /**
     * Go through all visible layers and check if any segment of any stroke
     * crosses the current screen.
     */
    private boolean checkAnyStrokesOnScreen() {
        // Uses the padded screen rectangle, so strokes just off the edge count.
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
        // Writes the first point of the first stroke in absolute coordinates; screenPos stays
        // unchanged when there is none.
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


    /**
     * Renders layers into canvas; correct_color true means the cached screen bitmap, which is
     * first wiped in damageRect and given grid and thumbnail frame.
     */
    private void renderV2(Canvas canvas, boolean correct_color, RectF damageRect){
        if (canvas != null){
            if (correct_color){
                canvas.drawRect(damageRect, paintEraser);
                // The grid is drawn unless turned off by staticGrid.
                if (!staticGrid){
                    drawBackgroundGrid(canvas, sl.x, sl.y, sl.zoom, damageRect, sl.grid2, width, height, context, paint_grid_line);
                }
                // The thumbnail rectangle is framed with the grid paint.
                if(!sl.thumbRect.isEmpty()){
                    paintGridLineStroke(sl.zoom, context, paint_grid_line);
                    canvas.drawRect(absoluteToScreen(sl.thumbRect), paint_grid_line);
                }
            }

            // The renderer comes from preferences; RENDER_PATH2 and RENDER_PATH2_WITH_DEBUG_LINES
            // draw no strokes.
            switch (debugRenderer){
                case RENDER_DEFAULT: RenderUtils.renderFull(canvas, correct_color, damageRect, vectorData, sl.x, sl.y, sl.zoom, width, height, paint_path); break;
                case RENDER_PATH2: break; // dummy
                case RENDER_PATH2_WITH_DEBUG_LINES: break; // dummy
                // Path renderer with the visible absolute area and view size.
                case RENDER_PATH3: RenderUtils.renderSinglePath3st(canvas, vectorData, screenRect2Render(), new PointF(width, height));
                    if (showDynamicDebugInfo) DEBUGdrawDynamicDebugInfo(canvas);
                    break;
                // Colour inversion applies only when drawing to the screen bitmap.
                default: renderSinglePath(canvas, correct_color && invertedColors, damageRect); break;
            }
        }
    }


    /**
     * Visible area in absolute coordinates, e.g. width 1000, sl.x 0 and zoom 2 give left -250 and
     * right 250.
     */
    private RectF screenRect2Render(){

        return new RectF((-sl.x - width/2F)/sl.zoom,
                (-sl.y - height/2F)/sl.zoom,
                (-sl.x + width/2F)/sl.zoom,
                (-sl.y + height/2F)/sl.zoom);
    }


    /**
     * Writes each visible stroke's width and average pressure at its first point.
     */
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


    /**
     * The view padded by pen_width * zoom, e.g. pen 10 at zoom 2 in 1000 by 800 gives -20, -20,
     * 1020, 820.
     */
    private RectF getScreenRect(){
        return new RectF(0 - pen_width * sl.zoom,                  0 - pen_width * sl.zoom,
                         width + pen_width * sl.zoom,  height + pen_width * sl.zoom);
    }


    /**
     * Draws the preferred grid pattern at zoom 1 with no offset, without a view instance.
     */
    public static void drawBackgroundGrid2(Context context, Canvas canvas, int width, int height){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final int pref_grid = Utils.strToInt(sharedPref.getString("BackgroundPattern", "0"), 0);

        Paint paint_grid_line2 = new Paint(){
            {
                setColor(sharedPref.getInt("DefaultColor", context.getResources().getColor(R.color.backgroundGridColor)));
                setStyle(Paint.Style.STROKE);
                setStrokeWidth(2.0f);
                setAntiAlias(true);
            }
        };

        drawBackgroundGrid(canvas, 0, 0, 1, new RectF(0,0,width,height), pref_grid, width, height, context, paint_grid_line2);
    }


    /**
     * Draws the grid pattern clipped to damageRect; it is skipped for grid 0 and below zoom 0.25.
     */
    private static void drawBackgroundGrid(Canvas canvas, float screen_transition_x_mm, float screen_transition_y_mm, float zoom, RectF damageRect, int grid, int screen_width, int screen_height, Context context, Paint paint_grid_line){
        if (grid != 0 && zoom >= 0.25){
            float origin_x_px = absolute_to_screen(0f, screen_transition_x_mm, zoom, screen_width);
            float origin_y_px = absolute_to_screen(0f, screen_transition_y_mm, zoom, screen_height);

            // Grid spacing in screen pixels at this zoom.
            float grid_0_dist = getGridStep(zoom, grid, context);

            float left = damageRect.left;
            float right = damageRect.right;
            float top = damageRect.top;
            float bottom = damageRect.bottom;

            // Lines sit at the origin plus whole steps, e.g. step 30, origin 45 and left 0 give
            // floor 0 plus fraction 0.5, so the first line at 15, then 45, 75.
            float grid_x = (float) Math.floor(left / grid_0_dist);
            grid_x = (origin_x_px / grid_0_dist) % 1 + grid_x;
            grid_x = grid_x * grid_0_dist;
            float grid_y = (float) Math.floor(top / grid_0_dist);
            grid_y = (origin_y_px / grid_0_dist) % 1 + grid_y;
            grid_y = grid_y * grid_0_dist;

            // The fraction can be negative when the origin is left of 0, so the start is moved
            // right until it is inside.
            while (grid_x < left){
                grid_x += grid_0_dist;
            }
            while (grid_y < top){
                grid_y += grid_0_dist;
            }

            switch (grid){
                // Codes 2 and 3: square grid of lines.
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
                // Codes 4 and 5: dots at the grid crossings, 0.25 mm in radius scaled by zoom.
                case 4:
                case 5:
                    paintGridLineFill(paint_grid_line); // fill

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
                    // 2*sqrt(0.75) is sqrt(3), so columns are about 1.732 steps apart; with the
                    // second set shifted half a column and half a row, every dot is one step from
                    // its neighbours, a triangular pattern.
                    double sqrt3 = (2 * Math.sqrt(0.75));
                    float hex_dist = (float) (sqrt3 * grid_0_dist);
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
                    // The shifted row start is moved down half a step when it would lie above top.
                    if (!(grid_y_hex > top)){
                        grid_y_hex = grid_y + (grid_0_dist / 2);
                    }
                    float grid_x_hex2 = grid_x_hex - (hex_dist / 2);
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
                    // Code 7: horizontal lines only.
                    paintGridLineStroke(zoom, context, paint_grid_line);
                    while (grid_y < bottom){
                        canvas.drawLine(left, grid_y, right, grid_y, paint_grid_line); // horizontal lines
                        grid_y += grid_0_dist;
                    }

                    break;
                case 8:
                    // Code 8: a main line every four steps, plus a companion one step below each.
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
                    // companion is drawn; otherwise start at line_start itself.
                    if (line_start - (3 * grid_0_dist) > top){
                        grid_y = line_start - line_dist;
                    }
                    else{
                        grid_y = line_start;
                    }
                    // Companion lines sit one step below each main line.
                    while (grid_y < bottom){
                        canvas.drawLine(left, grid_y + grid_0_dist, right, grid_y + grid_0_dist, paint_grid_line); // horizontal lines
                        grid_y += line_dist;
                    }
                    break;
            }
        }
    }


    /**
     * 5 mm scaled by zoom; codes 3, 5 and 7 use 10 mm.
     */
    private static float getGridStep(float zoom, int grid, Context context) {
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


    /**
     * Lines are 0.2 mm wide scaled by zoom.
     */
    private static void paintGridLineStroke(float zoom, Context context, Paint paint_grid_line) {
        paint_grid_line.setStyle(Paint.Style.STROKE);
        paint_grid_line.setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2) * zoom);
    }


    private static void paintGridLineFill(Paint paint_grid_line) {
        paint_grid_line.setStyle(Paint.Style.FILL);
        paint_grid_line.setStrokeWidth(0);
    }


    /**
     * Draws cached per-stroke paths in absolute coordinates through one matrix: scale by zoom,
     * then move the origin to the view centre plus offset.
     */
    private void renderSinglePath3(Canvas canvas, boolean correct_color){
        if (canvas == null){
            return;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(sl.zoom, sl.zoom, 0, 0);
        matrix.postTranslate(sl.x + width/2f, sl.y + height/2f);

        for (Layer layer : vectorData) {
            if (layer.visible){

                for (int s = 0; s < layer.strokes.size(); ++s){

                    Stroke stroke = layer.strokes.get(s);
                    if (stroke.points.size() > 1){
                        // A stroke's path is built once and reused until tmpCalculate is cleared.
                        if (!stroke.tmpCalculate){
                            stroke.tmpPath = new Path();
                            stroke.calcPoints(stroke.tmpPath);
                            stroke.tmpCalculate = true;
                        }
                        if (stroke.tmpPath != null){
                            paint_path.setColor(Utils.getColor(stroke.c, correct_color));
                            // The path is copied before transforming so the cached one stays
                            // absolute.
                            Path path_copy = new Path(stroke.tmpPath);
                            path_copy.transform(matrix);

                            canvas.drawPath(path_copy, paint_path);
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds filled outlines for the parts of strokes inside damageRect: each run of segments
     * crossing it becomes one polygon, started, extended and closed by the path helpers.
     */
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
                        // Points are converted to screen and widths come from pressure, stroke
                        // width and zoom.
                        StrokePoint point_screen_corrected = stroke.points.get(0);
                        float last_x = absolute_to_screen(point_screen_corrected.x, sl.x, sl.zoom, width);
                        float last_y = absolute_to_screen(point_screen_corrected.y, sl.y, sl.zoom, height);
                        float last_width = RenderUtils.pressureToWidth(point_screen_corrected.p, stroke.w, sl.zoom);

                        boolean start_new_stroke = true;

                        for (int i = 1; i < stroke.points.size(); ++i){
                            point_screen_corrected = stroke.points.get(i);

                            float curr_x = absolute_to_screen(point_screen_corrected.x, sl.x, sl.zoom, width);
                            float curr_y = absolute_to_screen(point_screen_corrected.y, sl.y, sl.zoom, height);
                            float curr_width = RenderUtils.pressureToWidth(point_screen_corrected.p, stroke.w, sl.zoom);

                            // A segment leaving damageRect closes the run at the previous point,
                            // using the point before it for direction.
                            if (Utils.segmentCrossesRect(damageRect, last_x, last_y, curr_x, curr_y)){
                                if (start_new_stroke){
                                    pathStartPoint(canvas, curveLeft, curveRight, last_x, last_y, last_width, curr_x, curr_y, curr_width);
                                    start_new_stroke = false;
                                }
                                pathIntermediatePoint(canvas, curveLeft, curveRight, last_x, last_y, last_width, curr_x, curr_y, curr_width);
                            }
                            else{
                                if (!start_new_stroke){
                                    StrokePoint point_screen_corrected_last = stroke.points.get(i - 2);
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

                        // A run still open at the end is closed at the last point.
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


    /**
     * Starts the outline with the two points beside the first point, offset perpendicular by the
     * width; e.g. a segment going right (angle 0) of width w gives x_plus 0, y_plus -w, so left at
     * y + w and right at y - w.
     */
    private void pathStartPoint(Canvas canvas, List<PointF> curveLeft, List<PointF> curveRight, float last_x, float last_y, float last_width, float curr_x, float curr_y, float curr_width){
        curveLeft.clear();
        curveRight.clear();
        float angle = (float) Math.atan2(curr_y - last_y, curr_x - last_x);
        float x_plus = (float) (last_width * Math.sin(angle));
        float y_plus = (float) (-last_width * Math.cos(angle));

        float left_x = last_x - x_plus;
        float left_y = last_y - y_plus;
        float right_x = last_x + x_plus;
        float right_y = last_y + y_plus;
        curveLeft.add(new PointF(left_x, left_y));
        curveRight.add(new PointF(right_x, right_y));

        if (debugRenderer == RENDER_OUTLINE_PATH){
            canvas.drawText(Utils.printFloat(Math.toDegrees(angle), 0), last_x, last_y, paint_debug_text);
            canvas.drawCircle(left_x, left_y, sl.zoom * 0.5f, paint_debug_line4);
            canvas.drawLine(left_x, left_y, right_x, right_y, paint_debug_line2);
            canvas.drawCircle(last_x, last_y, last_width, paint_debug_line3);
        }

        // These renderers add a cap point behind the start, at (x - w, y) for a segment going
        // right.
        if (debugRenderer == RENDER_PATH_PLUS || debugRenderer == RENDER_OUTLINE_PATH){
            curveLeft.add(0, new PointF(last_x + y_plus, last_y - x_plus));
        }
    }


    /**
     * Adds the pair of side points at the current point, with the same perpendicular offset as the
     * start.
     */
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

        if (debugRenderer == RENDER_OUTLINE_PATH){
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

        // The correcting renderers swap the previous side points where the edges cross and drop
        // previous points closer to the current point than the width, which removes loops at sharp
        // turns.
        if (debugRenderer == RENDER_PATH_PLUS || debugRenderer == RENDER_OUTLINE_PATH) {
            // swap the previous outline points where the two edges cross
            float last_left_x = curveLeft.get(curveLeft.size() - 2).x;
            float last_left_y = curveLeft.get(curveLeft.size() - 2).y;
            float last_right_x = curveRight.get(curveRight.size() - 2).x;
            float last_right_y = curveRight.get(curveRight.size() - 2).y;
            if (Utils.getLineIntersection(last_left_x, last_left_y, left_x, left_y, last_right_x, last_right_y, right_x, right_y, null)) {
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

        if (debugRenderer == RENDER_OUTLINE_PATH){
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


    /**
     * Adds the last side points and closes the polygon: left side forwards, then right side
     * backwards.
     */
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

        if (debugRenderer == RENDER_OUTLINE_PATH){
            canvas.drawLine(left_x, left_y, right_x, right_y, paint_debug_line2);
            canvas.drawLine(last_x, last_y, curr_x, curr_y, paint_debug_line3);
            canvas.drawCircle(curr_x, curr_y, curr_width, paint_debug_line3);
        }

        Path path = new Path();
        path.moveTo(curveLeft.get(0).x, curveLeft.get(0).y);
        for (int i = 1; i < curveLeft.size(); ++i) {
            path.lineTo(curveLeft.get(i).x, curveLeft.get(i).y);
        }
        for (int i = curveRight.size() - 1; i >= 0; --i) {
            path.lineTo(curveRight.get(i).x, curveRight.get(i).y);
        }
        path.close();

        // Filled for RENDER_PATH and RENDER_PATH_PLUS, outlined for RENDER_OUTLINE_PATH; for other
        // values the polygon is built but not drawn.
        if (debugRenderer == RENDER_PATH || debugRenderer == RENDER_PATH_PLUS){
            paint_path.setColor(Utils.getColor(color, correct_color));
            canvas.drawPath(path, paint_path);
        } else if (debugRenderer == RENDER_OUTLINE_PATH){
            canvas.drawPath(path, paint_debug_line);
        }
    }




	/**
	 * Debug drawing: for strokes with both ends outside a centred rectangle, rays from the centre
	 * to the ends give angle intervals; overlapping intervals merge and the rectangle border is
	 * drawn across each interval.
	 */
	private void debug_lines_to_center() {
		// The test rectangle covers the middle half of the view in each direction.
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
					// True when the ray from the centre to the point crosses the rectangle border,
					// with the crossing in int1.
					boolean x1Out = checkIntersectionsFilter(r, center, x1, y1, int1);
					screen_canvas.drawLine(center.x, center.y, x1, y1, paint_debug_line);

					StrokePoint p2 = stroke.points.get(stroke.points.size() - 1);
					float x2 = absolute_to_screen(p2.x, sl.x, sl.zoom, width);
					float y2 = absolute_to_screen(p2.y, sl.y, sl.zoom, height);
					boolean x2Out = checkIntersectionsFilter(r, center, x2, y2, int2);
					screen_canvas.drawLine(center.x, center.y, x2, y2, paint_debug_line);

					// Only strokes with both ends outside add a pair of crossings.
					if (x1Out && x2Out) {
						list.add(new PointF(int1.x, int1.y));
						list.add(new PointF(int2.x, int2.y));
					}
				}
			}
		}
		// Orders each pair so the first point has the smaller angle.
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
		// Merges later pairs that overlap pair i, extending i and removing the other pair.
		for (int i = 0; i + 1 < list.size(); i+=2) {
			PointF pt1 = list.get(i);
			PointF pt2 = list.get(i+1);
			float a1 = calcAngle(center, pt1);
			float a2 = calcAngle(center, pt2);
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
		// Angles of the rectangle corners, used to include corners inside an interval.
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
			// A corner whose angle lies in the interval is added twice so drawLines turns there.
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
			// drawLines takes pairs of points, so consecutive pairs form the border pieces.
			screen_canvas.drawLines(pts, paint_outside_line);
		}

		debug_text1 = "Test " + log("Test action", true);
	}


	/**
	 * Tests the top or bottom edge for points above or below, then the left or right edge if that
	 * found no crossing.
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


	/**
	 * Strict test; points on an edge count as outside.
	 */
	private boolean pointInsideRect(Rect r, PointF p) {
		return r.left < p.x && p.x < r.right && r.top < p.y && p.y < r.bottom;
	}


	/**
	 * Angle of the vector from p to center, in 0..2π; p left of the centre gives 0, p right gives
	 * π.
	 */
	private float calcAngle(PointF center, PointF p) {
		float angle = (float)Math.atan2(center.y - p.y, center.x - p.x);
		if (angle < 0)
			angle += 2*Math.PI;
		return angle;
	}


	/**
	 * Classifies a segment against the eraser square; for FIRST_INSIDE the exit point goes into
	 * res2, for SECOND_INSIDE the entry into res1, for BOTH_OUTSIDE both, ordered from the first
	 * point.
	 */
	private int segmentCrossesRectEraser(Rect rect, float x1, float y1, float x2, float y2, PointF res1, PointF res2) {
		if ((x1 < rect.left && x2 < rect.left) ||
				(rect.right < x1 && rect.right < x2) ||
				(y1 < rect.top && y2 < rect.top) ||
				(rect.bottom < y1 && rect.bottom < y2))
			return CROSS_NO_INTERSECTION; // don't need further testing
		boolean p1Inside = rect.left <= x1 && x1 <= rect.right &&
				rect.top <= y1 && y1 <= rect.bottom;
		boolean p2Inside = rect.left <= x2 && x2 <= rect.right &&
				rect.top <= y2 && y2 <= rect.bottom;
		// Edges count as inside.
		if (p1Inside && p2Inside)
			return CROSS_BOTH_INSIDE;
		if (p1Inside) {
			segmentCrossesRectOnce(rect, x1, y1, x2, y2, res2);
			return CROSS_FIRST_INSIDE;
		}
		if (p2Inside) {
			segmentCrossesRectOnce(rect, x1, y1, x2, y2, res1);
			return CROSS_SECOND_INSIDE;
		}
		if (segmentCrossesRectTwice(rect, x1, y1, x2, y2, res1, res2))
			return CROSS_BOTH_OUTSIDE;
		return CROSS_NO_INTERSECTION;
	}


	/**
	 * Stores the first edge crossing found in res, testing top, left, bottom, right in that order;
	 * res is unchanged when none is found.
	 */
	private void segmentCrossesRectOnce(Rect rect, float x1, float y1, float x2, float y2, PointF res) {
		if (Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.top, rect.right, rect.top, res)) {
		} else if (Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.top, rect.left, rect.bottom, res)) {
		} else if (Utils.getLineIntersection(x1, y1, x2, y2, rect.left, rect.bottom, rect.right, rect.bottom, res)) {
		} else if (Utils.getLineIntersection(x1, y1, x2, y2, rect.right, rect.top, rect.right, rect.bottom, res)) {
		}
	}


	/**
	 * Collects up to two edge crossings and returns true when at least one edge is hit.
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
			// The crossing nearer to the first point goes into res1.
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


	/**
	 * Screen position of a stroke point.
	 */
	private PointF getPoint(StrokePoint p) {
		return new PointF(absolute_to_screen(p.x, sl.x, sl.zoom, width),
				absolute_to_screen(p.y, sl.y, sl.zoom, height));
	}


	/**
	 * stage 0 starts a stroke, 1 ends it, any other value adds a point; 0 and 1 match
	 * MotionEvent.ACTION_DOWN and ACTION_UP.
	 */
	private void record_line(float x1, float y1, float pressure, int stage, boolean simplify) {
		if (stage == 0)
			curStroke = new Stroke(pen_width, color_foreground);
		else {
			// Except at the start, the new segment is drawn straight into the cached bitmap.
			RenderUtils.draw_line2(screen_canvas,
					last2_draw_x1, last2_draw_y1, last2_draw_p,
					x1, y1, pressure,
					pen_width, Utils.getColor(color_foreground, invertedColors), paint_path, true, sl.zoom);
		}
		last2_draw_x1 = x1;
		last2_draw_y1 = y1;
		last2_draw_p = pressure;

		// curStroke is null when no stroke was started, and then no point is stored.
		if (curStroke != null) {
			curStroke.points.add(new StrokePoint(
					screen_to_absolute(x1, sl.x, sl.zoom, width),
					screen_to_absolute(y1, sl.y, sl.zoom, height),
					pressure));

			if (stage == 1) {

				// Tolerance in pixels, e.g. 1 on a density-2 screen gives 0.25.
				float minimal_trajectory_tolerance = simplificationTolerance * density_scale / 8;

				if (!simplificationDisabled && simplify)
					Simplify.simplify2(curStroke, minimal_trajectory_tolerance);
				Layer activeLayer = getActiveLayer();
				// The finished stroke is added to the active layer, numbered and given an undo
				// entry.
				activeLayer.strokes.add(curStroke);
				lastCounter = VectorData.numerateStrokeContinue(curStroke, lastCounter);
				undoManager.addUndoStroke(activeLayer, curStroke);
				curStroke = null;
			}
		}
		last_x1 = x1;
		last_y1 = y1;
	}


	/**
	 * Moves the debug strokes into a temporary layer and does the file work on a background
	 * thread.
	 */
	private void DEBUGsaveUnsimplifiedStrokes() {
		if (debugLastUnsimplifiedStrokes2.size() == 0)
			return;
		List<Layer> unsimplifiedStrokes = new ArrayList<>();
		unsimplifiedStrokes.add(new Layer());
		// Emptying the list on the UI thread leaves the strokes to the background task alone.
		for (; debugLastUnsimplifiedStrokes2.size() > 0; ) {
			unsimplifiedStrokes.get(0).strokes.add(debugLastUnsimplifiedStrokes2.remove(0));
		}
		Toast.makeText(context, "saveUnsimplifiedStrokes " + unsimplifiedStrokes.get(0).strokes.size(), Toast.LENGTH_LONG).show();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			try {
				// Coordinates are divided by density, i.e. converted from pixels to dp.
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
		// shutdown lets the one queued task finish and then ends the thread.
		executor.shutdown();
	}


	/**
	 * Grows the rectangle to include a square of half-side s around the point; preDraw true resets
	 * it to that square instead.
	 */
	private void expandDirtyRect(float x2, float y2, float pressure,
	                                        boolean preDraw, RectF dirtyRect) {
		float s = RenderUtils.pressureToWidth(pressure, pen_width, sl.zoom);
		if (dirtyRect.left > x2 - s || preDraw) dirtyRect.left = x2 - s;
		if (dirtyRect.right < x2 + s || preDraw) dirtyRect.right = x2 + s;
		if (dirtyRect.top > y2 - s || preDraw) dirtyRect.top = y2 - s;
		if (dirtyRect.bottom < y2 + s || preDraw) dirtyRect.bottom = y2 + s;
	}


	/**
	 * Toggles auto-select and returns the new state.
	 */
	public boolean EXPERIMENTALSwitchAutoSelect() {
		autoSelectEnabled = !autoSelectEnabled;
		Toast.makeText(context, "Autoselect " + (autoSelectEnabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
		return autoSelectEnabled;
	}


	/**
	 * With a selection: matching the thumbnail asks to clear it, differing asks restore or
	 * replace, no thumbnail sets one. Without a selection: an existing thumbnail is restored as
	 * the selection.
	 */
	public void thumbnailToggle() {
		if (!selectionRectEmpty) {
			if (!sl.thumbRect.isEmpty()) { // have selection and thumbRect => compare
				// The thumbnail is absolute, so it is converted before comparing with the screen
				// selection.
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
		// Stored in absolute coordinates so it survives pan and zoom and is saved with the layout.
		sl.thumbRect = screenToAbsolute(selectionRect);
		fix_drag_selection();
		renderScreen();
		Toast.makeText(context, "Thumbnail rectangle has been set", Toast.LENGTH_LONG).show();
	}


	/**
	 * Reselects the strokes inside the thumbnail rectangle using the hard rule.
	 */
	public void thumbnailRestoreSelection() {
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


	/**
	 * Turns the selection outline into a closed stroke at pressure 0.5, without simplification.
	 */
	public void EXPERIMENTALSelectionToStroke() {
		if (!selectionRectEmpty) {
			RectF selRect = new RectF(selectionRect);
			// Stage 0 starts, stage 2 adds the corners and stage 1 closes at the starting corner,
			// storing the stroke.
			record_line(selRect.left, selRect.top, 0.5f, 0, false);
			record_line(selRect.right, selRect.top, 0.5f, 2, false);
			record_line(selRect.right, selRect.bottom, 0.5f, 2, false);
			record_line(selRect.left, selRect.bottom, 0.5f, 2, false);
			record_line(selRect.left, selRect.top, 0.5f, 1, false);
			invalidate();
		}
	}


    public void DEBUGswitchSaveUnsimplifiedStrokes() {
		debugSaveUnsimplifiedStrokes = !debugSaveUnsimplifiedStrokes;
		Toast.makeText(context, "SaveUnsimplifiedStrokes " + debugSaveUnsimplifiedStrokes, Toast.LENGTH_LONG).show();
	}


	/**
	 * Offers white or black as the background.
	 */
	public void changeBackgroundColor() {
		new Utils.MenuBuilder(getContext()).setTitle("Background color")
				.add("White", ()->{ setBackgroundColor2(Color.WHITE); invalidate(); })
				.add("Black", ()->{ setBackgroundColor2(Color.BLACK); invalidate(); })
				.show();
	}


	/**
	 * Stores the colour in the layout so it is saved, and picks a grid colour that stays visible.
	 */
	private void setBackgroundColor2(int color) {
		sl.backgroundColor = color;
		paint_background.setColor(color);
		// Dark grey on black; light grey on any other colour.
		if (color == Color.BLACK)
			gridLineColor = Color.DKGRAY;
		else
			gridLineColor = 0xFFBBBBBB;
		paint_grid_line.setColor(gridLineColor);
		if (changeBackgroundColorCallback != null)
			changeBackgroundColorCallback.onChange(color);
	}


	public void setChangeBackgroundColorCallback(ChangeBackgroundColorCallback changeBackgroundColorCallback) {
		this.changeBackgroundColorCallback = changeBackgroundColorCallback;
	}

	
	/**
	 * Undoes a visibility change by setting the opposite, so it assumes the layer had the opposite
	 * state before.
	 */
	public class UndoLayerVisibility implements UndoManager.UndoAction {
		private final int index;
		private final boolean visible;
		
		UndoLayerVisibility(int index, boolean visible) {
			this.index = index;
			this.visible = visible;
		}
		@Override
		public void undo() {
			// Passing false adds no undo entry while replaying.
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

	
	/**
	 * Replays a move between two positions; undo moves back the other way.
	 */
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

	
	/**
	 * Re-inserts a deleted layer at its former position.
	 */
	public class UndoDeleteLayer implements UndoManager.UndoAction {
		
		private final List<Layer> vectorData;
		private final Layer layer;
		private final int index;
		
		UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
			this.vectorData = vectorData;
			this.layer = layer;
			// The index is taken before deleteLayer removes the layer.
			index = vectorData.indexOf(layer);
		}
		
		@Override
		public void undo() {
			addLayer(false, layer, index);
		}
		@Override
		public void redo() {
			// Deletes the layer that is at the index now.
			setActiveLayer(index);
			deleteLayer(false);			
		}
		@Override
		public String getDetails() {
			return "Delete layer, no details";
		}
		
	}

	
	/**
	 * Removes or re-inserts a layer that was added.
	 */
	public class UndoAddLayer implements UndoManager.UndoAction {
		private final Layer layer;
		private final int index;
		
		UndoAddLayer(Layer layer, int index) {
			this.layer = layer;
			this.index = index;
		}
		@Override
		public void undo() {
			// Found by identity, since other moves may have changed its index.
			setActiveLayer(vectorData.indexOf(layer));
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
		// Every panel button looked up here must exist in the layout, because the results are used
		// without null checks.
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
		// A light scheme gets a half-transparent black background, the normal one half-transparent
		// white.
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


	/**
	 * Applies a pen or eraser state, then switches to drawing; setMode returns any selection to
	 * its layer.
	 */
	private void activatePenState (PenState state){
		color_foreground = state.color;
		requestedPenWidth = state.requestedWidth;
		correctPenWidth();
		eraser_active = state.eraserActive;
		eraserSoft = state.eraserSoft;
		//the eraser clears pixels instead of painting over them
		if (eraser_active){
			// In CLEAR mode the live erase strokes remove pixels from the cached bitmap.
			paint_path_record.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}else{
			paint_path_record.setXfermode(null);
		}
		setMode(MODE_DRAWING);		
	}

	
	/**
	 * This is for writing with a pen
	 */	
	public void setPen(int color, float width){ 
		// The current soft or hard eraser setting is kept in the pen state.
		lastPen = new PenState(color, width, false, eraserSoft);
		activatePenState(lastPen);
	}	

	public void changePenOfSelection(int color, float width){
		// Colour 0 (transparent) or width 0 means no pen was chosen.
		if (color == 0 || width == 0){
			Toast.makeText(getContext(), "No pen selected!", Toast.LENGTH_LONG).show();
			return;
		}
		// Undo is recorded before the strokes change.
		undoManager.addUndoChangeColor(getActiveLayer(), selectedStrokes, color, width);
		for (Stroke stroke : selectedStrokes){
			stroke.w = width;
			stroke.c = color;
		}
		// The recoloured strokes go back to the layer and the selection ends.
		fix_drag_selection();
	}


	private void correctPenWidth() {
		// Copies the requested width without change.
		pen_width = requestedPenWidth;
	}


	/**
	 * Sets an eraser in the background colour, stores it in the preferences and activates it.
	 */
	public void setEraser(float width, boolean soft){
		// The eraser is stored in preferences for the next start.
		lastEraser = new PenState(sl.backgroundColor, width, true, soft);
		lastEraser.save(prefs);
		activatePenState(lastEraser);
	}

	
	
	/**
	 * Only at debug level 5 or more; only the text's area is invalidated.
	 */
	private void print_debug_info() {
		if (display_debug_info < 5) return;
		debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s", sl.x, sl.y, sl.zoom, debug_update_delay, strokesNumber, linesDrawn, linesTotal, debug_text1);
		Rect bounds = new Rect();
		paint_text.getTextBounds(debug_text, 0, debug_text.length(), bounds);
		// The text bounds are moved to where onDraw writes the line.
		bounds.top += debug_text_bottom;
 		bounds.bottom += debug_text_bottom;
 		bounds.left += debug_text_left;
 		bounds.right += debug_text_left;
 		invalidate(bounds);
	}

	
	/**
	 * Euclidean distance between two points.
	 */
	private double calculate_distance(double x, double y, double x2, double y2) {
		return Math.sqrt((x2- x) * (x2- x) + (y2- y) * (y2- y)); 
	}

	
	/**
	 * atan2(dx, dy) measures angles from the +y axis toward +x; the result is the first ray's
	 * angle minus the second's, in degrees and not normalised.
	 */
	private double angleBetween(double firstX, double firstY, double centerX, double centerY, double secondX, double secondY) {
        double angle1 = Math.atan2(firstX - centerX, firstY - centerY);
        double angle2 = Math.atan2(secondX - centerX, secondY - centerY);
        return Math.toDegrees(angle1 - angle2);
    }

	
	/**
	 * Logs with the time since the previous call.
	 */
	void log(String text) {
		log(text, true);
	}


	/**
	 * Returns milliseconds since the previous call and restarts the timer; the first call measures
	 * from itself and gives 0.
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

	
	/**
	 * Falls back to the top layer (last in the list) when none is chosen.
	 */
	private Layer getActiveLayer() {
		if (activeLayer == null && vectorData.size()>0){
			activeLayer = vectorData.get(vectorData.size()-1);
		}
		return activeLayer;
	}

	
	/**
	 * -1 when there is no active layer or it is not in the list.
	 */
	private int getActiveLayerIndex() {
		return vectorData.indexOf(activeLayer);
	}	

	
	private void setActiveLayer(Layer layer) {
		setActiveLayer(vectorData.indexOf(layer));
	}	

	
	/**
	 * An index out of range selects layer 0; switching returns the selection to the old layer
	 * first, since selected strokes belong to the active layer.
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
			fix_drag_selection();
			invalidate();
			activeLayer = vectorData.get(layer);			
			if (display_debug_info >= 5 && vectorData.size()>1) {
				Toast.makeText(context, "Layer selected: "+getActiveLayer().name, Toast.LENGTH_LONG).show();
			}
		}
		// The panel is updated even when the layer did not change.
		if (layersPanel !=null){
			layersPanel.selectLayer( getActiveLayerIndex() );
		}
	}

	
	public void addLayer() {
		addLayer(true, null, -1);
	}

	
	/**
	 * Without a layer a new one named "Layer N" is inserted above the active layer; with a layer
	 * it goes back at index (the undo path). The new layer becomes active.
	 */
	public void addLayer(boolean addAction, Layer layer, int index) {
		if (layer == null){
			layer = new Layer();
			
			// The new layer goes directly above the active one. If the active layer is the top
			// one, or not in the list (-1), it is appended as the new top layer instead.
			int currentIndex = vectorData.indexOf(getActiveLayer());
			// The new layer goes on top when the active one is the top one or is not in the list.
			if (currentIndex < 0 || currentIndex >= vectorData.size()-1) {
				vectorData.add(layer); //add a new top layer
			} else {
				vectorData.add(currentIndex+1, layer); //add a new layer above the current
			}
			
			//name the new layer
			int n = 0, k;
			//scan existing layers for the last number
			for (Layer l : vectorData) {
				// Takes the highest number after "Layer ", e.g. "Layer 1" and "Layer 3" lead to
				// "Layer 4".
				if (l.name.indexOf("Layer ") == 0){
					k = Utils.strToInt(l.name.substring(6));
					if (n < k) {
						n = k;
					}
				}
			}
			
			layer.name = "Layer " + (n + 1);
			
			if(addAction) {
				// The index is taken after insertion, where redo puts it back.
				undoManager.addAction(new UndoAddLayer(layer, vectorData.indexOf(layer)));
			}
		} else {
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

	
	/**
	 * At least one layer always remains.
	 */
	public void deleteLayer(boolean addAction) {
		if (vectorData.size()>1){
			String name = getActiveLayer().name;
			
			if(addAction) {
				undoManager.addAction(new UndoDeleteLayer(vectorData, getActiveLayer()));
			}
			
			// The index is taken before removal so the neighbour moving into its place is selected
			// next.
			int currentIndex = vectorData.indexOf(getActiveLayer());
			vectorData.remove(getActiveLayer());			
			// Deleting the top layer gives an index out of range, which selects layer 0, e.g. with
			// three layers deleting index 2 selects 0.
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

	
	/**
	 * Past the top layer the clamp in setActiveLayer wraps to 0, e.g. index 2 of three gives 3,
	 * then 0.
	 */
	public void selectNextLayer() {
		setActiveLayer(vectorData.indexOf(getActiveLayer())+1);
		if (display_debug_info >= 5 && vectorData.size()>1) {
			Toast.makeText(context, "Layer selected: "+getActiveLayer().name, Toast.LENGTH_LONG).show();
		}		
	}	

	
	/**
	 * Toggles the active layer's visibility and renders again.
	 */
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
		// Indices past the end are ignored.
		if (index >= vectorData.size())
			return;
		
		// Hiding the active layer returns its selection first.
		if(getActiveLayerIndex() == index) {
			fix_drag_selection();
		}
		
		Layer currentlyChangedLayer = vectorData.get(index);
		currentlyChangedLayer.visible = visible;
		
		// Only the undo and redo path updates the panel.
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

	
	/**
	 * Swaps the active layer with the one above or below; a higher index is drawn later, so it is
	 * higher in the stack.
	 */
	private void moveLayer(boolean moveUp) {
		int currentLayerIndex = getActiveLayerIndex();
		
		// Up swaps current and current+1, down swaps current-1 and current; e.g. [A, B, C] with B
		// active moved up gives [A, C, B].
		int above = currentLayerIndex - (moveUp?0:1);
		if(above < 0)
			return;
		if(above + 1 >= vectorData.size())
			return;
		
		// Rotating a two-element sublist by -1 swaps its items in place.
		Collections.rotate(vectorData.subList(above, above + 2), -1);
		// The active layer object stays active; only its index changes.
		undoManager.addAction(new UndoMoveLayers(currentLayerIndex, currentLayerIndex + (moveUp?1:-1)));
		
		if (layersPanel !=null){
			layersPanel.updateList(vectorData);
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


	/**
	 * Moves a layer to a new index and keeps the panel's selection on the active layer.
	 */
	private void moveLayers(boolean addAction, int oldPosition, int newPosition) {
		if(addAction)
			undoManager.addAction(new UndoMoveLayers(oldPosition, newPosition));
		
		int currentLayerIndex = getActiveLayerIndex();
		
		Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", oldPosition, newPosition, currentLayerIndex));
		
		// Removal first, so newPosition refers to the list without the layer.
		Layer temp = vectorData.get(oldPosition);
		vectorData.remove(oldPosition);
		vectorData.add(newPosition, temp);
		
		if(layersPanel != null) {
			layersPanel.updateList(vectorData);
			// The active layer object does not change, but its index shifts; e.g. active at 2,
			// moving 0 to 3 shifts it to 1.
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

	
	/**
	 * zoom_off follows zoom_on only at exactly zoom 1.
	 */
	private void report_zoom_to_parent(float zoom) {
		if (zoomListener != null) {
			zoomListener.zoom_on(zoom);
			if (zoom == 1)
				zoomListener.zoom_off();
		}		
	}

	
	public void setSketchEvents(DrawingBoardListener lis){
		zoomListener = lis;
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

	
	/**
	 * Shows statistics: stroke and segment counts overall and on screen, point bounds in screen
	 * coordinates, layout and layer list.
	 */
	public void showInfo(){
		String text = "";

		RectF screenBounds = getScreenRect();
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
				// Strokes with fewer than two points add nothing to the counts.
				if (v.points.size()>1) {
					StrokePoint first = v.points.get(0);
					x = first.x;
					y = first.y;
					x = absolute_to_screen(x, sl.x, sl.zoom, width);
					y = absolute_to_screen(y, sl.y, sl.zoom, height);
					if (sketchBounds.left > x){sketchBounds.left = x;}
					if (sketchBounds.right < x){sketchBounds.right = x;}
					if (sketchBounds.top > y){sketchBounds.top = y;}
					if (sketchBounds.bottom < y){sketchBounds.bottom = y;}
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
						
						// A segment counts as on screen when it crosses the padded screen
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
				if (seen) strokesScreen++;
			}
		}
		
		// The number in brackets is the size of the eraser's stroke cache.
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


    /**
     * Collects the active layer's strokes with at least one segment crossing the padded screen; a
     * hidden layer gives an empty cache.
     */
    public void EXPERIMENTALbuildStrokesCache()
    {
        strokesCache.clear();

        RectF rectF=getScreenRect();

        final Layer layerActive = getActiveLayer();
        // A hidden active layer leaves the cache empty.
        if(layerActive.visible) {
            for (Stroke stroke : layerActive.strokes) {
                boolean lineIntersects = false;
                if (stroke.points.size() > 1) {
                    StrokePoint lastPoint = stroke.points.get(0);
                    float px = absolute_to_screen(lastPoint.x, sl.x, sl.zoom, width);
                    float py = absolute_to_screen(lastPoint.y, sl.y, sl.zoom, height);

                    for (int i2 = 1; i2 < stroke.points.size(); i2++) {
                        StrokePoint currentPoint = stroke.points.get(i2);
                        float cpx = absolute_to_screen(currentPoint.x, sl.x, sl.zoom, width);
                        float cpy = absolute_to_screen(currentPoint.y, sl.y, sl.zoom, height);

                        if (Utils.segmentCrossesRect(rectF, px, py, cpx, cpy)) {
                            lineIntersects = true;
                            break;
                        }
                        px = cpx;
                        py = cpy;
                    }
                }

                if (lineIntersects) {
                    strokesCache.add(stroke);
                }

            }
        }
    }


    /**
     * Returns the selection first, then removes every stroke whose erase id matches one in
     * strokes; the check is a linear scan per stroke.
     */
    void removeStrokesByID(Layer layer, List<Stroke> strokes)
    {
        setActiveLayer(layer);
        fix_drag_selection();
        int i=0;
        while(i<layer.strokes.size())
        {
            boolean found=false;
            Iterator<Stroke> iterator=strokes.iterator();
            while(iterator.hasNext())
            {
                if(iterator.next().tmpEraseId==layer.strokes.get(i).tmpEraseId)
                {
                    found=true;
                    break;
                }
            }
            // i advances only when nothing was removed, since removal shifts the rest down.
            if(found) layer.strokes.remove(i);
            else i++;
        }
    }


    /**
     * Returns the current selection, then selects copies of the given strokes in rectangle rect
     * (absolute).
     */
    void restoreSelectedStrokes(Layer layer, RectF rect, List<Stroke> strokes)
    {
        setActiveLayer(layer);
        fix_drag_selection();
        // Copies, so the undo record keeps its own strokes.
        VectorData.copyStrokes(strokes, selectedStrokes);
        restoreSelectionRect(rect);
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
        renderScreen();
    }


    /**
     * Sets width and colour of every selected stroke and returns them to the layer.
     */
    void recolorSelection(float strokeWidth, int color)
    {
        for(Stroke stroke:selectedStrokes)
        {
            stroke.w=strokeWidth;
            stroke.c=color;
        }
        fix_drag_selection();
    }


    // removes every stroke carrying the given id; -1 means no id
    static void removeById(List<Stroke> strokes, long id)
    {
        // An id of -1 is never removed.
        if(id!=-1L)
        {
            int i=0;
            while(i<strokes.size())
            {
                Stroke stroke=strokes.get(i);
                if(stroke.tmpEraseId==id)
                {
                    // continue keeps i, because the next stroke has moved into slot i.
                    strokes.remove(stroke);
                    continue;
                }
                i++;
            }
        }
    }


    /**
     * The current selection goes back to its own layer before another layer becomes active.
     */
    void makeSelection(Layer layer, RectF rect, boolean keepOriginal)
    {
        fix_drag_selection();
        setActiveLayer(layer);
        selectionRect=absoluteToScreen(rect);
        selectionRectEmpty=false;
        // keepOriginal is passed as the hard rule flag.
        init_drag_selection(selectionRect, keepOriginal);
        setModeHard(MODE_SELECTION);
    }


    /**
     * Numbers copies of strokes into numbered and lists their erase ids in order.
     */
    void saveSelection(List<Stroke> strokes, List<Stroke> numbered, List<Long> ids)
    {
        VectorData.numerateStrokes(strokes, numbered);
        for(Stroke stroke:numbered)
        {
            ids.add(Long.valueOf(stroke.tmpEraseId));
        }
    }


    /**
     * Selects strokes by erase id from the layer, moving out the first match for each id; ids not
     * found are skipped.
     */
    void restoreSelection(Layer layer, RectF rect, List<Long> ids)
    {
        fix_drag_selection();
        setActiveLayer(layer);
        selectionRect=absoluteToScreen(rect);
        selectionRectEmpty=false;
        selectedStrokes.clear();
        for(Long id:ids)
        {
            for(int i=0;i<layer.strokes.size();i++)
            {
                Stroke stroke=layer.strokes.get(i);
                if(id.longValue()==stroke.tmpEraseId)
                {
                    selectedStrokes.add(stroke);
                    layer.strokes.remove(i);
                    break;
                }
            }
        }
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
    }


    /**
     * Adds the strokes to the selection without taking them from a layer.
     */
    void restoreClearedStrokes(RectF rect, List<Stroke> strokes)
    {
        selectedStrokes.addAll(strokes);
        selectionRect=absoluteToScreen(rect);
        selectionRectEmpty=false;
        saveSelectionBitmap(selectionRect);
        feedbackSelectionButtons();
        setModeHard(MODE_SELECTION);
    }


    /**
     * Drops the selected strokes instead of returning them, and clears the selection.
     */
    void clearSelection2()
    {
        selectedStrokes.clear();
        fix_drag_selection();
    }


    /**
     * Scales back by swapping the rectangles, so the after-rectangle maps onto the
     * before-rectangle.
     */
    void undoTransform(RectF rectBefore, RectF rectAfter)
    {
        transformSelectedStrokes(getTransformMatrix(true, absoluteToScreen(rectAfter), absoluteToScreen(rectBefore)));
        selectionRect.set(absoluteToScreen(rectBefore));
        saveSelectionBitmap(selectionRect);
        renderScreen();
    }


    /**
     * Repeats the scale from from to to; the selection becomes the normalised rectangle.
     */
    void redoTransform(RectF from, RectF selection, RectF to)
    {
        transformSelectedStrokes(getTransformMatrix(true, absoluteToScreen(from), absoluteToScreen(to)));
        selectionRect.set(absoluteToScreen(selection));
        saveSelectionBitmap(selectionRect);
        renderScreen();
    }


    /**
     * The angles are passed swapped, so it rotates by angleFrom - angleTo: called with the
     * original start and current angles it undoes, with them exchanged it redoes.
     */
    void undoRedoRotate(double angleFrom, double angleTo, RectF selection, RectF rotationRect)
    {
        transformSelectedStrokes(getRotationMatrix(true, angleTo, angleFrom, absoluteToScreen(rotationRect)));
        selectionRect=absoluteToScreen(selection);
        saveSelectionBitmap(selectionRect);
        renderScreen();
    }


    /**
     * Hook called during pan and pinch with the preview offset and scale; the default does
     * nothing.
     */
    protected void dynamicRepaintEmbeddedObjects(float tx,float ty,float scale){

    }


    /**
     * Hook called after pan and zoom end or a load; the default does nothing.
     */
    protected void repaintEmbeddedObjects(float tx,float ty,float scale){

    }


    /**
     * Returning true consumes the touch in onTouchEvent; the default consumes nothing.
     */
    protected boolean processDragEmbeddedObject(int action, float x,float y,MotionEvent event) {
        return false;
    }


    /**
     * Default reports no object at the point.
     */
    protected EmbeddedObject isEmbeddedObjectDragged(float x,float y) {
        return null;
    }


    /**
     * Default reports no selected object.
     */
    protected EmbeddedObject getSelectedEmbeddedObject() {
        return null;
    }


    /**
     * Default reports no embedded object on screen.
     */
    protected boolean checkAnyEmbeddedObjectOnScreen(PointF focusPoint) {
        return false;
    }


    /**
     * Called after loading and after a deferred load in onLayout; the default does nothing.
     */
    public void loadStep2() {

    }


    public void set_pen_friendly(boolean enabled) {

    }


    private void storeImage(Bitmap bitmap) {

    }


    /**
     * Returns 0.
     */
    private double calcualte_mean_distance() {
        return 0.0;
    }

    /**
     * Toggles stroke width and pressure labels in the RENDER_PATH3 renderer.
     */
    public void DEBUGswitchDrawDynamicInfo()
    {
        showDynamicDebugInfo=!showDynamicDebugInfo;
        Toast.makeText(getContext(),"Dynamic debug info ["+(showDynamicDebugInfo?"displayed":"off")+"]",Toast.LENGTH_LONG).show();
        invalidate();
    }


    /**
     * Puts the strokes kept before simplification into the clipboard with their absolute bounds as
     * clipboard rectangle.
     */
    public void DEBUGcopyLastUnsimplifiedStrokes()
    {
        if(debugLastUnsimplifiedStrokes.size()>0)
        {
            Utils.clipboardStrokes.clear();
            Utils.clipboardStrokes.addAll(debugLastUnsimplifiedStrokes);

            RectF bounds=new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for(Stroke stroke:Utils.clipboardStrokes){
                stroke.getRect( bounds);
            }
            // Bounds start inverted so the first getRect sets them.
            Utils.clipboardSelectionRect=bounds;

            if(pasteCallback!=null) pasteCallback.positive();

            Toast.makeText(context, "Unsimplified strokes are copied to the clipboard",Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Fills the view with random looping strokes: rows 3 * subs apart, each stroke circling while
     * drifting right with a random colour and pressure.
     */
    public void TESTdrawRandomSketch()
    {
        Random random=new Random();
        // Sixteen cells across the view width.
        float subs=width/16f;

        for(float y=0;y<height;y+=subs*3){
            for(float x=0;x<width;x+= subs)
            {
                float inc=random.nextFloat()*0.4f+0.3f;
                // e lies between 5 and 8 and l between 0 and 1, so with steps of 0.1 each stroke
                // gets about 40 to 80 points.
                float e=random.nextFloat()*3+5;
                float l=random.nextFloat();
                int color=Color.argb(255,random.nextInt(256), random.nextInt(256),random.nextInt(256));
                setPen(color,lastPen.requestedWidth);
                record_line((float)(x+subs*Math.cos(l*5)),(float)(y+subs*Math.sin(l*5)),inc,0,false);
                while(l<e)
                {
                    l+=0.1f;
                    x+=subs*0.1f*(1.2f*random.nextFloat()+0.4f);
                    record_line((float)(x+subs*Math.cos(l*5)),(float)(y+subs*Math.sin(l*5)),inc,2,false);
                }
                record_line((float)(x+subs*Math.cos(l*5)),(float)(y+subs*Math.sin(l*5)),inc,1,false);
            }
        }

        invalidate();
    }



    /**
     * Printing needs API level 19; older systems do nothing.
     */
    public void doPrint() {
        if(Build.VERSION.SDK_INT>=19)
        {
            PrintManager printManager=(PrintManager)context.getSystemService(Context.PRINT_SERVICE);

            // The job name is "VD_" plus the drawing's file name.
            String jobName="VD_"+new File(drawingName).getName();

            printManager.print(jobName,new MyPrintDocumentAdapter(context),null);

        }
    }


    /**
     * One-page print adapter: onLayout creates the document for the requested attributes and
     * onWrite renders the current view into it and writes it.
     */
    private class MyPrintDocumentAdapter extends PrintDocumentAdapter{
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
            // Page 0 is the only page, matching the page count of 1 from onLayout.
            PdfDocument.Page page = pdfDocument.startPage(0);

            if(cancel.isCanceled()){
                // respond to the cancellation request
                callback.onWriteCancelled();
                pdfDocument.close();
                pdfDocument = null;
                return;
            }

            Canvas canvas = page.getCanvas();
            Rect rectPage = page.getInfo().getContentRect();
            Rect src = new Rect(0,0,width,height);
            // Uses the same screen mapping as the view: offset plus half the view size, at the
            // current zoom, scaled from the view rectangle to the page content area.
            RenderUtils.renderSinglePath3Print(
                    canvas,
                    rectPage,
                    src,
                    vectorData,
                    sl.x+width/2.0f,height/2.0f+sl.y,
                    sl.zoom);

            pdfDocument.finishPage(page);

            try {
                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // The document is closed and dropped whether writing succeeded or not.
                pdfDocument.close();
                pdfDocument = null;
            }

            callback.onWriteFinished(pages);
        }

        private final Context context;
        private PrintedPdfDocument pdfDocument;

        public MyPrintDocumentAdapter(Context context) {
            this.context = context;
        }

        /**
         * Creates the document for the new attributes and reports a single-page document.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

            // Create a new PdfDocument with the requested page attributes
            pdfDocument = new PrintedPdfDocument(context, newAttributes);

            // Respond to cancellation request
            if (cancellationSignal.isCanceled() ) {
                callback.onLayoutCancelled();
                return;
            }

            String jobName="VD_"+new File(drawingName).getName();
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(1)
                            .build();

            // Content layout reflow is complete
            callback.onLayoutFinished(info, true);

        }


    }


    /**
     * Arrow keys pan by 25 dp and "=" and "-" zoom by 1.2; with offsets unchanged, zoom keys pivot
     * about the screen position of the absolute origin.
     */
    private void initKeymapping()
    {
        keyMapping=new KeyMapping();
        // E.g. 50 px on a density-2 screen.
        final float moveVal=25.0f*density_scale;

        keyMapping.addKey(ACTION_MC_UP, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.y-=moveVal;
            renderScreen();
        }});
        keyMapping.addKey(ACTION_MC_DOWN, "", KeyEvent.KEYCODE_DPAD_DOWN, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.y+=moveVal;
            renderScreen();
        }});
        keyMapping.addKey(ACTION_MC_LEFT, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.x-=moveVal;
            renderScreen();
        }});
        keyMapping.addKey(ACTION_MC_RIGHT, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.x+=moveVal;
            renderScreen();
        }});
        keyMapping.addKey(ACTION_MC_ZOOM_IN, "", KeyEvent.KEYCODE_EQUALS, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            // Zoom keys apply no limits, unlike pinch and animated zoom.
            sl.zoom*=1.20f;
            report_zoom_to_parent(sl.zoom);
            renderScreen();
        }});
        keyMapping.addKey(ACTION_MC_ZOOM_OUT, "", KeyEvent.KEYCODE_MINUS, 0, new KeyMapping.KeyAction(){@Override
        public void action() {
            sl.zoom/=1.20f;
            report_zoom_to_parent(sl.zoom);
            renderScreen();
        }});
    }


    /**
     * True when a mapped key was handled.
     */
    public boolean processKeymapping(KeyEvent event)
    {
        return keyMapping.processKeymapping(event);
    }


    /**
     * Worked case: value 10, offset 100, zoom 2 and size 1000 give 20 + 100 + 500 = 620.
     */
    protected static float absolute_to_screen(float value, float offset, float zoom, float size)
    {
        return zoom*value+offset+size/2.0f;
    }


    /**
     * Inverse of absolute_to_screen, e.g. (620 - 100 - 500) / 2 = 10; zoom 0 would divide by zero.
     */
    protected static float screen_to_absolute(float value, float offset, float zoom, float size)
    {
        return (value-offset-size/2.0f)/zoom;
    }


    /**
     * Returns the offset that puts absolute value offset at screen position value at this zoom:
     * zoom * offset + result + size/2 equals value.
     */
    protected static float adjust_bm(float value, float offset, float zoom, float size)
    {
        return value-offset*zoom-size/2.0f;
    }


    /**
     * Converts each edge separately, so orientation is kept.
     */
    private RectF screenToAbsolute(RectF rectF)
    {
        RectF rectF2=new RectF();
        rectF2.left=screen_to_absolute(rectF.left, sl.x, sl.zoom, width);
        rectF2.right=screen_to_absolute(rectF.right, sl.x, sl.zoom, width);
        rectF2.top=screen_to_absolute(rectF.top, sl.y, sl.zoom, height);
        rectF2.bottom=screen_to_absolute(rectF.bottom, sl.y, sl.zoom, height);
        return rectF2;
    }


    private RectF absoluteToScreen(RectF rectF)
    {
        RectF rectF2=new RectF();
        rectF2.left=absolute_to_screen(rectF.left, sl.x, sl.zoom, width);
        rectF2.right=absolute_to_screen(rectF.right, sl.x, sl.zoom, width);
        rectF2.top=absolute_to_screen(rectF.top, sl.y, sl.zoom, height);
        rectF2.bottom=absolute_to_screen(rectF.bottom, sl.y, sl.zoom, height);
        return rectF2;
    }



    /**
     * Sends the selection, or the clipboard when nothing is selected, to an activity in another
     * installed package as serialised strokes.
     */
    public void sendSelectedStrokes(String pkg,String cls)
    {
        if(!Utils.isPackageInstalled(pkg,context))
        {
            Toast.makeText(context,"package "+pkg+" is not installed",Toast.LENGTH_LONG).show();
            return;
        }

        // The selection wins over the clipboard.
        List<Stroke> strokes1=(this.selectedStrokes.size()>0?this.selectedStrokes:Utils.clipboardStrokes);

        if(strokes1.size()==0)
        {
            Toast.makeText(context,"no strokes to send",Toast.LENGTH_LONG).show();
            return;
        }



        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(pkg);
        // The class name is the package with cls appended, e.g. package "a.b" with ".Main" gives
        // "a.b.Main".
        intent.setClassName(pkg,pkg+cls);

        // Strokes travel as the bytes from Stroke.writeStrokes.
        intent.putExtra("Strokes", Stroke.writeStrokes(strokes1));
        intent.setType("application/vectordrawingsketch-stream");

        // NO_HISTORY keeps the receiving activity off the back stack once it is left.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

        ((Activity) context).startActivity(intent);
    }


    /**
     * Accepts strokes sent by sendSelectedStrokes: they go into the clipboard with their absolute
     * bounds and paste is enabled; errors become a toast.
     */
    public void processIntent(Intent intent)
    {
        String action=intent.getAction();

        String type=intent.getType();
        try {
            // Only ACTION_SEND with this custom type is handled; other intents are ignored.
            if(Intent.ACTION_SEND.equals(action) && type.equals("application/vectordrawingsketch-stream"))
            {
                if(intent.hasExtra("Strokes"))
                {
                    String msg="";
                    List<Stroke> strokes=Stroke.readStrokes(intent.getByteArrayExtra("Strokes"));

                    if(strokes.size()>0)
                    {
                        // Bounds start inverted so the first stroke sets them.
                        RectF bounds=new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                        for(Stroke stroke:strokes){
                            RectF rectF=stroke.getRect(null);
                            if(bounds.left>rectF.left)bounds.left=rectF.left;
                            if(bounds.right<rectF.right)bounds.right=rectF.right;
                            if(bounds.top>rectF.top)bounds.top=rectF.top;
                            if(bounds.bottom<rectF.bottom)bounds.bottom=rectF.bottom;
                        }

                        Utils.clipboardSelectionRect=bounds;
                        Utils.clipboardStrokes.clear();
                        VectorData.copyStrokes(strokes,Utils.clipboardStrokes);
                        // Received strokes get ids after the current ones, ready for paste.
                        lastCounter=VectorData.numerateStrokesContinue(Utils.clipboardStrokes,lastCounter);

                        if(pasteCallback!=null) pasteCallback.positive();

                        msg=strokes.size()+" strokes copied to the clipboard";
                    }
                    else
                    {
                        msg="No strokes received";
                    }
                    Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show();
        }
    }
}
