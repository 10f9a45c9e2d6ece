/*
 * A row of three image buttons, paste, undo and redo from left to right, each created disabled and
 * dimmed. setCallbacks later finds one of them by slot number, attaches its click action and hands
 * the caller a listener that switches that button on or off. The panel keeps no state of its own,
 * because each call looks its button up again by id.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.util.Consumer;

/**
 * Holds the paste, undo and redo buttons, which start disabled. setCallbacks wires slot 2
 * (paste), 3 (undo) or 4 (redo): a click runs the action, and the receiver gets a listener whose
 * positive() and negative() enable and disable that button.
 */
public class EditPanel extends LinearLayout {

    public EditPanel(Context context) {
        this(context, null);
    }

    public EditPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The order of these calls sets the left-to-right order of the buttons.
        addButton(R.id.btn_paste, R.drawable.ic_paste);
        addButton(R.id.btn_undo, R.drawable.ic_undo);
        addButton(R.id.btn_redo, R.drawable.ic_redo);
    }

    private void addButton(int id, int icon) {
        ImageButton button = new ImageButton(getContext());
        button.setId(id);
        button.setImageResource(icon);
        enable(button, false);
        addView(button);
    }

    private static void enable(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        // setEnabled alone does not change how the icon looks, so the alpha carries the visual
        // state: 255 is fully opaque, and 80 of 255 leaves a disabled icon at about a third.
        button.setImageAlpha(enabled ? 255 : 80);
    }

    /**
     * The third argument is always null at the caller and is not used. A slot without a button
     * (slot 1) is skipped.
     */
    public EditPanel setCallbacks(int slot, Runnable action, Object unused, Consumer<Utils.ButtonCallbackListener> receiver) {
        // Any slot other than 2, 3 or 4 maps to View.NO_ID, which findViewById never matches, so
        // the null check below also covers unknown slots.
        ImageButton button = findViewById(slot == 2 ? R.id.btn_paste : slot == 3 ? R.id.btn_undo : slot == 4 ? R.id.btn_redo : View.NO_ID);
        if (button == null) return this;
        // A null action leaves any click listener set by an earlier call in place.
        if (action != null) button.setOnClickListener(v -> action.run());
        // The listener captures this one button, so the receiver can enable or disable it later,
        // for as long as it keeps the listener.
        if (receiver != null) receiver.accept(new Utils.ButtonCallbackListener() {
            @Override
            public void positive() {
                enable(button, true);
            }

            @Override
            public void negative() {
                enable(button, false);
            }
        });
        return this;
    }
}
