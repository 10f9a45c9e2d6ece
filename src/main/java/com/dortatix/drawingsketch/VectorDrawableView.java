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

public class VectorDrawableView extends View {
    float last2_draw_p;
    float last2_draw_x1;
    float last2_draw_y1;
    private long last_draw_t;
    PointF lastDragSelection;
    PointF startDragSelection;
    /**
     * Listener notified when zoom is turned on, with the ratio, and when it is turned off.
     */
    public interface DrawingBoardListener {
        void zoom_on(float draw_map_ratio2);

        void zoom_off();
    }
    public interface ButtonBackclickListener {
        void select();
    }

    public static final int ACTION_MC_UP = 1;
    public static final int ACTION_MC_DOWN = 2;
    public static final int ACTION_MC_LEFT = 3;
    public static final int ACTION_MC_RIGHT = 4;
    public static final int ACTION_MC_ZOOM_IN = 5;
    public static final int ACTION_MC_ZOOM_OUT = 6;

    /**
     * Result codes that describe how a segment relates to an area.
     */
    public static final int CROSS_NO_INTERSECTION = 1;
    public static final int CROSS_BOTH_INSIDE = 2;
    public static final int CROSS_FIRST_INSIDE = 3;
    public static final int CROSS_SECOND_INSIDE = 4;
    public static final int CROSS_BOTH_OUTSIDE = 5;

    /**
     * Interaction modes. cur_mode starts at MODE_DRAWING.
     */
    public static final int MODE_NOTHING = 0;
    public static final int MODE_DRAWING = 1;
    public static final int MODE_DRAG_CANVAS = 2;
    public static final int MODE_SELECTION = 3;
    public static final int MODE_DRAG_SELECTION = 4;
    public static final int MODE_DRAG_OBJECT = 5;
    public static final int MODE_TRANSFORM_SELECTION = 6;
    public static final int MODE_ROTATE_SELECTION = 7;

    public static final int PEN_BUTTON_ACTION_LAST_ERASER = 1;
    public static final int PEN_BUTTON_ACTION_SELECTION = 2;
    public static final int PEN_BUTTON_ACTION_UNDO = 3;

    /**
     * Which pen control is pressed. NOTHING means none.
     */
    public static final int PEN_BUTTON_PRESSED_NOTHING = 0;
    public static final int PEN_BUTTON_PRESSED_FIRST = 1;
    public static final int PEN_BUTTON_PRESSED_SECOND = 2;
    public static final int PEN_BUTTON_PRESSED_TIP = 3;

    long start_time = 0;

    Bitmap selection_bm = null;
    private boolean lockCanvas;

    protected ScreenLayout sl;

    protected float density_scale;

    private Paint paint_text;
    private Paint paint_debug_text;
    private Paint paint_debug_line;

    private Paint paint_sel_path;
    private Paint paint_sel_path2;
    private Paint paint_eraser_outline;
    private Paint paint_debug_line2;
    private Paint paint_debug_line3;
    private Paint paint_debug_line4;
    private Paint paint_debug_fill;
    private Paint paint_background;
    private Paint paint_debug_desaturate;
    private Paint paint_grid_line;
    private Paint paint_outside_line;
    private Paint paintEraser;
    private Paint paint_debug;
    private Paint paint_path;
    private Paint paint_path_record;
    private Paint paintDragRect;

    private int color_eraser_outline;
    private int color_foreground;
    private int color_debug;
    private int gridLineColor;
    float selection_path_stroke_width;
    private float selManupSize;

    private String debug_text1 = "";
    private Bitmap screen_bm = null;
    private Canvas screen_canvas;
    private boolean eraser_active = false;

    protected int width, height;
    private int debug_text_left = width / 4;


    private int debug_text_bottom = height * 15 / 16;
    private int display_debug_info;
    private boolean showDynamicDebugInfo;
    protected float radius;
    private String debug_text = "";
    protected float draw_map_ratio;
    private float zoom_corr;

    private boolean eraserSoft;

    private int eraser_stroke_width = 4;
    private boolean saveDrawingNameInAnyCase;
    private boolean staticGrid;

    private long debug_update_delay;
    private boolean loadDeferred = false;

    final static int RENDER_DEFAULT = 0;
    final static int RENDER_OUTLINE_PATH = 2;
    final static int RENDER_PATH = 3;
    final static int RENDER_PATH_PLUS = 4;
    final static int RENDER_PATH2 = 5;
    final static int RENDER_PATH2_WITH_DEBUG_LINES = 6;
    final static int RENDER_PATH3 = 7;


