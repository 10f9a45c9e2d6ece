/*
 * Connects MainActivity to its layout with ButterKnife. The constructor finds each required view
 * under the source root and assigns the activity's fields. It also attaches debounced click
 * listeners that call the activity's button methods. The clicked views are kept so that unbind can
 * detach the listeners and null everything, and unbind may run only once.
 */
package com.dortatix.vectordrawing.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.pentoolbar.ToolbarLayout;
import com.dortatix.vectordrawing.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View view7f090067;

  private View view7f09006b;

  private View view7f090068;

  private View view7f09006a;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root for all lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is missing or the view has the wrong type, so a layout
    // mismatch fails at bind time.
    target.vectorSketch = Utils.findRequiredViewAsType(source, R.id.vectorView1, "field 'vectorSketch'", VectorDrawableView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.drawing_toolbar2, "field 'toolbar'", ToolbarLayout.class);
    // The checkbox is both a field and a click target, so it is looked up once and then cast.
    view = Utils.findRequiredView(source, R.id.btnAutoSelect, "field 'btnAutoSelect' and method 'EXPERIMENTALAutoSelect'");
    target.btnAutoSelect = Utils.castView(view, R.id.btnAutoSelect, "field 'btnAutoSelect'", AppCompatCheckBox.class);
    view7f090067 = view;
    // A debouncing listener drops a click that arrives while an earlier one is still being
    // handled, so a fast double tap runs the method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.EXPERIMENTALAutoSelect();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_menu, "method 'showMenu'");
    view7f09006b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMenu();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_create, "method 'actionNew'");
    view7f090068 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionNew();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_list, "method 'actionList'");
    view7f09006a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionList();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vectorSketch = null;
    target.toolbar = null;
    target.btnAutoSelect = null;

    // Detaching the listeners drops their references to the activity.
    view7f090067.setOnClickListener(null);
    view7f090067 = null;
    view7f09006b.setOnClickListener(null);
    view7f09006b = null;
    view7f090068.setOnClickListener(null);
    view7f090068 = null;
    view7f09006a.setOnClickListener(null);
    view7f09006a = null;
  }
}
