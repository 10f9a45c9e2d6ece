/*
 * A vertical panel that holds one row per layer above a strip of five request buttons. updateList
 * rebuilds every row from the layer list and tags each row with its layer index. selectLayer and
 * applyLightIcons then restyle the existing rows, using the remembered selection and light mode so
 * a rebuilt list looks the same as before. Every tap is forwarded to the single listener as a
 * request, and the panel never changes layers itself.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatix.drawingsketch.data.Layer;

import java.util.List;

/**
 * Lists the layers, the top one first: tapping a name selects that layer and the check box shows
 * or hides it. The buttons below send the add, delete, up, down and info requests.
 */
public class LayersLayout extends LinearLayout {

    public interface LayerPanelInterface {
        void addLayerRequest();

        void deleteLayerRequest();

        void selectLayerRequest(int position);

        void switchLayerVisibilityRequest(int position, boolean checked);

        void infoRequest();

        void moveLayerUpRequest();

        void moveLayerDownRequest();

        void moveLayersRequest(int fromPosition, int toPosition);
    }

    private LayerPanelInterface listener;
    private final LinearLayout rows;
    private final LinearLayout buttons;
    /**
     * A layer index, not a row index, so it still points at the right layer after updateList
     * reverses and rebuilds the rows.
     */
    private int selected;
    /**
     * Remembered so that rows rebuilt by updateList get the same text colour.
     */
    private boolean light;

    public LayersLayout(Context context) {
        this(context, null);
    }

    public LayersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
        buttons = new LinearLayout(context);
        addView(buttons);
        // These lambdas read the listener field only when clicked, so setListener must be called
        // before any button or row can be tapped.
        addButton("Add", () -> listener.addLayerRequest());
        addButton("Delete", () -> listener.deleteLayerRequest());
        addButton("Up", () -> listener.moveLayerUpRequest());
        addButton("Down", () -> listener.moveLayerDownRequest());
        addButton("Info", () -> listener.infoRequest());
        // No rows exist yet at this point, so this only sets the panel background.
        applyLightIcons(false);
    }

    private void addButton(String text, Runnable request) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> request.run());
        buttons.addView(button);
    }

    public void setListener(LayerPanelInterface listener) {
        this.listener = listener;
    }

    public void updateList(List<Layer> layers) {
        rows.removeAllViews();
        // Going backwards puts the last layer in the top row: three layers 0, 1 and 2 give rows
        // tagged 2, 1 and 0.
        for (int i = layers.size() - 1; i >= 0; i--) {
            // Captured so that each row's listeners report its layer index, not its row index.
            final int position = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setTag(position);
            CheckBox visible = new CheckBox(getContext());
            // The state is set before the change listener is attached, so building the rows sends
            // no visibility requests.
            visible.setChecked(layers.get(i).visible);
            visible.setOnCheckedChangeListener((button, checked) -> listener.switchLayerVisibilityRequest(position, checked));
            row.addView(visible);
            TextView name = new TextView(getContext());
            name.setText(layers.get(i).name);
            name.setOnClickListener(v -> listener.selectLayerRequest(position));
            // Zero width with weight 1 lets the name take all the width the check box leaves, so
            // the whole rest of the row can be tapped.
            row.addView(name, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            rows.addView(row);
        }
        // Gives the new rows the current text colour and restores the selection highlight, which
        // the new row views do not have.
        applyLightIcons(light);
    }

    public void selectLayer(int position) {
        selected = position;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The row whose tag equals the selected layer gets a half-transparent tint and every
            // other row is cleared; a position that matches no row leaves no row highlighted.
            rows.getChildAt(i).setBackgroundColor((int) rows.getChildAt(i).getTag() == selected ? 0x802196F3 : Color.TRANSPARENT);
        }
    }

    /**
     * Light names on a dark background, or dark names on a light one.
     */
    public void applyLightIcons(boolean light) {
        this.light = light;
        setBackgroundColor(light ? 0x80000000 : 0x80FFFFFF);
        int textColor = light ? Color.WHITE : Color.BLACK;
        // Child 1 of each row is the name, because updateList adds the check box first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(1)).setTextColor(textColor);
        }
        selectLayer(selected);
    }
}