    int strokesNumber;
    int linesTotal;
    int linesDrawn;
    boolean threeFingersDown = false;


    int mode_before_drag_canvas;
    Rect dragCanvasRect;
    public boolean autoSelectEnabled;
    private Utils.ButtonCallbackListener cutCallback;
    private Utils.ButtonCallbackListener pasteCallback;
    public Utils.ButtonCallbackListener redoCallback;
    public Utils.ButtonCallbackListener undoCallback;
    private Utils.ButtonCallbackListener selectionClearCallback;
    public boolean debugSaveUnsimplifiedStrokes;
    private Rect screenRect;

    protected Context context;
    protected boolean EXPERIMENT_SVG;
    private boolean sketchChanged;
    private float simplificationTolerance;
    private boolean simplificationDisabled;
    protected float last_x1;
    protected float last_y1;
    private float last_x2;
    private float last_y2;
    ButtonBackclickListener selectionSwitchListener;
    private int penButtonFunction2;
    private int penButtonFunction1;
    private int lastCounter;
    private double lastVelocity;
    private float requestedPenWidth;
    private float pen_width;
    private boolean pen_friendly;
    float pen_x;
    float pen_y;
    private PenState lastEraser;
    private PenState lastPen;
    private int debugRenderer;
    private boolean fillBackground;
    private boolean invertedColors;
    private boolean vary_pen_size_finger;
    private RectF dirtyRect;
    private RectF dirtyRect2;
    private Stroke curStroke;
    private LayersLayout layersPanel;
    private Bitmap ic_scale, ic_rotate;

    private int editPanelID;
    private int layersPanelID;
    private int zoomDialID;
    private int toolbarID;
    private int selectionToolbarHolderID;
    private View editPanel1;
    private View selectionPanel;
    private View selectionPanel2;

    protected UndoManager undoManager;
    private UndoManager.UndoErase undoEraser;
    private UndoManager.UndoMoveSelection undoMoveSelection;
    private KeyMapping keyMapping;

    private List<Layer> vectorData;
    private Layer activeLayer;
    private List<Stroke> strokesCache;
    /**
     * 1 equals MODE_DRAWING.
     */
    private int cur_mode = 1;
    /**
     * This name is also what file_exists looks up on disk.
     */
    private String drawingName = "points";

    float start_x1;
    float start_y1;
    private PointF selectionStartPoint;
    private int modeTemporaryChanged;
    private int modeBeforeTempEraser;

    private List<Stroke> selectedStrokes;
    private RectF selectionRect;
    private RectF selectionTransformedRect;
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;
    private PointF selectionEndPoint;
    private boolean selectionRectEmpty;
    private boolean selectionHardMode;
    private int buttonPressedOnHover;
    private boolean lastSelectionAutomatic;
    private boolean snapSelectionToGrid;
    private boolean extendedButtonsOnSelectionToolbar;
    List<Stroke> debugLastUnsimplifiedStrokes;
    List<Stroke> debugLastUnsimplifiedStrokes2;
    private ToolbarLayout toolbar2;


    ChangeBackgroundColorCallback changeBackgroundColorCallback;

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

    protected void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Created before read_settings runs, which calls setLimit on it.
        undoManager = new UndoManager(this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableView);
        // One styleable attribute sets both staticGrid and saveDrawingNameInAnyCase, so the two
        // flags always start equal.
        staticGrid = saveDrawingNameInAnyCase = a.getBoolean(R.styleable.VectorDrawableView_single_mindmap_topic, false);
        fillBackground = a.getBoolean(R.styleable.VectorDrawableView_fill_background, false);

        editPanelID = a.getResourceId(R.styleable.VectorDrawableView_editPanel, -1);
        layersPanelID = a.getResourceId(R.styleable.VectorDrawableView_layerPanel, -1);
        zoomDialID = a.getResourceId(R.styleable.VectorDrawableView_zoomDial, -1);
        toolbarID = a.getResourceId(R.styleable.VectorDrawableView_toolbarPanel, -1);
        selectionToolbarHolderID = a.getResourceId(R.styleable.VectorDrawableView_selectionToolbarHolder, -1);
        lockCanvas = a.getBoolean(R.styleable.VectorDrawableView_lockCanvas, false);
        // The TypedArray must be recycled only after every attribute above has been read from it.
        a.recycle();


