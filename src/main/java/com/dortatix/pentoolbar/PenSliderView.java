/*
 * Pairs a width slider with a PenPreviewView. The slider covers one decade, from 10^(p-1) to 10^p,
 * where p comes from Utils.getPrecision of the current width. Releasing the thumb at either end
 * shifts the decade down or up within limits, so widths beyond one range stay reachable. User
 * drags map progress linearly to a width, update the preview and notify the listener. setPen
 * instead sets the width in code and does not notify.
 */
package com.dortatix.pentoolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PenSliderView extends FrameLayout {
    private PenPreviewView penPreview;
    private TextView tvMin;
    private TextView tvMax;
    private SeekBar seekBar;
    private float penWidth;
    private int penColor;
    private int penType;
    private double minValue;
    private double maxValue;
    private PenWidthListener penWidthListener;

    public PenSliderView(Context context) {
        super(context);
        init();
    }

    public PenSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PenSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = inflate(getContext(), R.layout.penslider_layout, null);
        addView(view);

        penPreview = view.findViewById(R.id.dialogThicknessPenPreview);
        tvMin = view.findViewById(R.id.dialogThicknessMin);
        tvMax = view.findViewById(R.id.dialogThicknessMax);
        seekBar = view.findViewById(R.id.dialogThicknessSeekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes set the width: setPen has shown the exact width already, and
                // a decade shift keeps it.
                if (!fromUser) return;
                penWidth = seekbarToWidth(progress);
                penPreview.setPen(penColor, penWidth, penType);
                if (penWidthListener != null)
                    penWidthListener.onChange(penWidth);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // At the left end the range moves down a decade and the thumb jumps to the right
                // end, so the width stays the same: 1..10 at progress 0 becomes 0.1..1 at max,
                // which is still 1.
                if (sb.getProgress() == 0) {
                    // Shifting stops once minValue is no longer above 0.1.
                    if (minValue > 0.1) {
                        minValue /= 10;
                        maxValue /= 10;
                        sb.setProgress(sb.getMax());
                        setTexts();
                    }
                } else if (sb.getProgress() == sb.getMax()) {
                    // Moving up is the mirror case: 1..10 at max becomes 10..100 at progress 0,
                    // still 10, and it stops once maxValue reaches 100.
                    if (maxValue < 100) {
                        minValue *= 10;
                        maxValue *= 10;
                        sb.setProgress(0);
                        setTexts();
                    }
                }
            }
        });
        // Runs setPen with the default zero fields so the preview and range are set before any
        // caller supplies a real pen.
        setPen(penColor, penWidth, penType);
    }

    private void redefineMinMax() {
        int precision = Utils.getPrecision(penWidth);

        // With precision p the range is 10^(p-1) to 10^p; for example, p = 1 gives 1 to 10.
        minValue = Math.pow(10, precision - 1);
        maxValue = Math.pow(10, precision);

        setTexts();
    }

    private void setTexts() {
        tvMin.setText(Utils.printFloat(minValue, 1));
        tvMax.setText(Utils.printFloat(maxValue, 1));
    }

    private int widthToSeekBar(float width) {
        // The mapping is linear and truncated: with a max of 100 and a range of 1 to 10, a width
        // of 5.5 gives 100 * 4.5 / 9 = 50.
        return (int) (seekBar.getMax() * (width - minValue) / (maxValue - minValue));
    }

    private float seekbarToWidth(int seekProgress) {
        // This is the inverse mapping: progress 50 of 100 over 1 to 10 gives 0.5 * 9 + 1 = 5.5.
        return (float) (seekProgress / (float)seekBar.getMax() * (maxValue - minValue) + minValue);
    }

    public void setPen(int color, float width, int type) {
        this.penColor = color;
        this.penWidth = width;
        this.penType = type;

        // The preview gets the exact width first. The following setProgress runs the change
        // listener with fromUser false, so the width, preview and width listener are left alone.
        penPreview.setPen(penColor, penWidth, penType);

        // The range must match the new width before it is converted to a slider position.
        redefineMinMax();
        seekBar.setProgress(widthToSeekBar(penWidth));
    }

    public void setPenWidthListener(PenWidthListener listener) {
        penWidthListener = listener;
    }

    interface PenWidthListener {
        void onChange(float newWidth);
    }
}
