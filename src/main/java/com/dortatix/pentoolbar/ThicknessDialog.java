/*
 * Shows a pen-width dialog with a slider and, when asked for, a choice between two eraser modes.
 * Callers configure it through the nested Builder, whose build copies every setting into private
 * fields of a new dialog. onCreate reads those fields when the dialog is first shown, so the
 * settings have to be in place before show. Slider moves are written back to the stored width and
 * passed on to the PenWidthListener. Radio changes reach the EraserModeListener as a soft-mode
 * flag.
 */
package com.dortatix.pentoolbar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class ThicknessDialog extends Dialog {
    /**
     * Shown in the tv1 text view, not as a window title; null or empty leaves the layout's own
     * text in place.
     */
    private String title;
    private int penColor;
    private float penWidth;
    private int penType;
    private PenWidthListener penWidthListener;
    private EraserModeListener eraserModeListener;
    /**
     * Picks which radio button starts checked; it is read only when an eraser listener was given.
     */
    private boolean eraserSoftMode;

    private ThicknessDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, which the framework enforces for window features; the
        // title lives in tv1 instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.thickness_dialog);

        if (title != null && !"".equals(title)) {
            TextView tv = findViewById(R.id.tv1);
            tv.setText(title);
        }

        PenSliderView sv = findViewById(R.id.penSlider);
        sv.setPen(penColor, penWidth, penType);
        // Keeps the dialog's own copy of the width current, then notifies the optional listener;
        // with no listener the slider still works.
        sv.setPenWidthListener(width -> {
                penWidth = width;
                if (penWidthListener != null)
                    penWidthListener.setWidth(width);
        });

        RadioGroup rgEraserMode = findViewById(R.id.rgEraserMode);
        // Without an eraser listener the mode choice is hidden, so the dialog shows only the
        // slider.
        if (eraserModeListener == null) {
            rgEraserMode.setVisibility(View.GONE);
        }
        else {
            rgEraserMode.setVisibility(View.VISIBLE);
            RadioButton rbStokesMode = findViewById(R.id.rbStrokesMode);
            RadioButton rbSoftMode = findViewById(R.id.rbSoftMode);
            // Checking a button here, before the change listener is attached below, keeps the
            // initial selection from calling changeMode.
            if (eraserSoftMode)
                rbSoftMode.setChecked(true);
            else
                rbStokesMode.setChecked(true);
            rgEraserMode.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == rbStokesMode.getId()) {
                    eraserModeListener.changeMode(false);
                }
                else if (checkedId == rbSoftMode.getId()) {
                    eraserModeListener.changeMode(true);
                }
            });
        }
    }

    private void setPen(int penColor, float penWidth, int penType) {
        this.penColor = penColor;
        this.penWidth = penWidth;
        this.penType = penType;
    }

    private void setPenWidthListener(PenWidthListener penWidthListener) {
        this.penWidthListener = penWidthListener;
    }

    /**
     * As a String overload, this is the method Builder.build picks for dialog.setTitle(title), so
     * the text is stored for onCreate rather than sent to the window title.
     */
    private void setTitle(String title) {
        this.title = title;
    }

    private void setEraserModeListener(boolean eraserSoftMode, EraserModeListener eraserModeListener) {
        this.eraserSoftMode = eraserSoftMode;
        this.eraserModeListener = eraserModeListener;
    }

    /**
     * Collects settings and copies them into a fresh dialog on each build; pen values never set
     * stay 0, and dialogs built from one Builder share the same listeners.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private int penColor;
        private float penWidth;
        private int penType;
        private PenWidthListener penWidthListener;
        private EraserModeListener eraserModeListener;
        private boolean eraserSoftMode;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPen(int penColor, float penWidth, int penType) {
            this.penColor = penColor;
            this.penWidth = penWidth;
            this.penType = penType;
            return this;
        }

        public Builder setPenWidthListener(PenWidthListener penWidthListener) {
            this.penWidthListener = penWidthListener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setEraserModeListener(boolean eraserSoftMode, EraserModeListener eraserModeListener) {
            this.eraserSoftMode = eraserSoftMode;
            this.eraserModeListener = eraserModeListener;
            return this;
        }

        public ThicknessDialog build() {
            ThicknessDialog dialog = new ThicknessDialog(context);

            // Lets back or outside taps dismiss the dialog; a width already reported through the
            // listener stays applied.
            dialog.setCancelable(true);
            dialog.setTitle(title);
            dialog.setPen(penColor, penWidth, penType);
            dialog.setPenWidthListener(penWidthListener);
            dialog.setEraserModeListener(eraserSoftMode,eraserModeListener);

            return dialog;
        }
    }

    public interface PenWidthListener {
        void setWidth(float penWidth);
    }

    /**
     * Package-private, so only code in this package can offer the eraser mode choice.
     */
    interface EraserModeListener {
        void changeMode(boolean softMode);
    }
}
