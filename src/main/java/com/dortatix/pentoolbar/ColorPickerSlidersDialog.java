/*
 * Shows a dialog for picking a pen color with hue, saturation, brightness and alpha sliders, plus
 * a pen width slider. The host calls setInitialParameters and addButton before the view is
 * created, because onViewCreated reads the fields and the button list those calls fill. When the
 * user moves a slider, changeColor updates the shared hue, saturation, lightness and transparency
 * fields. The other sliders' gradient tracks, thumb tints and the "after" swatch are then redrawn
 * from those fields. getColor and getPenWidth report the current choice to ColorPickerDialog's
 * button setup. Tapping the "before" swatch restores the starting color, while tapping the "after"
 * swatch or pressing back dismisses the dialog.
 */
package com.dortatix.pentoolbar;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements ColorPickerDialog.DialogResult so the shared button panel can read the picked color
 * and width from this dialog.
 */
public class ColorPickerSlidersDialog extends DialogFragment implements ColorPickerDialog.DialogResult {
    private ImageView ivColorAfter;
    private ImageView ivColorBefore;
    private TextView tvColorAfter;
    private TextView tvColorBefore;
    private SeekBar sbHue;
    private SeekBar sbSat;
    private SeekBar sbBri;
    private SeekBar sbTra;
    private TextView tvHue;
    private TextView tvSat;
    private TextView tvBri;
    private TextView tvTra;
    /**
     * Hue is in degrees as produced by Color.colorToHSV (0 to 360); saturation and lightness are
     * fractions from 0 to 1, and lightness is the HSV value component.
     */
    private float hue;
    private float saturation;
    private float lightness;
    /**
     * Alpha from 0 to 255 that getColor applies; it is fixed at 255 when transparent colors are
     * not offered.
     */
    private int transparency;
    private float penWidth;
    private int initialColor;
    private boolean transparentColorsAvailable;
    private List<ColorPickerDialog.ButtonTextListener> buttons = new ArrayList<>();

    public static ColorPickerSlidersDialog newInstance() {
        return new ColorPickerSlidersDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.colorpickersliders_layout, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // None of the fields set through setInitialParameters are written to the saved state, so a
        // recreated instance would only hold defaults.
        if (savedInstanceState != null) // dismiss when recreated from saved state
            dismiss();

        ivColorAfter = view.findViewById(R.id.ivColorAfter);
        tvColorAfter = view.findViewById(R.id.tvColorAfter);
        ivColorBefore = view.findViewById(R.id.ivColorBefore);
        tvColorBefore = view.findViewById(R.id.tvColorBefore);
        sbHue = view.findViewById(R.id.sbHue);
        sbSat = view.findViewById(R.id.sbSat);
        sbBri = view.findViewById(R.id.sbBri);
        sbTra = view.findViewById(R.id.sbTra);
        tvHue = view.findViewById(R.id.tvHue);
        tvSat = view.findViewById(R.id.tvSat);
        tvBri = view.findViewById(R.id.tvBri);
        tvTra = view.findViewById(R.id.tvTra);

        sbHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Only user drags change the color; a -1 tells changeColor to keep that component,
                // so a drag to 200 sets hue to 200 and leaves the rest alone.
                if (fromUser)
                    changeColor(i, -1, -1, -1);

                // The hue thumb is tinted with the pure hue at full saturation and value, whatever
                // the current saturation and brightness are.
                sbHue.getThumb().setColorFilter(Color.HSVToColor(new float[]{i, 1f, 1f}), PorterDuff.Mode.DARKEN);

                // The other three tracks all depend on the hue, so they are rebuilt even for
                // programmatic progress changes coming from initManipulators.
                changeGradientSaturation();
                changeGradientBrightness();
                changeGradientTransparency();

                tvHue.setText(String.valueOf(i));
                shiftText(tvHue, sbHue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbSat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser)
                    changeColor(-1, (float) i / 100, -1, -1);

                // The saturation track itself is not rebuilt, because its endpoints do not depend
                // on the current saturation.
                changeGradientBrightness();
                changeGradientTransparency();

                tvSat.setText(String.valueOf(i));
                shiftText(tvSat, sbSat);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbBri.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser)
                    changeColor(-1, -1, (float) i / 100, -1);

                changeGradientSaturation();
                changeGradientTransparency();