        // read_settings must run after undoManager is created, because it sets the undo limit. It
        // must also run before the paints below, which copy color_foreground, color_debug and
        // gridLineColor as they stand at this point. It also assigns prefs, which
        // initBackgroundColor and PenState.load use further down.
        read_settings();
        sl = new ScreenLayout();
        sl.x = 0;
        sl.y = 0;

        vectorData = new ArrayList<Layer>();
        selectedStrokes = new ArrayList<Stroke>();

        density_scale = getResources().getDisplayMetrics().density;

        Utils.density = getResources().getDisplayMetrics().density;
        float text_size = Utils.convertPtToPixel(getContext(), 6);

        // Each anonymous Paint copies its color and size when it is built. Changing the fields
        // afterwards does not update the paint.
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
        int color_eraser_outline = Color.HSVToColor(new float[]{33, 0.91f, 0.96f});

        paint_eraser_outline = new Paint() {
            {
                setColor(color_eraser_outline);
                setStyle(Style.STROKE);
                setStrokeWidth((float) Utils.convertMmToPixel(context, 0.2));
            }
        };

        paintEraser = new Paint();
        // CLEAR mode sets the covered destination pixels to transparent, whatever color this paint
        // holds.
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
                // sl must already exist here, since this reads its backgroundColor.
                setColor(sl.backgroundColor);
                setStyle(Style.FILL);
                setStrokeWidth(0);
            }
        };

        // In the layout editor preview, preferences are skipped and the background is not set.
        if (!isInEditMode()) {
            initBackgroundColor();
        }

        paint_debug_desaturate = new Paint() {
            {
                ColorMatrix colorMatrix = new ColorMatrix();
                // Saturation 0 makes anything drawn with this paint grayscale.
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

        // This copies paint_path's settings once. Later changes to either paint do not reach the
        // other.
        paint_path_record = new Paint(paint_path);

        paint_debug = new Paint() {
            {
                setColor(color_debug);
                setStyle(Style.STROKE);
                setStrokeWidth(0);
                setAntiAlias(false);
                // The debug text size follows screen density, for example 10 × 2.0 = 20 px at
                // density 2.0.
                setTextSize(density_scale * 10);
            }
        };


        Utils.dpi = getResources().getDisplayMetrics().densityDpi;

        deviceDpi = getResources().getDisplayMetrics().densityDpi;
        // Until it is set otherwise, the drawing DPI equals the device DPI.
        sl.drawingDpi = deviceDpi;

        selectionRect=new RectF();
        selectionTransformedRect=new RectF();
        selectionStartPoint=new PointF();
        selectionEndPoint=new PointF();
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
                // The selection outline is dashed, 1 mm drawn and 2 mm gap, converted to pixels.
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
        // The handle size is twice 1 mm, in pixels.
        selManupSize = (float) Utils.convertMmToPixel(context, 1) * 2;

        pen_x = -1;
        loadDeferred = false;

        initKeymapping();

        layersPanel = null;
        ic_scale = Utils.Drawable2Bitmap(R.drawable.ic_scale, context);
        ic_rotate = Utils.Drawable2Bitmap(R.drawable.ic_rotate, context);

        eraserSoft = true;
        selectionHardMode = true;
        // With nothing stored, the default "" makes Gson return null, which the fallbacks below
        // handle.
        lastEraser = PenState.load(prefs);
        dirtyRect = new RectF();
        dirtyRect2 = new RectF();

        // This overrides the BLACK set in read_settings, so the fallback lastPen below is red.
        color_foreground = Color.RED;
        pen_width = 10;
        requestedPenWidth = pen_width;
        // The fallback eraser uses the background color and pen_width 10.
        if (lastEraser == null)
            lastEraser = new PenState(sl.backgroundColor, this.pen_width, true, false);
        // The fallback pen is four times as wide, 10 × 4 = 40.
        if (lastPen == null)
            lastPen = new PenState(color_foreground, this.pen_width * 4, false, false);
        // setEraser runs before setPen, so the pen settings are applied last. Both are skipped in
        // the layout preview.
        if (!isInEditMode()) {
            setEraser(pen_width * 4, false);
            setPen(Color.BLACK, 10);
        }

        autoSelectEnabled = false;
        lastSelectionAutomatic = false;
        debugLastUnsimplifiedStrokes = new ArrayList<Stroke>();
        debugLastUnsimplifiedStrokes2 = new ArrayList<Stroke>();
        debugSaveUnsimplifiedStrokes = false;
        strokesCache = new ArrayList<Stroke>();
        startDragSelection = new PointF();
        lastDragSelection = new PointF();
    }

    private void initBackgroundColor() {
        // Without fill_background the view stays transparent and the preference is ignored.
        if (!fillBackground)
            setBackgroundColor2(Color.TRANSPARENT);
        else {
            String configDefaultBackgroundColor = prefs.getString("DefaultBackgroundColor", "0");
            final int backgroundColor;
            // Only the stored value "0" gives white. Any other value gives black.
            if (configDefaultBackgroundColor.equals("0"))
                backgroundColor = Color.WHITE;
            else
                backgroundColor = Color.BLACK;
            setBackgroundColor2(backgroundColor);
        }
    }


    public void read_settings() {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        color_foreground = Color.BLACK;

        // Colors are inverted only when the setting asks for it and the theme is dark.
        invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);

        color_debug = Color.MAGENTA;
        draw_map_ratio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2);
        // The radius is the CircleRadius preference in mm divided by the ratio. With the defaults,
        // 20 / 2 = 10 mm, converted to pixels.
        radius = (float) Utils.convertMmToPixel(context, Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20) / draw_map_ratio);

        display_debug_info = Utils.readDebugInfoLevel(prefs);
        readRenderer();
        // The limit is parsed as a float and then truncated, so "100.7" gives 100.
        int limit= (int) Utils.StrToFloat(prefs.getString("UndoManagerVectorSketchLimit","100"),100);
        undoManager.setLimit(limit);

        pen_friendly = prefs
                .getBoolean("PenFriendly",
                        false);
        vary_pen_size_finger = prefs.getBoolean("VaryPenSizeFinger", true);
        EXPERIMENT_SVG = prefs.getBoolean("ExperimentalSVG", false);
        // Default 1 equals PEN_BUTTON_ACTION_LAST_ERASER. The second button's default 0 matches
        // none of the PEN_BUTTON_ACTION constants.
        penButtonFunction1 = Utils.strToInt(prefs.getString("PenButtonFunction1", "1"), 1);
        penButtonFunction2 = Utils.strToInt(prefs.getString("PenButtonFunction2", "0"), 0);
        simplificationDisabled = prefs.getBoolean("SimplificationDisabled", false);
        simplificationTolerance = Utils.StrToFloat(prefs.getString("SimplificationTolerance", "1"), 1);
        gridLineColor = prefs.getInt("DefaultColor", Color.LTGRAY);
        sketchChanged = false;
        snapSelectionToGrid = prefs.getBoolean("SnapSelectionToGrid", false);
        extendedButtonsOnSelectionToolbar = prefs.getBoolean("ExtendedButtonsOnSelectionToolbar", false);

    }

    public int getBackgroundPattern() {
        return sl.grid2;
    }

    public void setBackgroundPattern(int backgroundPattern) {
        sl.grid2 = backgroundPattern;
    }

    public void readRenderer() {
        debugRenderer = Utils.IntToStr(prefs.getString("DebugRender", "7"));
        // readRenderer is first called from read_settings, before init creates vectorData, so the
        // list can still be null here.
        if (vectorData != null) {
            for (Layer L : vectorData) {
                for (Stroke stroke : L.strokes) {
                    // After a renderer change, every stroke in every layer is marked for
                    // recalculation.
                    stroke.tmpCalculate = false;
                }
            }
        }
    }

    public boolean file_exists() {
        String filename = VectorData.getFilenameWithSuffix(drawingName, 2);
        return new File(filename).exists();
    }

    protected SharedPreferences prefs;
    private int deviceDpi;
    private DrawingBoardListener network_listener;
    /**
     * Gson stores this state as JSON, keyed by field name. Renaming a field drops its value from
     * data saved earlier.
     */
    static class PenState{
        /**
         * load and save both use this one key, whatever pen the state describes.
         */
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
         * Returns null when nothing is stored under LAST_ERASER.
         */
        public static  PenState load(SharedPreferences prefs) {
            String json = prefs.getString(LAST_ERASER, "");
            return Utils.gson.fromJson(json, PenState.class);
        }

        public  void save(SharedPreferences prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            String json = Utils.gson.toJson(this);
            editor.putString(LAST_ERASER,  json);
            // apply writes the value to memory at once and to disk in the background.
            editor.apply();
        }
    }


    /**
     * Receives the new color when the background color changes.
     */
    public interface ChangeBackgroundColorCallback {
        public void onChange(int color);
    }

}
