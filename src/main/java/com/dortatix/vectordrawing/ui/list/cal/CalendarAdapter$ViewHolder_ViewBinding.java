/*
 * Fills the label, card, chip group and inner grid fields of a calendar day holder from its item
 * view. unbind nulls them all and throws IllegalStateException if the bindings were already
 * cleared.
 */
package com.dortatix.vectordrawing.ui.list.cal;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.vectordrawing.R;
import com.google.android.material.chip.ChipGroup;

public class CalendarAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CalendarAdapter.ViewHolder target;

  @UiThread
  public CalendarAdapter$ViewHolder_ViewBinding(CalendarAdapter.ViewHolder target, View source) {
    this.target = target;

    // The day label is looked up by the tvThumb id but stored in the field tv1.
    target.tv1 = Utils.findRequiredViewAsType(source, R.id.tvThumb, "field 'tv1'", TextView.class);
    target.cv1 = Utils.findRequiredViewAsType(source, R.id.cv1, "field 'cv1'", CardView.class);
    target.chipGroup = Utils.findRequiredViewAsType(source, R.id.chipGroup, "field 'chipGroup'", ChipGroup.class);
    // rvThumbs2 must exist in the day layout, because the holder's constructor sets its layout
    // manager and adapter right after binding.
    target.rvThumbs2 = Utils.findRequiredViewAsType(source, R.id.rvThumbs2, "field 'rvThumbs2'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CalendarAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv1 = null;
    target.cv1 = null;
    target.chipGroup = null;
    target.rvThumbs2 = null;
  }
}
