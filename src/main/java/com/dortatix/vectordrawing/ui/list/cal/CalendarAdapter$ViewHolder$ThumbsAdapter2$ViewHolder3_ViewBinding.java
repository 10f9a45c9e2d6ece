/*
 * Fills the caption, image and card fields of a day's thumbnail holder from its item view by id,
 * and fails if any of them is missing or has the wrong type. unbind nulls all three fields.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.vectordrawing.R;

public class CalendarAdapter$ViewHolder$ThumbsAdapter2$ViewHolder3_ViewBinding implements Unbinder {
  private CalendarAdapter.ViewHolder.ThumbsAdapter2.ViewHolder3 target;

  @UiThread
  public CalendarAdapter$ViewHolder$ThumbsAdapter2$ViewHolder3_ViewBinding(CalendarAdapter.ViewHolder.ThumbsAdapter2.ViewHolder3 target,
      View source) {
    this.target = target;

    target.tvThumb = Utils.findRequiredViewAsType(source, R.id.tvThumb, "field 'tvThumb'", TextView.class);
    target.ivThumb = Utils.findRequiredViewAsType(source, R.id.ivThumb, "field 'ivThumb'", ImageView.class);
    target.cvThumb = Utils.findRequiredViewAsType(source, R.id.cvThumb, "field 'cvThumb'", CardView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CalendarAdapter.ViewHolder.ThumbsAdapter2.ViewHolder3 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail the check above, so the views are released
    // exactly once.
    this.target = null;

    target.tvThumb = null;
    target.ivThumb = null;
    target.cvThumb = null;
  }
}
