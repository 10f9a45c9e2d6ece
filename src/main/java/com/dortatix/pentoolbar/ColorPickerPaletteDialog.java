/*
 * Shows a color picker dialog fragment with a grid of swatches read from a color array resource, a
 * pen width slider, an optional translucency checkbox and a row of buttons supplied by
 * ColorPickerDialog. Tapping a swatch stores it as the pen color and rebinds the grid so the
 * highlight moves; slider changes update the stored width. The fragment acts as the DialogResult
 * for its buttons, so each click reads getColor, which applies the checkbox state at that moment,
 * and getPenWidth. The initial color, width, title and buttons must be set before the fragment is
 * shown, since onViewCreated reads them once.
 */
package com.dortatix.pentoolbar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerPaletteDialog extends DialogFragment implements ColorPickerDialog.DialogResult {
  /**
   * Alpha factor used when the checkbox is ticked: 255 × 0.3 = 76.5, truncated to an alpha of 76.
   */
  private static final float DEFAULT_TRANSPARENCY_LEVEL = 0.3f;

  private int penColor;
  private float penWidth;
  private List<ColorPickerDialog.ButtonTextListener> buttons = new ArrayList<>();
  private boolean transparentColorsAvailable;
  private String title = null;
  private RecyclerView rvPalette;
  private CheckBox cbTransparent;

  public static ColorPickerPaletteDialog newInstance() {
    ColorPickerPaletteDialog frag = new ColorPickerPaletteDialog();
    Bundle args = new Bundle();
    frag.setArguments(args);
    return frag;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.colorpickerpalette_layout, container);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Builder values exist only in fields and not in the empty arguments bundle, so a fragment
    // recreated from saved state would lack its buttons and colors; it closes itself instead.
    if (savedInstanceState != null) {
      dismiss();
    } else getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float density = getContext().getResources().getDisplayMetrics().density;
        int w = rvPalette.getWidth();
        int h = rvPalette.getHeight();
        // fewer columns when the palette is narrower than about 1.65 inches
        if (w / (density * 160.0f) < 1.65f) {
          // Width in inches is pixels over density × 160; e.g. 500 px at density 2 gives about
          // 1.56, so the grid drops from 6 to 5 columns.
          GridLayoutManager glm = new GridLayoutManager(getContext(), 5);
          rvPalette.setLayoutManager(glm);
        }
      }
    });

    rvPalette = view.findViewById(R.id.rvPalette);
    GridLayoutManager glm = new GridLayoutManager(getContext(), 6);
    rvPalette.setLayoutManager(glm);
    ColorsAdapter adapter = new ColorsAdapter(getContext());
    rvPalette.setAdapter(adapter);

    PenSliderView penSlider = view.findViewById(R.id.penSlider);
    penSlider.setPen(penColor, penWidth, 0);
    // Width changes are stored right away, so getPenWidth returns them when a button is clicked.
    penSlider.setPenWidthListener(width -> {
      penWidth = width;
    });

    cbTransparent = view.findViewById(R.id.cbTransparent);
    // Ticked only when translucency is offered and the starting color is not fully opaque, so a
    // picker reopened with an alpha of 76 starts with the box checked.
    cbTransparent.setChecked(transparentColorsAvailable && Color.alpha(penColor)<255);
    cbTransparent.setVisibility(transparentColorsAvailable ? View.VISIBLE : View.GONE);

    LinearLayout llButtons = view.findViewById(R.id.buttonPanel);
    // Passing this fragment as the result means button listeners receive the color with the
    // checkbox applied.
    ColorPickerDialog.setupButtons(llButtons, buttons, getDialog(), this);
    ColorPickerDialog.displayPenSlider(penSlider, buttons);

    TextView tvTitle = view.findViewById(R.id.tvTitle);
    if (title != null)
      tvTitle.setText(title);
    tvTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);

    getDialog().setOnKeyListener((dialog, keyCode, event) -> {
      // The builder marks the dialog not cancelable, so back would otherwise be ignored; only the
      // key-up event is consumed here, and the key-down returns false.
      if ((keyCode ==  android.view.KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
        // To dismiss the fragment when the back-button is pressed.
        dismiss();
        return true;
      }
      // Otherwise, do nothing else
      else return false;
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int height = displayMetrics.heightPixels;
    int width = displayMetrics.widthPixels;
    float density = getContext().getResources().getDisplayMetrics().density;
    int orientation = getResources().getConfiguration().orientation;
    // on short screens (under about 2.7 inches) use a wide grid and fill the window
    if (height / (density * 160.0f) < 2.7f) {
      // E.g. 1080 px high at density 3 is 2.25 inches, so the grid becomes 12 columns and the
      // window fills the screen.
      GridLayoutManager glm = new GridLayoutManager(getContext(), 12);
      rvPalette.setLayoutManager(glm);
      WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
      getDialog().getWindow().setAttributes(lp);
    }
  }

  /**
   * Replaces the alpha outright instead of scaling it: a factor of 1.0 gives 255 and 0.3 gives 76,
   * whatever the color's alpha was.
   */
  private static int changeTransparency(int color, float transparencyFactor) {
    return Color.argb((int) (255 * transparencyFactor), Color.red(color), Color.green(color), Color.blue(color));
  }

  void setInitialParameters(int color, float penWidth, boolean transparentColorsAvailable) {
    this.penColor = color;
    this.penWidth = penWidth;
    this.transparentColorsAvailable = transparentColorsAvailable;
  }

  void addButton(ColorPickerDialog.ButtonTextListener buttonTextListener) {
    buttons.add(buttonTextListener);
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public int getColor() {
    return changeTransparency(penColor, cbTransparent.isChecked() ? DEFAULT_TRANSPARENCY_LEVEL : 1.0f);
  }

  @Override
  public float getPenWidth() {
    return penWidth;
  }

  private class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ViewHolder> {

    private class ViewHolder extends RecyclerView.ViewHolder {
      ImageView ivColor;
      FrameLayout selectedColor;

      public ViewHolder(View itemView) {
        super(itemView);
        ivColor = itemView.findViewById(R.id.ivColor);
        selectedColor = itemView.findViewById(R.id.selectedColor);
      }
    }

    private final int[] mColors;

    ColorsAdapter(Context context) {
      mColors = context.getResources().getIntArray(R.array.paletteColors2);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View contactView = inflater.inflate(R.layout.li_color, parent, false);
      return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(ColorsAdapter.ViewHolder viewHolder, int position) {
      // Compared against the pen color made opaque, so a translucent pen still highlights its
      // opaque swatch; a palette entry with alpha below 255 never shows as selected.
      viewHolder.selectedColor.setBackgroundColor(mColors[position] == changeTransparency(penColor, 1.0f) ? Color.GRAY : Color.TRANSPARENT);
      viewHolder.ivColor.setBackgroundColor(mColors[position]);
      viewHolder.itemView.setOnClickListener(v -> {
        // position is the one captured at bind time; notifyDataSetChanged rebinds every item so
        // the old highlight clears and the new one shows.
        penColor = mColors[position];
        notifyDataSetChanged();
      });
    }

    @Override
    public int getItemCount() {
      return mColors.length;
    }
  }
}
