/*
 * Shows a pen preview: the width as text and a circle or square icon scaled by that width. setPen
 * stores the pen and redraws it, and onLayout replays setPen with the stored values whenever the
 * size changes. This matters because the label's placement depends on the view's height. When the
 * accept_clicks attribute is true, a tap opens a ThicknessDialog preloaded with the current pen
 * and the registered width listener. Colors follow either toolbar mode, switched on by
 * applyLightIcons, or the label's default text color.
 */
package com.dortatix.pentoolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class PenPreviewView extends RelativeLayout implements View.OnClickListener {
    private static final int FALSE = 0; // clears a rule; RelativeLayout defines only TRUE
    private Context context;
    private TextView textView; //penWidth
    private ImageView imageView; //penType
    /**
     * Pixels per millimeter, used to turn the pen width into pixels when checking whether the
     * label fits above the shape.
     */
    private float mm2pixel;
    private int width;
    private int height;
    private ThicknessDialog.PenWidthListener penWidthListener;
    private int defaultTextColor;
    private boolean applyLightIcons;
    boolean viewIsUsedInToolbar;
    private int penColor;
    private float penWidth;
    private int penType;

    public PenPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PenPreviewView);
        init(context, arr);
        arr.recycle();
    }

    public PenPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PenPreviewView, defStyleAttr, 0);
        init(context, arr);
        arr.recycle();
    }

    public PenPreviewView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, TypedArray attributes) {
        this.context = context;
        this.viewIsUsedInToolbar = false; //default case, in toolbar this value will be manually toggled to true
        mm2pixel = (float) Utils.convertMmToPixel(context, 1);

        View view = inflate(getContext(), R.layout.penpreview_layout, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);

        textView = findViewById(R.id.penPreviewText);
        imageView = findViewById(R.id.penPreviewShape);
        // The alpha is forced to opaque so the color can tint the icon and be inverted later by
        // flipping its RGB bits.
        defaultTextColor = textView.getTextColors().getDefaultColor() | 0xff000000;

        // Without attributes, as with the code-only constructor, the view never accepts clicks.
        boolean clickable = attributes != null && attributes.getBoolean(R.styleable.PenPreviewView_accept_clicks, false);
        setOnClickListener(clickable ? this : null);

        // Gives the layout editor a visible preview before any setPen call.
        if (isInEditMode()) { // if viewed from UI editor
            penColor = Color.BLACK;
            penWidth = 1;
            penType = 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Placement is only recomputed when the bounds actually changed.
        if (!changed) return;

        width = right - left;
        height = bottom - top;

        // Replays the stored pen so the label position is computed against the new height.
        setPen(penColor, penWidth, penType);
    }

    // penType can be Circle or Rectangle
    public void setPen(int penColor, float penWidth, int penType) {
        this.penColor = penColor;
        this.penWidth = penWidth;
        this.penType = penType;

        // Any type other than 0 (circle) or 1 (square) hides the view. The values are still
        // stored, so a later layout pass keeps the view hidden.
        if (penType != 0 && penType != 1) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);

        textView.setText(Utils.printFloat(penWidth, 2));
        // The icon view is scaled by the raw width, so a width of 2 draws it at twice its size.
        imageView.setScaleX(penWidth);
        imageView.setScaleY(penWidth);
        if (penType == 0)
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_penpreview_circle));
        else
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_penpreview_square));

        boolean invertColors;
        LayoutParams params = (LayoutParams) textView.getLayoutParams();
        // Checks whether the label fits above the shape. With a height of 100, 10 px per mm and a
        // label 30 high, a width of 6 gives 50 - 30 - 30 < 0, so the text is centered on the shape
        // and inverted. A width of 2 gives 10, so the text stays at the top.
        if ((height / 2f) - (penWidth * mm2pixel / 2f) - textView.getHeight() < 0f) {
            // Each rule is switched on together with its counterpart being cleared, so only one
            // placement applies at a time.
            params.addRule(CENTER_IN_PARENT, TRUE);
            params.addRule(ALIGN_PARENT_TOP, FALSE);
            invertColors = true;
        } else {
            params.addRule(CENTER_IN_PARENT, FALSE);
            params.addRule(ALIGN_PARENT_TOP, TRUE);
            invertColors = false;
        }
        textView.setLayoutParams(params);

        adjustColors(invertColors);
    }

    @Override
    public void onClick(View v) {
        new ThicknessDialog.Builder(getContext())
                .setTitle("Pen size")
                .setPen(penColor, penWidth, penType)
                .setPenWidthListener(penWidthListener).build().show();
    }

    public void setPenWidthListener(ThicknessDialog.PenWidthListener listener) {
        penWidthListener = listener;
    }

    public void applyLightIcons(boolean applyLightIcons) {
        viewIsUsedInToolbar = true;
        this.applyLightIcons = applyLightIcons;
    }

    private void adjustColors(boolean invertColors) {
        if (viewIsUsedInToolbar) {
            if (applyLightIcons)
                imageView.getDrawable().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF)); //white mask
            else
                imageView.getDrawable().clearColorFilter();

            // On light icons the normal and inverted text colors swap roles.
            if (applyLightIcons)
                invertColors = !invertColors;

            textView.setTextColor(invertColors ?
                    getResources().getColor(R.color.penPreviewTextInverted) :
                    getResources().getColor(R.color.penPreviewTextUsual));
        } else {
            imageView.getDrawable().setColorFilter(new PorterDuffColorFilter(0xFF000000 | defaultTextColor, PorterDuff.Mode.SRC_ATOP));
            // XOR with 0xFFFFFF flips only the RGB bits, so opaque black becomes opaque white over
            // the shape.
            textView.setTextColor(invertColors ? defaultTextColor ^ 0xFFFFFF : defaultTextColor);
        }
    }
}