                tvBri.setText(String.valueOf(i));
                shiftText(tvBri, sbBri);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // transparentColorsAvailable must already be set here, which is why setInitialParameters
        // has to come before the view is created.
        sbTra.setVisibility(transparentColorsAvailable ? View.VISIBLE : View.GONE);
        tvTra.setVisibility(transparentColorsAvailable ? View.VISIBLE : View.GONE);
        sbTra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser)
                    changeColor(-1, -1, -1, i);

                tvTra.setText(String.valueOf(i));
                shiftText(tvTra, sbTra);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Gradient tracks are rebuilt on every layout change because their end point depends on
        // the slider's measured width.
        sbHue.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Rect bounds = sbHue.getThumb().getBounds();
            // The gradient ends at the width minus the thumb width; with a width of 600 and a
            // thumb of 40 it runs from 0 to 560, and CLAMP repeats the end color after that.
            LinearGradient gradient = new LinearGradient(0, 0, v.getWidth() - bounds.width(), v.getHeight(),
                    new int[] {Color.HSVToColor(new float[]{0f,1f,1f}), Color.HSVToColor(new float[]{60f,1f,1f}),
                    Color.HSVToColor(new float[]{120f,1f,1f}), Color.HSVToColor(new float[]{180f,1f,1f}),
                    Color.HSVToColor(new float[]{240f,1f,1f}), Color.HSVToColor(new float[]{300f,1f,1f}),
                    Color.HSVToColor(new float[]{360f,1f,1f})}, null, Shader.TileMode.CLAMP);
            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            shape.getPaint().setShader(gradient);
            sbHue.setProgressDrawable(shape);
            shiftText(tvHue, sbHue);
        });
        sbSat.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            changeGradientSaturation();
            shiftText(tvSat, sbSat);
        });
        sbBri.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            changeGradientBrightness();
            shiftText(tvBri, sbBri);
        });
        sbTra.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            changeGradientTransparency();
            shiftText(tvTra, sbTra);
        });
        // Re-derives the color fields from initialColor and pushes them back to the sliders. The
        // current penWidth is passed in, so only the color is reverted and not the width.
        View.OnClickListener revertListener = v -> {
            setInitialParameters(initialColor, penWidth, transparentColorsAvailable);
            initManipulators();
        };
        ivColorBefore.setOnClickListener(revertListener);
        tvColorBefore.setOnClickListener(revertListener);

        ivColorAfter.setOnClickListener(v -> dismiss());
        tvColorAfter.setOnClickListener(v -> dismiss());

        // Buttons added through addButton are handed over together with this object as the
        // DialogResult, so every addButton call must happen before this point.
        ColorPickerDialog.setupButtons(view.findViewById(R.id.buttonPanel), buttons, getDialog(), this);
        // Runs after the listeners are attached, so each setProgress fires them with fromUser
        // false. The labels, tracks and tints are refreshed this way without rounding the color
        // fields to slider steps.
        initManipulators();

        PenSliderView penSlider = view.findViewById(R.id.penSlider);
        penSlider.setPen(Color.BLACK, penWidth, 0);
        // Writing the new width back into penWidth is what makes getPenWidth return the slider's
        // value.
        penSlider.setPenWidthListener(newWidth -> penWidth = newWidth);
        ColorPickerDialog.displayPenSlider(penSlider, buttons);

        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // Back closes the dialog only on key release and consumes the event; any other key
            // gets the default handling because false is returned.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
                return true;
            }
            return false;
        });
    }

    /**
     * Centers the label over the thumb: a thumb with left 100 and width 40 and a label 30 wide
     * gives a left margin of 100 + 20 - 15 = 105. The label's layout params must be margin params
     * for the cast to work.
     */
    private void shiftText(TextView tv, SeekBar sb) {
        Rect bounds = sb.getThumb().getBounds();
        ((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).leftMargin = bounds.left + bounds.width()/2 - tv.getWidth()/2;
        tv.requestLayout();
    }

    private void changeGradientSaturation() {
        // The track spans from gray (saturation 0) to full saturation at the current hue and
        // brightness.
        changeGradient(sbSat, Color.HSVToColor(new float[]{hue, 0f, lightness}), Color.HSVToColor(new float[]{hue, 1f, lightness}));
    }

    private void changeGradientBrightness() {
        // The track spans from black to full brightness at the current hue and saturation.
        changeGradient(sbBri, Color.BLACK, Color.HSVToColor(new float[]{hue, saturation, 1f}));
    }

    private void changeGradientTransparency() {
        // The track fades from fully transparent to the opaque current color.
        changeGradient(sbTra, Color.TRANSPARENT, Color.HSVToColor(new float[]{hue, saturation, lightness}));
    }

    /**
     * Uses the same two-stop form as the hue track, ending short of the right edge by one thumb
     * width.
     */
    private void changeGradient(SeekBar sb, int firstColor, int secondColor) {
        Rect bounds = sb.getThumb().getBounds();
        LinearGradient gradient = new LinearGradient(0, 0, sb.getWidth()-bounds.width(), sb.getHeight(),
                new int[] {firstColor, secondColor}, null, Shader.TileMode.CLAMP);
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setShader(gradient);
        sb.setProgressDrawable(shape);
    }

    private void initManipulators()
    {
        // The starting color is shown on the "before" swatch, including its alpha.
        int savedColor = getColor();
        ivColorBefore.setBackgroundColor(savedColor);

        sbHue.setProgress((int)hue);
        // The fractions are scaled to percent and truncated, so a saturation of 0.456 puts the
        // thumb at 45 while the field keeps 0.456.
        sbSat.setProgress((int)(saturation * 100));
        sbBri.setProgress((int)(lightness * 100));
        sbTra.setProgress(transparency);
        updateManipulators(savedColor);

        // The label shows hue, saturation percent, brightness percent and alpha on four lines.
        // Locale.ROOT keeps the digits independent of the device locale.
        tvColorBefore.setText(String.format(Locale.ROOT,"%.0f\n%.0f\n%.0f\n%d", hue, saturation * 100, lightness * 100, transparency));
    }

    @Override
    public int getColor()
    {
        // The alpha comes from transparency, so a transparency of 128 yields a half-transparent
        // color.
        return Color.HSVToColor(transparency, new float[]{hue, saturation, lightness});
    }

    @Override
    public float getPenWidth()
    {
        return penWidth;
    }

    /**
     * A negative argument means "keep the current value"; each listener passes -1 for the
     * components it does not own.
     */
    private void changeColor(float nh, float ns, float nl, int nt)
    {
        if (nh >= 0)
            hue = nh;
        if (ns >= 0)
            saturation = ns;
        if (nl >= 0)
            lightness = nl;
        if (nt >= 0)
            transparency = nt;

        updateManipulators(getColor());
    }

    private void updateManipulators(int newColor)
    {
        ivColorAfter.setBackgroundColor(newColor);
        tvColorAfter.setText(String.format(Locale.ROOT,"%.0f\n%.0f\n%.0f\n%d", hue, saturation * 100, lightness * 100, transparency));
        // The saturation and brightness thumbs are tinted with the opaque color, while the
        // transparency thumb gets newColor with its alpha.
        sbSat.getThumb().setColorFilter(Color.HSVToColor(new float[]{hue, saturation, lightness}), PorterDuff.Mode.DARKEN);
        sbBri.getThumb().setColorFilter(Color.HSVToColor(new float[]{hue, saturation, lightness}), PorterDuff.Mode.DARKEN);
        sbTra.getThumb().setColorFilter(newColor, PorterDuff.Mode.DARKEN);
    }

    /**
     * Splits the color into HSV fields and keeps the original color for the revert action. When
     * transparency is not offered, an alpha such as 0x80 is replaced by 255, so getColor returns
     * an opaque color.
     */
    public void setInitialParameters(int savedColor, float penWidth, boolean transparentColorsAvailable)
    {
        this.penWidth = penWidth;
        this.initialColor = savedColor;
        this.transparentColorsAvailable = transparentColorsAvailable;

        float[] colors = new float[3];
        Color.colorToHSV(savedColor, colors);
        hue = colors[0];
        saturation = colors[1];
        lightness = colors[2];
        transparency = transparentColorsAvailable ? Color.alpha(savedColor) : 255;
    }

    /**
     * The list is only read in onViewCreated, so buttons added later are not shown.
     */
    void addButton(ColorPickerDialog.ButtonTextListener listener) {
        buttons.add(listener);
    }
}
