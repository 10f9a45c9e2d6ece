/*
 * Collects the caller's buttons, title and starting pen color and width, then opens either a
 * palette or a sliders color picker fragment based on a stored preference that defaults to the
 * palette. Each fragment gets a switch button first, followed by the caller's buttons in the order
 * they were added. The switch saves the other mode as the preference and reopens the picker in
 * that mode with the current color and width. The two static helpers are shared by the fragments:
 * one turns the button list into tinted image buttons that pass the fragment's current result to
 * the matching listener and then dismiss, and the other decides whether the pen width slider is
 * shown.
 */
package com.dortatix.pentoolbar;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialog {
  public static final int PEN_TYPE = 0;
  private static final int COLOR_PICKER_PALETTE = 1;
  private static final int COLOR_PICKER_SLIDERS = 2;

  private final Context context;
  private final SharedPreferences prefs;
  private int initialColor;
  private float initialWidth;
  private boolean transparentColorsAvailable;
  private List<ButtonTextListener> buttons;
  private String title;

  interface SelectionListener {

  }
  public interface SimpleSelectionListener extends SelectionListener {
    void onSelected();
  }

  public interface PenSelectionListener extends SelectionListener {
    void onPenSelected(int color, float width);
  }

  public interface ColorSelectionListener extends SelectionListener {
    void onColorSelected(int color);
  }

  interface DialogResult {
    int getColor();
    float getPenWidth();
  }

  /**
   * Pairs a drawable resource and label with an optional listener; setupButtons uses only the
   * drawable and listener, so the text appears only in toString, e.g. "[Done] +" when a listener
   * is set and "[Done] -" when it is null.
   */
  static class ButtonTextListener {
    String text;
    SelectionListener clickListener;
    public final int resID;

    public ButtonTextListener(int resID, String text, SelectionListener clickListener) {
      this.resID = resID;
      this.text = text;
      this.clickListener = clickListener;
    }

    public String toString() {
      return "[" + text + "] " + (clickListener!=null ? "+" : "-");
    }
  }

  public ColorPickerDialog(Context context) {
    this.context = context;
    buttons = new ArrayList<>();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public ColorPickerDialog setInitialColor(int color) {
    initialColor = color;
    return this;
  }

  public ColorPickerDialog setInitialParameters(int color, float width, boolean transparentColorsAvailable) {
    initialColor = color;
    initialWidth = width;
    this.transparentColorsAvailable = transparentColorsAvailable;
    return this;
  }

  /**
   * A hidden button is not added at all, so it takes no slot in the panel and does not count
   * toward showing the pen slider.
   */
  public ColorPickerDialog addButton(int resID, String text, SimpleSelectionListener cb, boolean hidden) {
    if (!hidden)
      buttons.add(new ButtonTextListener(resID, text, cb));
    return this;
  }

  public ColorPickerDialog addButton(int resID, String text, PenSelectionListener cb) {
    buttons.add(new ButtonTextListener(resID, text, cb));
    return this;
  }

  public ColorPickerDialog addButton(int resID, String text, ColorSelectionListener cb) {
    buttons.add(new ButtonTextListener(resID, text, cb));
    return this;
  }

  public ColorPickerDialog addButton(int resID, String text, PenSelectionListener cb, boolean hidden) {
    if (!hidden)
      buttons.add(new ButtonTextListener(resID, text, cb));
    return this;
  }

  /**
   * With a null listener the button only dismisses the dialog.
   */
  public ColorPickerDialog addButton(int resID, String text) {
    buttons.add(new ButtonTextListener(resID, text, null));
    return this;
  }

  public ColorPickerDialog setTitle(String title) {
    this.title = title;
    return this;
  }

  public void show() {
    // Any stored value other than the palette constant, not only the sliders one, opens the
    // sliders; with nothing stored the palette is used.
    int pref = prefs.getInt("ColorPickerDialog", COLOR_PICKER_PALETTE);
    if (pref == COLOR_PICKER_PALETTE)
      showPalette(initialColor, initialWidth, transparentColorsAvailable);
    else
      showSliders(initialColor, initialWidth, transparentColorsAvailable);
  }

  private void showPalette(int initialColor, float initialWidth, boolean transparentColorsAvailable) {
    FragmentManager fm = ((AppCompatActivity)context).getSupportFragmentManager();
    ColorPickerPaletteDialog fragment = ColorPickerPaletteDialog.newInstance();
    fragment.setCancelable(false);
    fragment.setInitialParameters(initialColor, initialWidth, this.transparentColorsAvailable);
    fragment.setTitle(title);
    // The switch is a pen listener, so setupButtons hands it the fragment's current color and
    // width and the user's choice so far carries over into the other mode; the preference written
    // here decides which mode the next show opens.
    fragment.addButton(new ButtonTextListener(R.drawable.ic_color_sliders, "Sliders", (ColorPickerDialog.PenSelectionListener) (color, width) -> {
      fragment.dismiss();
      prefs.edit().putInt("ColorPickerDialog", COLOR_PICKER_SLIDERS).apply();
      showSliders(color, width, transparentColorsAvailable);
    }));
    // Caller buttons follow the switch, which keeps it at index 0 where displayPenSlider expects
    // it.
    for (int i=0; i<buttons.size(); i++)
      fragment.addButton(buttons.get(i));
    fragment.show(fm, "fragment_edit_name");
  }

  public void showSliders(int initialColor, float initialWidth, boolean transparentColorsAvailable) {
    FragmentManager fm = ((AppCompatActivity)context).getSupportFragmentManager();
    ColorPickerSlidersDialog fragment = ColorPickerSlidersDialog.newInstance();
    fragment.setCancelable(false);
    fragment.setInitialParameters(initialColor, initialWidth, this.transparentColorsAvailable);
    fragment.addButton(new ButtonTextListener(R.drawable.ic_color_palette, "Palette", (ColorPickerDialog.PenSelectionListener) (color, width) -> {
      fragment.dismiss();
      prefs.edit().putInt("ColorPickerDialog", COLOR_PICKER_PALETTE).apply();
      showPalette(color, width, transparentColorsAvailable);
    }));
    for (int i=0; i<buttons.size(); i++)
      fragment.addButton(buttons.get(i));
    fragment.show(fm, "fragment_edit_name");
  }

  /**
   * Rebuilds the panel from scratch, so calling it again does not duplicate buttons; each button
   * gets the same layout with weight 1, so they split the row evenly.
   */
  static void setupButtons(LinearLayout llButtons, List<ButtonTextListener> buttons, Dialog dialog, DialogResult result) {
    llButtons.removeAllViews();
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    for (int i=0; i<buttons.size(); i++) {
      ImageButton button = new ImageButton(llButtons.getContext());
      button.setImageResource(buttons.get(i).resID);
      button.setBackgroundColor(Color.TRANSPARENT);
      TypedArray a = llButtons.getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
      int textColor = a.getColorStateList(0).getDefaultColor();
      // OR-ing in 0xff000000 forces the tint fully opaque, e.g. a theme text color of 0x8A000000
      // becomes 0xFF000000.
      button.setColorFilter(textColor | 0xff000000, PorterDuff.Mode.SRC_IN);
      SelectionListener clickListener = buttons.get(i).clickListener;
      // result is read at click time, not when the button is built, so the listener gets whatever
      // color and width the user has chosen by then.
      button.setOnClickListener((View view) -> {
        if (clickListener != null) {
          // A listener implementing more than one interface gets only the first match, checked in
          // the order pen, color, simple.
          if (clickListener instanceof ColorPickerDialog.PenSelectionListener)
            ((ColorPickerDialog.PenSelectionListener) clickListener).onPenSelected(result.getColor(), result.getPenWidth());
          else if (clickListener instanceof ColorPickerDialog.ColorSelectionListener)
            ((ColorPickerDialog.ColorSelectionListener) clickListener).onColorSelected(result.getColor());
          else if (clickListener instanceof ColorPickerDialog.SimpleSelectionListener)
            ((ColorPickerDialog.SimpleSelectionListener) clickListener).onSelected();
        }
        // The dialog is dismissed after every click, including buttons with no listener.
        dialog.dismiss();
      });
      llButtons.addView(button, param);
    }
    // With no buttons the panel is removed from the layout rather than left as an empty row.
    llButtons.setVisibility(buttons.size() > 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Shows the width slider only when some caller button will receive a width; e.g. the switch plus
   * one simple Done button hides it, because the switch is a pen listener but is skipped.
   */
  static void displayPenSlider(PenSliderView penSlider, List<ButtonTextListener> buttons) {
    boolean anyPenSelectionListeners = false;
    // index 0 is the palette/sliders switch button, so it is skipped
    for (int i = 1; i < buttons.size(); i++) {
      if (buttons.get(i).clickListener instanceof PenSelectionListener) {
        anyPenSelectionListeners = true;
        break;
      }
    }
    penSlider.setVisibility(anyPenSelectionListeners ? View.VISIBLE : View.GONE);
  }
}
