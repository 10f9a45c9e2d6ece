/*
 * Connects CalendarFgm's rvItems field to the rvCalendar view in the given root and fails if it is
 * missing or has the wrong type. unbind clears the field, and a second unbind throws
 * IllegalStateException.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.vectordrawing.R;

public class CalendarFgm_ViewBinding implements Unbinder {
  private CalendarFgm target;

  @UiThread
  public CalendarFgm_ViewBinding(CalendarFgm target, View source) {
    this.target = target;

    target.rvItems = Utils.findRequiredViewAsType(source, R.id.rvCalendar, "field 'rvItems'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CalendarFgm target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvItems = null;
  }
}
