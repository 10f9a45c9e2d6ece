/*
 * Builds and runs a drawing toolbar of pen, eraser and selection tools inside one of two host
 * containers, and stores its state in the default SharedPreferences. The constructors read XML
 * attributes, then call inflateToolbar and initToolbar. initToolbar reloads preferences, creates
 * one ToolButton2 per pen in a GridLayout and links the layout's eraser and selection views. Every
 * tool tap goes through toolSelected and toolSingleClick, which record the active position in
 * toolButtons2, pass the tool to the registered ClickButtonsListener and keep one checkable view
 * checked across the separate groups. Long taps open dialogs that change a pen's color or width,
 * add or remove pens, or toggle soft eraser and selection modes, and each change is written back
 * to preferences.
 */
package com.dortatix.pentoolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ToolbarLayout extends LinearLayout {

    interface OSDPenSize{
        void hideOSD();
        void showData(String title);
    }
    OSDPenSize mOSDPenSize = null;

    /**
     * Creates the tool for one slot: TOOL_PEN builds a pen from its stored color and width,
     * TOOL_NEW_PEN adds the button that opens the add-pen dialog, and other types do nothing here.
     */
    private void addTool(final ViewGroup group, int type, final int index) {
        switch (type) {
            case ToolButton2.TOOL_PEN:
                int[] defaultColors = getResources().getIntArray(defaultPenColors);
                // The color comes from "PenColor"+index and defaults to the resource array entry
                // for that index, or to black past the array's end, e.g. pen 8 with a six-entry
                // array.
                final int penColor = index < defaultColors.length ? prefs.getInt("PenColor" + index, defaultColors[index]) : prefs.getInt("PenColor" + index, Color.BLACK);
                // With shared widths every pen starts at the "PenSize" preference that reloadPrefs
                // loaded.
                float penWidth = defaultPenSizeMm;
                if (individualPenWidths) {
                    float defaultWidth;
                    // The width array attribute defaults to id -1, so an unset or too short array
                    // makes the lookup throw, and the shared default size is used instead.
                    try {
                        defaultWidth = getResources().getIntArray(defaultPenWidths)[index];
                    } catch (Exception e) {
                        defaultWidth = defaultPenSizeMm;
                    }
                    penWidth = getCurPenSize("PenSize", index, defaultWidth);
                }
                addAPen(group, type, index, penColor, penWidth);
                break;
            case ToolButton2.TOOL_NEW_PEN:
                newPenButton = new ImageButton(getContext());
                newPenButton.setPadding(0, 0, 0, 0);
                newPenButton.setImageResource(R.drawable.ic_newpen);
                newPenButton.setBackground(null);
                // The dialog is seeded from the pen placed last in toolButtons2, so a new pen
                // starts with that pen's color and width.
                newPenButton.setOnClickListener(v -> {
                    int refPen = -1;
                    for (int i = toolButtons2.size() - 1; i >= 0; i--) {
                        if (toolButtons2.get(i).type == ToolbarLayout.ToolButton2.TOOL_PEN) {
                            refPen = i;
                            break;
                        }
                    }

                    int initColor, initIndex;
                    float initWidth;
                    if (refPen >= 0) {
                        initColor = toolButtons2.get(refPen).penColor;
                        initWidth = toolButtons2.get(refPen).penWidth;
                        initIndex = toolButtons2.get(refPen).index;
                    } else {
                        initIndex = 0;
                        // index is 0 for the new-pen slot as initToolbar adds it, so with no pens
                        // the first default color is used.
                        initColor = getResources().getIntArray(defaultPenColors)[index];
                        initWidth = defaultPenSizeMm;
                    }

                    ColorPickerDialog dialog =
                            new ColorPickerDialog(getContext())
                                    .setTitle("Add a new pen")
                                    .setInitialParameters(initColor, initWidth, transparentColorsAvailable)
                                    .addButton(R.drawable.ic_color_hide_dialog, "Cancel");
                    // In preview mode the dialog returns only a color and the new pen keeps the
                    // reference width; otherwise it returns a width as well.
                    if (displayPenPreview) {
                        dialog.addButton(R.drawable.ic_color_add, "Add", newColor -> {
                            // addAPen inserts after the last pen, and the index given here is
                            // replaced when reindexPens renumbers all pens in list order.
                            ToolButton2 newButton = addAPen(group, ToolButton2.TOOL_PEN, initIndex + 1, newColor, initWidth);
                            reindexPens();
                            // Selecting the new pen sends it to the listener and checks it; the
                            // visibility update hides the add button once NUM_PENS_MAX pens exist.
                            toolSelected(newButton.toolView);
                            changeNewPenVisibility();
                        });
                    } else {
                        dialog.addButton(R.drawable.ic_color_add, "Add", (newColor, newWidth) -> {
                            ToolButton2 newButton = addAPen(group, ToolButton2.TOOL_PEN, initIndex + 1, newColor, newWidth);
                            reindexPens();
                            toolSelected(newButton.toolView);
                            changeNewPenVisibility();
                        });
                    }
                    dialog.show();
                });
                // Added after the pens; addAPen inserts new pens after the last pen view, so this
                // button stays at the end of the grid.
                group.addView(newPenButton);
                changeNewPenVisibility();
                break;
        }
    }

    private void changeNewPenVisibility() {
        // Hidden at 20 pens, which keeps the pen count inside the range that getNumberPens(prefs)
        // clamps to.
        if (newPenButton != null) newPenButton.setVisibility(getNumberPens() >= NUM_PENS_MAX ? GONE : VISIBLE);
    }

    /**
     * Renumbers pens 0..n-1 in list order and rewrites each pen's size and color under its new
     * index, so the preferences match the visible order after an add or a removal. The count is
     * stored as a string, the form getNumberPens(prefs) parses, and then the grid columns are
     * refitted.
     */
    private void reindexPens() {
        int count = 0;
        for (int i = 0; i < toolButtons2.size(); i++) {
            ToolButton2 button = toolButtons2.get(i);
            if (button.type == ToolButton2.TOOL_PEN) {
                button.index = count++;
                button.saveSize();
                button.saveColor();
            }
        }
        prefs.edit().putString("NumberPens", "" + count).apply();
        numberPens = count;
        rewrapGroupPens();
    }

    /**
     * Example: going from 6 to 7 pens moves the grid from 2 to 3 columns; changeColumnCount does
     * nothing when the count is unchanged.
     */
    private void rewrapGroupPens() {
        columnsInToolbar = getColumnsInToolbar(numberPens);
        changeColumnCount(toolsGroupPens, columnsInToolbar);
    }

    /**
     * Pixels per millimetre, set once in init; tool widths are kept in mm and converted by mm2px
     * before they reach the listener.
     */
    private float mm2pixel;

    private float mm2px(float mm) {
        return mm * mm2pixel;
    }

    /**
     * Inserts the view right after the last pen's view in the group, or at child 0 when no pen
     * exists yet, which keeps pens ahead of the new-pen button. Example: six pens at children 0..5
     * put the new view at child 6.
     */
    private ToolButton2 addAPen(ViewGroup group, int type, int index, int penColor, float penWidth) {
        RadioButton newToolView = new RadioButton(getContext());
        int position = -1;
        for (int j = toolButtons2.size() - 1; j >= 0; j--) {
            if (toolButtons2.get(j).type == ToolButton2.TOOL_PEN) {
                position = group.indexOfChild(toolButtons2.get(j).toolView);
                break;
            }
        }
        createIcon(newToolView, penColor, penWidth, getContext(), individualPenWidths);
        group.addView(newToolView, position + 1);
        return addButton(type, index, penColor, penWidth, newToolView);
    }

    /**
     * Wraps an existing layout view as a tool and skips ids that are not found. A selection tool
     * reads its mode from "SelectionHard", which is stored inverted: hard true means softMode
     * false.
     */
    private void linkTool(final int type, @IdRes int resID) {
        View view = findViewById(resID);
        if (view == null) return;

        ToolButton2 button = addButton(type, 0, 0, 0, view);
        if (type == ToolButton2.TOOL_SELECTION) {
            button.softMode = !prefs.getBoolean("SelectionHard", false);
            setSelectionIcon((CompoundButton) view, button.softMode, applyLightIcons);
        }
    }

    /**
     * Wraps an eraser view given its number 0 or 1. Its soft flag comes from "EraserSoft"+index
     * and picks the icon; types other than eraser get width 0.
     */
    private void linkTool(final int type, @IdRes int resID, int index) {
        // As saveSize stores them, erasers read their per-index size only with individual widths;
        // with shared widths they start at the default size.
        float penWidth = type == ToolButton2.TOOL_ERASER ?
                (individualPenWidths ? getCurPenSize("EraserSize", index, defaultEraserSizeMm) : defaultEraserSizeMm) :
                0;

        View view = findViewById(resID);
        ToolButton2 button = addButton(type, index, 0, penWidth, view);
        button.softMode = prefs.getBoolean("EraserSoft" + index, false);
        setEraserIcon((CompoundButton) view, button.softMode, applyLightIcons);
    }

    /**
     * Every tool shares the same tap and long-tap handlers; returning false from the long-tap
     * handler leaves the event unconsumed.
     */
    private ToolButton2 addButton(int type, int index, int penColor, float penWidth, View toolView) {
        toolView.setOnClickListener(v -> toolSelected(v));
        toolView.setOnLongClickListener(view -> {
            toolLongClick(view);
            return false;
        });
        ToolButton2 button = new ToolButton2(toolView, type, penColor, penWidth, index);
        // Pens stay first, as initToolbar lists them, so a saved ActiveTool survives a rebuild.
        toolButtons2.add(type == ToolButton2.TOOL_PEN ? getNumberPens() : toolButtons2.size(), button);
        return button;
    }

    /**
     * Renders a pen's checkable icon from two bitmaps. The unchecked one is the tinted circle with
     * its overlay and an optional width label; the checked one adds the selector on top.
     */
    private static void createIcon(RadioButton button, int colorImage, float penWidth, Context context, boolean showPenWidthOnIcon) {
        // The matrix ignores the source color and fills each RGB channel with a constant taken
        // from the pen color while keeping the drawable's alpha, so the circle keeps its shape and
        // takes the pen's color.
        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        0, 0, 0, 0, (colorImage & 0xFF0000) / 0xFFFF,
                        0, 0, 0, 0, (colorImage & 0xFF00) / 0xFF,
                        0, 0, 0, 0, (colorImage & 0xFF),
                        0, 0, 0, 1, 0});

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

        Drawable d1 = context.getResources().getDrawable(R.drawable.ic_tool_pen_circle);
        d1.setColorFilter(filter);

        Drawable d2 = context.getResources().getDrawable(R.drawable.ic_selector2);

        Drawable d3 = context.getResources().getDrawable(R.drawable.ic_tool_pen_circle2);

        // Sized from the circle's intrinsic size; drawDrawableOnCanvas stretches the other
        // drawables to the same bounds.
        Bitmap bitmap = Bitmap.createBitmap(d1.getIntrinsicWidth(),
                d1.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawDrawableOnCanvas(canvas, d1);
        drawDrawableOnCanvas(canvas, d3);

        if (showPenWidthOnIcon)
            drawTextOnCircle(colorImage, penWidth, bitmap, canvas, context);

        BitmapDrawable nonSelectedD = new BitmapDrawable(context.getResources(), bitmap);

        bitmap = Bitmap.createBitmap(d1.getIntrinsicWidth(),
                d1.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        drawDrawableOnCanvas(canvas, d1);
        drawDrawableOnCanvas(canvas, d3);

        if (showPenWidthOnIcon)
            drawTextOnCircle(colorImage, penWidth, bitmap, canvas, context);

        drawDrawableOnCanvas(canvas, d2);

        BitmapDrawable selectedD = new BitmapDrawable(context.getResources(), bitmap);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so the unchecked entry must
        // come before the empty set, which matches every state and so serves as the checked icon.
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, nonSelectedD);
        stateListDrawable.addState(new int[]{}, selectedD);

        button.setButtonDrawable(stateListDrawable);
    }

    private static void drawDrawableOnCanvas(Canvas canvas, Drawable drawable) {
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
    }

    /**
     * Writes the width label from printFloat2. A translucent grey 5px outline is drawn first and
     * the white fill over it, so the text stays readable on both light and dark pen colors.
     */
    private static void drawTextOnCircle(int colorImage, float penWidth, Bitmap bitmap, Canvas canvas, Context context) {
        float text_size = Utils.convertPtToPixel(context, 4);

        Paint textPaint = new Paint() {{
            setColor(Color.WHITE);
            setStyle(Paint.Style.FILL);
            setStrokeWidth(0);
            setTextSize(text_size);
        }};
        Paint textStroke = new Paint() {{
            setColor(0x88888888);
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(5);
            setTextSize(text_size);
            setAntiAlias(true);
        }};

        final float shift_x_ratio = 0.55f;
        Rect bounds = new Rect();
        String toPrint = Utils.printFloat2(penWidth);
        textPaint.getTextBounds(toPrint, 0, toPrint.length(), bounds);
        float textWidth = textPaint.measureText(toPrint);
        // The text starts at the centre minus 0.55 of its width, e.g. a 100px bitmap and 40px of
        // text start at 50 - 22 = 28px. The baseline sits half the text height below the centre so
        // the digits look vertically centred.
        canvas.drawText(toPrint, bitmap.getWidth() / 2f - (shift_x_ratio) * textWidth, bitmap.getHeight() / 2 + bounds.height() / 2, textStroke);
        canvas.drawText(toPrint, bitmap.getWidth() / 2f - (shift_x_ratio) * textWidth, bitmap.getHeight() / 2 + bounds.height() / 2, textPaint);
    }

    /**
     * Every constructor ends in init, so attributes, preferences and the first toolbar build are
     * all handled during construction.
     */
    public ToolbarLayout(Context context) {
        super(context);
        init(context, null);
    }

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private int std_padding;

    /**
     * Scans an XML parser's attributes by name and returns the matching position, or -1 when the
     * name is absent.
     */
    private int getAttrPosition(XmlPullParser attrs, String attributeName) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals(attributeName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tools in list order: pens first, then erasers, drag and selection as initToolbar links them.
     * activeButton and the ActiveTool preference are positions in this list.
     */
    private List<ToolButton2> toolButtons2;
    /**
     * Checkable views registered from outside; they are checked while the toolbar waits for a pen
     * to recolor the selection.
     */
    private List<CompoundButton> externalButtons;

    //special kind of tool to handle specific behaviour independently
    public class ToolButton2 {
        /**
         * Type codes stored in type. TOOL_NEW_PEN is passed to addTool, which makes no ToolButton2
         * for it.
         */
        public static final int TOOL_PEN = 0;
        public static final int TOOL_ERASER = 1;
        public static final int TOOL_SELECTION = 2;
        public static final int TOOL_DRAG_CANVAS = 3;
        public static final int TOOL_INSERT_SPACE = 4;
        public static final int TOOL_CLEAR_SELECTION = 5;
        public static final int TOOL_UNDO = 6;
        public static final int TOOL_REDO = 7;
        public static final int TOOL_CUT = 8;
        public static final int TOOL_PASTE = 9;
        public static final int TOOL_CHANGE_SELECTION_COLOR = 10;
        public static final int TOOL_NEW_PEN = 11;

        View toolView;
        int type;
        int penColor;
        /**
         * Width in millimetres; it is halved and converted to pixels before it is sent to the
         * listener.
         */
        float penWidth;
        /**
         * Used by erasers and the selection tool; the listener gives it meaning through setEraser
         * and setSelectionHardMode.
         */
        boolean softMode;
        /**
         * Position among pens, renumbered by reindexPens, or eraser number 0 or 1; it is part of
         * the preference keys.
         */
        int index;

        public ToolButton2(View theView, int theType, int theColor, float theWidth, int theIndex) {
            toolView = theView;
            type = theType;
            penColor = theColor;
            penWidth = theWidth;
            index = theIndex;
            softMode = false;
        }

        /**
         * Labels for logging; types not listed, such as undo, give "unknown".
         */
        public String toString() {
            switch (type) {
                case TOOL_CLEAR_SELECTION:
                    return "Clear selection";
                case TOOL_DRAG_CANVAS:
                    return "Drag canves";
                case TOOL_ERASER:
                    return "Eraser " + penWidth + ", " + penColor;
                case TOOL_PEN:
                    return "Pen " + penWidth + ", " + penColor;
                case TOOL_SELECTION:
                    return "Selection";
                case TOOL_CHANGE_SELECTION_COLOR:
                    return "Change pen";
                default:
                    return "unknown";
            }
        }

        /**
         * Only pens and erasers react. With shared widths a pen change updates every pen in
         * memory, and saveSize writes the one shared key.
         */
        public void changeWidth(float newWidth) {
            if (type == TOOL_PEN || type == TOOL_ERASER) {
                penWidth = newWidth;
                if (!individualPenWidths && type == TOOL_PEN) {
                    for (ToolButton2 button : toolButtons2) {
                        if (button.type == TOOL_PEN) button.penWidth = newWidth;
                    }
                }
                // performClick runs the view's click listener, toolSelected, which sends the new
                // width to the listener and to the preview.
                toolView.performClick();
                if (type == TOOL_PEN) {
                    ToolbarLayout.createIcon((RadioButton) toolView, penColor, penWidth, getContext(), individualPenWidths);
                }
                saveSize();
            }
        }

        /**
         * Shared widths are stored as a 6-decimal string under "PenSize" or "EraserSize", the form
         * reloadPrefs parses into the defaults. Individual widths go to a float key with the index
         * appended, which getCurPenSize reads back.
         */
        public void saveSize() {
            String key;
            float value = penWidth;
            key = type == TOOL_PEN ? "PenSize" : "EraserSize";
            if (!individualPenWidths) {
                prefs.edit().putString(key, Utils.printFloat(value, 6)).apply();
            } else {
                prefs.edit().putFloat(key + index, value).apply();
            }
        }

        /**
         * Sends the new color to the listener through toolSingleClick, stores it and redraws the
         * icon with the new tint.
         */
        private void changeColor(int newPenColor) {
            penColor = newPenColor;
            toolSingleClick(this);
            saveColor();
            ToolbarLayout.createIcon((RadioButton) toolView, penColor, penWidth, getContext(), individualPenWidths);
        }

        public void saveColor() {
            // Keyed by index, so reindexPens must run after a pen is removed or inserted to
            // rewrite colors under the new numbering.
            prefs.edit().putInt("PenColor" + index, penColor).apply();
        }
    }

    //----- Callback mechanisim -----
    public interface ClickButtonsListener {
        /**
         * Modes passed to setMode by the selection and drag tools.
         */
        int MODE_SELECTION = 1;
        int MODE_DRAG_CANVAS = 2;

        void clearSelection();

        /**
         * thickness is in pixels and is half the tool width, e.g. a 1 mm pen sends mm2px(0.5).
         */
        void setPen(int color, float thickness);

        void setEraser(float thicness, boolean softeraser);

        void setMode(int mode);

        /**
         * Called when a pen is tapped after the change-selection-color tool, with that pen's color
         * and pixel half-width.
         */
        void changePenOfSelection(int color, float thickness);

        void setSelectionHardMode(boolean hard);
    }

    private ClickButtonsListener clickButtonsListener;

    /**
     * Pen count limits: removal is offered down to 2 pens and the new-pen button hides at 20;
     * getNumberPens(prefs) clamps stored counts to the same range.
     */
    public static final int NUM_PENS_MIN = 2;
    public static final int NUM_PENS_MAX = 20;

    private int columnsInToolbar;
    private boolean penFriendly;
    /**
     * Default SharedPreferences of the context; every preference key in this class lives here.
     */
    SharedPreferences prefs;

    /**
     * Resource ids of integer arrays from XML attributes; defaultPenWidths is -1 when the
     * attribute is unset.
     */
    private int defaultPenWidths;
    private int defaultPenColors;

    private boolean secondEraser;
    private boolean displayPenPreview;
    /**
     * Per-pen widths versus one shared width; set to the opposite of displayPenPreview whenever
     * preferences hold DisplayPenPreview.
     */
    private boolean individualPenWidths;
    private int numberPens;
    /**
     * Millimetre defaults loaded by reloadPrefs; with shared widths they are also the widths in
     * use.
     */
    private float defaultPenSizeMm;
    private float defaultEraserSizeMm;
    private boolean invertedColors;
    private boolean eraser1Mode;
    private boolean eraser2Mode;
    private boolean selectionMode;
    private boolean transparentColorsAvailable;
    /**
     * Ids of the two host containers, looked up from the window's root in onAttachedToWindow; the
     * toolbar moves between them.
     */
    private int sidePositionID;
    private int bottomPositionID;
    private ViewGroup sidePosition;
    private ViewGroup bottomPosition;
    private static final int POSITION_SIDE = 0;
    private static final int POSITION_BOTTOM = 1;
    /**
     * POSITION_BOTTOM selects the horizontal layout in inflateToolbar, and any other value selects
     * the vertical one.
     */
    private int toolbarPosition = POSITION_SIDE;
    private View toolbarView;

    private PenPreviewView toolPenPreview;
    private ViewGroup toolsGroupPens;
    private ImageButton newPenButton;

    private View selector;
    private int iconWidth;
    private int iconHeight;
    private int lastGroup = 0;
    private int indexStartGroup = 0;
    /**
     * Set after the change-selection-color tool is tapped, until a pen tap or
     * triggerChangeColor(false) clears it.
     */
    private boolean changeToolWaitPen;
    /**
     * Pixel half-width and color of the pen chosen during a snapped change; changeToolSnapped
     * counts the pen taps left in that change.
     */
    public float changeToolPenWidth;
    public int changeToolPenColor;
    public int changeToolSnapped;
    private boolean applyLightIcons;

    /**
     * Computes the millimetre units, reads preferences and XML attributes, then builds the panel.
     */
    private void init(Context context, AttributeSet attrs) {
        std_padding = (int) Utils.convertMmToPixel(context, 0.5);
        mm2pixel = (float) Utils.convertMmToPixel(getContext(), 1);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        toolButtons2 = new ArrayList<>();
        externalButtons = new ArrayList<>();
        clickButtonsListener = null;

        // XML attributes give the defaults; a stored ToolbarPosition overrides the position
        // attribute.
        TypedArray attrsList = context.obtainStyledAttributes(attrs, R.styleable.ToolbarLayout);
        if (prefs.contains("ToolbarPosition"))
            toolbarPosition = prefs.getInt("ToolbarPosition", POSITION_BOTTOM);
        else
            toolbarPosition = attrsList.getInteger(R.styleable.ToolbarLayout_toolbarPosition, POSITION_SIDE);
        secondEraser = attrsList.getBoolean(R.styleable.ToolbarLayout_secondEraser, false);
        displayPenPreview = attrsList.getBoolean(R.styleable.ToolbarLayout_displayPenPreview, true);
        individualPenWidths = attrsList.getBoolean(R.styleable.ToolbarLayout_individualPenWidths, false);
        defaultPenColors = attrsList.getResourceId(R.styleable.ToolbarLayout_penColors, R.array.default_pen_colors);
        defaultPenWidths = attrsList.getResourceId(R.styleable.ToolbarLayout_penWidths, -1);

        sidePositionID = attrsList.getResourceId(R.styleable.ToolbarLayout_sidePosition, -1);
        bottomPositionID = attrsList.getResourceId(R.styleable.ToolbarLayout_bottomPosition, -1);

        transparentColorsAvailable = attrsList.getBoolean(R.styleable.ToolbarLayout_transparentColorsAvailable, false);

        attrsList.recycle();

        // Inflation must come before initToolbar, which finds its groups inside the inflated
        // layout.
        inflateToolbar();
        initToolbar();
    }

    private void inflateToolbar() {
        // Removes the previous panel so that a position change does not stack two layouts.
        if (getChildCount() > 0) removeAllViews();
        toolbarView = toolbarPosition != POSITION_BOTTOM ? inflate(getContext(), R.layout.toolspanel_layout, null) : inflate(getContext(), R.layout.toolspanel_layout_hor, null);
        addView(toolbarView);
    }

    private void reloadPrefs() {
        // The toolbar settings tie the width mode to the preview choice, so it comes back with it.
        if (prefs.contains("DisplayPenPreview")) {
            displayPenPreview = prefs.getBoolean("DisplayPenPreview", true);
            individualPenWidths = !displayPenPreview;
        }
        // In the layout editor preferences are not read and fixed defaults are used, such as six
        // pens.
        if (!isInEditMode()) {
            numberPens = getNumberPens(prefs);
            // Both sizes are strings, the form saveSize writes in shared-width mode, with 1 and 4
            // mm given as fallbacks.
            defaultPenSizeMm = Utils.StrToFloat(prefs.getString("PenSize", "1"), 1);
            defaultEraserSizeMm = Utils.StrToFloat(prefs.getString("EraserSize", "4"), 4.0f);
            penFriendly = prefs.getBoolean("PenFriendly", false);
            invertedColors = Utils.colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);
        } else {
            numberPens = 6;
            defaultPenSizeMm = 1;
            defaultEraserSizeMm = 4.0f;
            penFriendly = false;
            invertedColors = false;
        }
    }

    /**
     * Can be rerun: it clears toolButtons2 and the pen grid first, so a rebuild does not duplicate
     * tools.
     */
    public void initToolbar() {
        changeToolWaitPen = false;
        toolButtons2.clear();
        reloadPrefs();

        //------------------------------ pens ------------------------------
        columnsInToolbar = getColumnsInToolbar(numberPens);

        toolsGroupPens = findViewById(R.id.toolsGroupPens);
        // setLayoutColumns also removes every child, which clears old pen views and the new-pen
        // button before they are recreated.
        setLayoutColumns(toolsGroupPens, columnsInToolbar);

        for (int i = 0; i < numberPens; i++) {
            addTool(toolsGroupPens, ToolButton2.TOOL_PEN, i);
        }
        // The new-pen button is added after all pens so it ends the grid.
        addTool(toolsGroupPens, ToolButton2.TOOL_NEW_PEN, 0);

        //-----------------------------reset eraser features-----------------------------------
        ViewGroup eraserGroup = findViewById(R.id.toolsGroupErasers);
        // The eraser and selection grids take the pen grid's column count, so the groups line up.
        changeColumnCount(eraserGroup, columnsInToolbar);
        linkTool(ToolButton2.TOOL_ERASER, R.id.toolEraser1, 0);
        linkTool(ToolButton2.TOOL_ERASER, R.id.toolEraser2, 1);
        // The second eraser is always linked but shown only when the secondEraser attribute is
        // set.
        findViewById(R.id.toolEraser2).setVisibility(secondEraser ? VISIBLE : GONE);

        //-----------------------------Selection features-----------------------------------
        ViewGroup selectionGroup = findViewById(R.id.toolsGroupSelection);
        changeColumnCount(selectionGroup, columnsInToolbar);
        linkTool(ToolButton2.TOOL_DRAG_CANVAS, R.id.toolDragCanvas);
        linkTool(ToolButton2.TOOL_SELECTION, R.id.toolSelection);
        // Pen-friendly mode hides the drag tool.
        findViewById(R.id.toolDragCanvas).setVisibility(penFriendly ? GONE : VISIBLE);

        //------------------------------Pen preview view------------------------------ (button w/ icon)
        toolPenPreview = findViewById(R.id.toolPenPreview);
        toolPenPreview.setVisibility(displayPenPreview ? VISIBLE : GONE);
        // The preview's width control changes the selected tool through changeWidth.
        if (displayPenPreview)
            toolPenPreview.setPenWidthListener(thickness -> getSelectedButton().changeWidth(thickness));
        findViewById(R.id.ivManageToolbar).setOnClickListener(view -> toolbarManageDialog());
        // Tools that depend on a selection start invisible.
        switchSelectionDependableButtons(false);
        // Clicks the tool saved as ActiveTool again, which also informs the listener.
        selectActiveButton(false);

        // Applies the stored theme flag again to the newly linked icons and the new-pen button.
        applyLightIcons(applyLightIcons);
    }

    private void toolbarManageDialog() {
        View manageDialogView = inflate(getContext(), R.layout.toolbarmanage_dialog, null);

        RadioGroup rgTBPosition = manageDialogView.findViewById(R.id.rgTbPos);
        rgTBPosition.check(toolbarPosition == POSITION_BOTTOM ? R.id.rbTbPosBottom : R.id.rbTbPosSide);

        RadioGroup rgPenWidth = manageDialogView.findViewById(R.id.rgPenWidth);
        rgPenWidth.check(displayPenPreview ? R.id.rbPnWdPreview : R.id.rbPnWdCircleSize);

        // Saving the active tool first lets the initToolbar run by Ok restore the same tool.
        saveToolbarState();

        new AlertDialog.Builder(getContext())
                .setTitle("Toolbar settings")
                .setView(manageDialogView)
                .setPositiveButton("Ok", (dialogInterface, i) -> {
                    // The two width modes exclude each other: preview mode means shared widths,
                    // and circle-size mode means per-pen widths shown on the icons.
                    displayPenPreview = rgPenWidth.getCheckedRadioButtonId() == R.id.rbPnWdPreview;
                    individualPenWidths = !displayPenPreview;
                    prefs.edit().putBoolean("DisplayPenPreview", displayPenPreview).apply();
                    if (rgTBPosition.getCheckedRadioButtonId() == R.id.rbTbPosBottom)
                        switchToolbarPosition(POSITION_BOTTOM);
                    else
                        switchToolbarPosition(POSITION_SIDE);
                    // Runs even when switchToolbarPosition already rebuilt, so a width-mode change
                    // also applies when the toolbar does not move.
                    initToolbar();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Moves this view into the other host only when both hosts exist and the target host is empty;
     * a toolbar that already sits in the target host finds it non-empty and stays. On a move it
     * saves the position, inflates the matching layout and rebuilds the tools. It returns whether
     * the view moved.
     */
    private boolean switchToolbarPosition(int newPosition) {
        int targetPosition;
        ViewGroup fromView;
        ViewGroup toView;
        if (sidePosition != null && bottomPosition != null) {
            if (newPosition != POSITION_SIDE) {
                fromView = sidePosition;
                toView = bottomPosition;
                targetPosition = POSITION_BOTTOM;
            } else {
                fromView = bottomPosition;
                toView = sidePosition;
                targetPosition = POSITION_SIDE;
            }

            if (toView.getChildCount() == 0) {
                prefs.edit().putInt("ToolbarPosition", newPosition).apply();
                fromView.removeView(this);
                toolbarPosition = targetPosition;
                inflateToolbar();
                toView.addView(this);
                initToolbar();
                return true;
            }
        }
        return false;
    }

    //-------------------------- Inflation-related features -----------------------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) return;
        // Climbs to the topmost View ancestor so both host ids can be found anywhere in the
        // window's view tree.
        View view = (View) getParent();
        while (view.getParent() instanceof View) view = (View) view.getParent();
        sidePosition = view.findViewById(sidePositionID);
        bottomPosition = view.findViewById(bottomPositionID);
        // Without both hosts the manage button is hidden, since its dialog moves the toolbar;
        // otherwise the saved position is applied.
        if (sidePosition == null || bottomPosition == null)
            findViewById(R.id.ivManageToolbar).setVisibility(GONE);
        else
            switchToolbarPosition(toolbarPosition);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stores the active tool position so the next build selects it again.
        saveToolbarState();
    }

    /**
     * Only the change-selection-color type is kept; other types are ignored.
     */
    public void registerExternalButton(CompoundButton button, int type) {
        switch (type) {
            case ToolButton2.TOOL_CHANGE_SELECTION_COLOR:
                externalButtons.add(button);
                break;
        }
    }
    //----- button handling -----

    private void toolSingleClick(ToolButton2 button) {
        // Only tools that stay selected update activeButton, and a button missing from the list
        // maps to position 0.
        if (button.type == ToolButton2.TOOL_PEN
                || button.type == ToolButton2.TOOL_ERASER
                || button.type == ToolButton2.TOOL_SELECTION
                || button.type == ToolButton2.TOOL_DRAG_CANVAS
        )
            activeButton = Math.max(0, toolButtons2.indexOf(button));

        // Without a listener only activeButton changes.
        if (clickButtonsListener != null) {
            switch (button.type) {
                case ToolButton2.TOOL_PEN:
                    // After the change-selection-color tool, the next pen tap applies that pen to
                    // the selection. With changeToolSnapped at 0 the same tap also makes it the
                    // drawing pen.
                    if (changeToolWaitPen) {
                        changeToolWaitPen = false;
                        clickButtonsListener.changePenOfSelection(button.penColor, mm2px(button.penWidth / 2));
                        if (changeToolSnapped > 0) {
                            changeToolPenColor = button.penColor;
                            changeToolPenWidth = mm2px(button.penWidth / 2);
                        }
                    }
                    // Trace with a snap count of 2: the first pen tap recolors the selection,
                    // skips setPen and leaves 1. The next tap clears the recolor state through
                    // triggerChangeColor(false), sets the pen and ends at -1, so later taps act
                    // normally.
                    if (changeToolSnapped <= 1) {
                        // triggerChangeColor(false) unchecks the external buttons and resets the
                        // snap count to 0 before the decrement below.
                        triggerChangeColor(false);
                        clickButtonsListener.setPen(button.penColor, mm2px(button.penWidth / 2));
                        updatePenPreview(button, 0);
                    }
                    changeToolSnapped--;
                    break;
                case ToolButton2.TOOL_ERASER:
                    clickButtonsListener.setEraser(mm2px(button.penWidth / 2), button.softMode);
                    updatePenPreview(button, 1);
                    triggerChangeColor(false);
                    break;
                case ToolButton2.TOOL_SELECTION:
                    clickButtonsListener.setMode(ClickButtonsListener.MODE_SELECTION);
                    clickButtonsListener.setSelectionHardMode(!button.softMode);
                    triggerChangeColor(false);
                    updatePenPreview(button, 2);
                    break;
                case ToolButton2.TOOL_CLEAR_SELECTION:
                    clickButtonsListener.clearSelection();
                    triggerChangeColor(false);
                    break;
                case ToolButton2.TOOL_DRAG_CANVAS:
                    clickButtonsListener.setMode(ClickButtonsListener.MODE_DRAG_CANVAS);
                    updatePenPreview(button, 3);
                    break;
                case ToolButton2.TOOL_CHANGE_SELECTION_COLOR:
                    triggerChangeColor(true);
                    break;
            }
        }
    }

    /**
     * A first long tap on an unselected tool only selects it. A long tap on the selected tool
     * vibrates and opens its editor.
     */
    private void toolLongClick(View view) {
        for (final ToolButton2 button : toolButtons2) {
            if (button.toolView.equals(view)) {
                if (!button.equals(getSelectedButton())) toolSelected(button.toolView);
                else {
                    Utils.vibrate(getContext());
                    switch (button.type) {
                        case ToolButton2.TOOL_ERASER:
                            // Without the preview the eraser's size and mode are edited in a
                            // dialog; with it, the width is on the preview and the long tap only
                            // toggles soft mode.
                            if (!displayPenPreview) {
                                ThicknessDialog thicknessDialog =
                                        new ThicknessDialog.Builder(getContext())
                                                .setTitle("Eraser size")
                                                .setPen(Color.BLACK, button.penWidth, 1)
                                                .setPenWidthListener(button::changeWidth)
                                                .setEraserModeListener(button.softMode, (newValue) -> {
                                                    eraserChangeMode(button, newValue);
                                                })
                                                .build();
                                thicknessDialog.show();
                            } else {
                                eraserChangeMode(button, !button.softMode);
                            }
                            break;
                        case ToolButton2.TOOL_SELECTION:
                            // The new mode is stored as "SelectionHard", the opposite of softMode,
                            // which is how linkTool reads it.
                            button.softMode = !button.softMode;
                            setSelectionIcon((CompoundButton) view, button.softMode, applyLightIcons);
                            prefs.edit().putBoolean("SelectionHard", !button.softMode).apply();
                            Toast.makeText(getContext(), (button.softMode ? getContext().getResources().getText(R.string.tool_selection_soft).toString() : getContext().getResources().getText(R.string.tool_selection_strict).toString()) + " " +
                                    getContext().getResources().getText(R.string.tool_selection).toString(), Toast.LENGTH_SHORT).show();
                            break;
                        case ToolButton2.TOOL_PEN:
                            // The flag passed with Remove is true when the pen count is at or
                            // below NUM_PENS_MIN.
                            ColorPickerDialog dialog = new ColorPickerDialog(getContext())
                                    .setTitle("Change the selected pen")
                                    .setInitialParameters(button.penColor, button.penWidth, transparentColorsAvailable)
                                    .addButton(R.drawable.ic_color_remove, "Remove", () -> {
                                        // Removes the entry and its view, then renumbers so the
                                        // pen keys stay contiguous.
                                        toolButtons2.remove(button);
                                        toolsGroupPens.removeView(button.toolView);
                                        reindexPens();
                                        changeNewPenVisibility();
                                        // The removed pen was the selected one, so the first pen
                                        // is selected as a tap on it does.
                                        toolButtons2.get(0).toolView.performClick();
                                    }, getNumberPens() <= NUM_PENS_MIN)
                                    .addButton(R.drawable.ic_color_hide_dialog, "Cancel");
                            // In preview mode Ok returns only a color; otherwise it also returns a
                            // width, applied after the color.
                            if (displayPenPreview)
                                dialog.addButton(R.drawable.ic_color_confirm, "Ok", button::changeColor);
                            else
                                dialog.addButton(R.drawable.ic_color_confirm, "Ok", (color, thickness) -> {
                                    button.changeColor(color);
                                    button.changeWidth(thickness);
                                });
                            dialog.show();
                            break;
                    }
                }
            } else
                continue;

            // A long tap on the change-selection-color tool sets changeToolSnapped to 2, which
            // toolSingleClick spends over two pen taps.
            if (button.type == ToolButton2.TOOL_CHANGE_SELECTION_COLOR) changeColorToolSnapped();
        }
    }

    /**
     * type is 0 for pens, 1 for erasers, 2 for selection and 3 for drag, as toolSingleClick passes
     * it.
     */
    private void updatePenPreview(ToolButton2 button, int type) {
        if (displayPenPreview)
            toolPenPreview.setPen(button.penColor, button.penWidth, type);
    }


    /**
     * Falls back to the first tool when activeButton is out of range, and returns null for an
     * empty list.
     */
    private ToolButton2 getSelectedButton() {
        return activeButton < toolButtons2.size() ? toolButtons2.get(activeButton) : (toolButtons2.size() > 0 ? toolButtons2.get(0) : null);
    }

    /**
     * Applies, shows and stores a new eraser mode; toolSingleClick sends the eraser again so the
     * listener uses the new mode at once.
     */
    private void eraserChangeMode(ToolButton2 button, boolean newValue) {
        button.softMode = newValue;
        setEraserIcon((CompoundButton) button.toolView, button.softMode, applyLightIcons);
        toolSingleClick(button);
        prefs.edit().putBoolean("EraserSoft" + button.index, button.softMode).apply();
        Toast.makeText(getContext(), (button.softMode ? getContext().getResources().getText(R.string.tool_eraser_soft).toString() : getContext().getResources().getText(R.string.tool_eraser_strokes).toString()) + " " +
                getContext().getResources().getText(R.string.tool_eraser).toString(), Toast.LENGTH_SHORT).show();
    }

    //----- getters -----
    private int getNumberPens() {
        // Counts pen entries in the list each time, so the result includes adds and removals
        // before reindexPens updates numberPens.
        int count = 0;
        for (ToolButton2 button : toolButtons2) {
            if (button.type == ToolButton2.TOOL_PEN) count++;
        }
        return count;
    }

    private boolean getButtonMode(View view) {
        // A view with no tag counts as true; otherwise the tag must be a Boolean.
        return view.getTag() == null || (boolean) view.getTag();
    }

    /**
     * Sends the tap for the matching entry, then checks its view and unchecks every other
     * checkable tool, so one tool stays checked across the separate pen, eraser and selection
     * groups. A clear-selection tap acts once and leaves the checked states as they are.
     */
    private void toolSelected(View view) {
        boolean exists = false;
        for (ToolButton2 button : toolButtons2) {
            if (button.toolView.equals(view)) {
                toolSingleClick(button);
                if (button.type == ToolButton2.TOOL_CLEAR_SELECTION) {
                    exists = false;
                    continue;
                }
                exists = true;
            }
        }
        if (exists) {
            for (ToolButton2 button : toolButtons2) {
                if (button.toolView instanceof CompoundButton || button.toolView instanceof RadioButton) {
                    CompoundButton toolView = (CompoundButton) button.toolView;
                    if (toolView.equals(view)) toolView.setChecked(true);
                    else if (toolView.isChecked()) toolView.setChecked(false);
                }
            }
        }
    }

    //-------------------------------interface-------------------------
    public void setClickButtonsListener(ClickButtonsListener listener) {
        clickButtonsListener = listener;
    }

    /**
     * true shows a toast, checks the external buttons and waits for a pen; false unchecks them and
     * drops any snapped change.
     */
    public void triggerChangeColor(boolean trigger) {
        if (trigger) Toast.makeText(getContext(), "Select a new pen", Toast.LENGTH_LONG).show();
        for (CompoundButton button : externalButtons) {
            button.setChecked(trigger);
        }
        changeToolWaitPen = trigger;
        if (!trigger) changeToolSnapped = 0;
    }

    /**
     * Gives toolSingleClick two pen taps of snapped recolor handling.
     */
    public void changeColorToolSnapped() {
        Toast.makeText(getContext(), "Snapped", Toast.LENGTH_LONG).show();
        changeToolSnapped = 2;
    }

    /**
     * Position in toolButtons2 of the current tool, saved as ActiveTool.
     */
    private int activeButton;

    public void selectActiveButton(boolean dueToClearSelection) {
        // The default, TOOL_PEN, is 0 and is used as a list position, i.e. the first pen.
        activeButton = prefs.getInt("ActiveTool", ToolButton2.TOOL_PEN);
        // A stored position past the list resets to the first pen, and after clearing a selection
        // so does any non-pen position. Example: with 6 pens, a saved position of 7, the second
        // eraser, becomes 0 when dueToClearSelection is true.
        if (toolButtons2.size() <= activeButton || (dueToClearSelection && numberPens - 1 < activeButton)) {
            activeButton = 0;
        }
        // performClick goes through toolSelected, so the listener and the checked state follow.
        getSelectedButton().toolView.performClick();
    }

    public void saveToolbarState() {
        prefs.edit().putInt("ActiveTool", activeButton).apply();
    }

    /**
     * Selects every tool of the given type in list order, so with several pens the last one ends
     * up checked.
     */
    public void clickToolButton(int tool) {
        for (ToolButton2 button : toolButtons2) {
            if (button.type == tool) {
                toolSelected(button.toolView);
            }
        }
    }

    public void switchSelectionDependableButtons(boolean activity) {
        for (ToolButton2 button : toolButtons2) {
            // INVISIBLE keeps their space in the grid, unlike GONE.
            if (button.type == ToolButton2.TOOL_CLEAR_SELECTION || button.type == ToolButton2.TOOL_CHANGE_SELECTION_COLOR) {
                button.toolView.setVisibility(activity ? VISIBLE : INVISIBLE);
            }
        }
    }

    public void getFirstEraser() {
        for (int i = 0; i < toolButtons2.size(); i++) {
            if (toolButtons2.get(i).type == ToolButton2.TOOL_ERASER) return;
        }
    }

    /**
     * gets the amount of pens from the shared preferences
     * numberPens should be between min and max (incl.)
     *
     * @param prefs shared preferences holding the pen count
     */
    public static int getNumberPens(SharedPreferences prefs) {
        // Example: "25" gives 20, "1" gives 2, and a missing key gives 6.
        return Math.max(NUM_PENS_MIN, Math.min(NUM_PENS_MAX, (int) Utils.StrToFloat(prefs.getString("NumberPens", "6"), 6)));
    }

    private float getCurPenSize(String baseKey, int index, float base) {
        // A stored value of zero or below, or a missing key, gives base.
        float value = prefs.getFloat(baseKey + index, base);
        return !(value <= 0) ? value : base;
    }

    /**
     * Re-adds all children of a grid with a new column count
     */
    private void changeColumnCount(ViewGroup view, int newColumns) {
        if (!(view instanceof GridLayout)) //some unassured situation, better stop
            return;
        GridLayout gridLayout = (GridLayout) view;
        // The same count means there is nothing to redo.
        if (gridLayout.getColumnCount() == newColumns)
            return;

        List<View> children = new ArrayList<>();
        // The children are copied before setLayoutColumns removes them all.
        for (int i = 0; i < gridLayout.getChildCount(); i++) children.add(gridLayout.getChildAt(i));

        setLayoutColumns(gridLayout, newColumns);

        for (int i = 0; i < children.size(); i++) {
            // Fresh params drop row and column specs tied to the old column count, so the grid
            // places the children in order.
            children.get(i).setLayoutParams(new GridLayout.LayoutParams());
            gridLayout.addView(children.get(i));
        }
    }

    /**
     * Clears the group first even when it is not a GridLayout; initToolbar relies on this to empty
     * the pen group.
     */
    private void setLayoutColumns(ViewGroup view, int newColumns) {
        view.removeAllViews();
        if (!(view instanceof GridLayout))
            return;
        GridLayout gridLayout = (GridLayout) view;
        gridLayout.setColumnCount(newColumns);
    }

    /* easing function */
    private static float regulatorToResult(float input, float magnitude, float strength) {
        // outer bounds return converter values
        float t = Math.min(1, Math.max(-1, input)); // [-1, 1]
        // sigmoidal curve in -1 to 1
        float result = t * t * t + 1.5f * t * t * (t > 0 ? 1 - t : -1 - t);
        // scale output strength and flip negative controller inputs
        return magnitude * (1 + (t > 0 ? result * (strength - 1) : result * (1 - 1 / strength)));
    }

    /**
     * Cubic Bezier with weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3 on the four points: t 0
     * gives p0, t 1 gives p3, and t 0.5 gives (p0+3p1+3p2+p3)/8.
     */
    private static float cubicBezier(float t, float p0, float p1, float p2, float p3) {
        return (float) (Math.pow(1 - t, 3) * p0 + 3 * Math.pow(1 - t, 2) * t * p1 + 3 * (1 - t)
                * Math.pow(t, 2) * p2 + Math.pow(t, 3) * p3);
    }

    /**
     * Light icons go with half-transparent black backgrounds and dark icons with half-transparent
     * white ones. It uses toolbarView and newPenButton, so it needs a panel already built by
     * initToolbar.
     */
    public void applyLightIcons(boolean light) {
        applyLightIcons = light;
        toolbarView.findViewById(R.id.toolPenPreview).setBackgroundColor(light ? 0x80000000 : 0x80FFFFFF);
        ((PenPreviewView) toolbarView.findViewById(R.id.toolPenPreview)).applyLightIcons(light);
        toolbarView.findViewById(R.id.ivManageToolbar).setBackgroundColor(light ? 0x80000000 : 0x80FFFFFF);
        toolbarView.findViewById(R.id.toolsGroupPens).setBackgroundColor(light ? 0x80000000 : 0x80FFFFFF);
        toolbarView.findViewById(R.id.toolsGroupErasers).setBackgroundColor(light ? 0x80000000 : 0x80FFFFFF);
        toolbarView.findViewById(R.id.toolsGroupSelection).setBackgroundColor(light ? 0x80000000 : 0x80FFFFFF);
        toolbarView.findViewById(R.id.toolsGroupOthers).setBackgroundColor(!light ? 0x80FFFFFF : 0x80000000);
        // Drag, eraser and selection tools switch to their light or dark state drawables; pens
        // keep their generated icons.
        for (ToolButton2 button : toolButtons2) {
            switch (button.type) {
                case ToolButton2.TOOL_DRAG_CANVAS:
                    ((CompoundButton) button.toolView).setButtonDrawable(light ? R.drawable.ic_tool_drag_light_stated : R.drawable.ic_tool_drag_stated);
                    break;
                case ToolButton2.TOOL_ERASER:
                    setEraserIcon((CompoundButton) button.toolView, button.softMode, applyLightIcons);
                    break;
                case ToolButton2.TOOL_SELECTION:
                    setSelectionIcon((CompoundButton) button.toolView, button.softMode, applyLightIcons);
                    break;
            }
        }
        newPenButton.setImageResource(light ? R.drawable.ic_newpen_light : R.drawable.ic_newpen);
    }

    /**
     * Picks one of four state drawables by soft mode and theme.
     */
    private void setSelectionIcon(CompoundButton button, boolean softMode, boolean light) {
        button.setButtonDrawable(softMode ? (light ? R.drawable.ic_tool_select_soft_light_stated : R.drawable.ic_tool_select_soft_stated) : (light ? R.drawable.ic_tool_select_hard_light_stated : R.drawable.ic_tool_select_hard_stated));
    }

    private void setEraserIcon(CompoundButton button, boolean softMode, boolean light) {
        button.setButtonDrawable(softMode ? (light ? R.drawable.ic_tool_eraser_soft_light_stated : R.drawable.ic_tool_eraser_soft_stated) : (light ? R.drawable.ic_tool_eraser_hard_light_stated : R.drawable.ic_tool_eraser_hard_stated));
    }

    /**
     * Column count for a pen count: 2 up to 6 and for 8 or 10, 3 for 7, 9, 11 and 12, and 4 from
     * 13 on. For example, 10 pens fill 5 rows of 2 and 9 pens fill 3 rows of 3.
     */
    public static int getColumnsInToolbar(int numberPens) {
        return numberPens <= 6 || numberPens == 8 || numberPens == 10 ? 2 :
                numberPens <= 12 ? 3 : 4;
    }
}
