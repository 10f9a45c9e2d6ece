/*
 * Connects ThumbsFgm's rvThumbs field to the matching view in a given root and fails if that view
 * is missing or has the wrong type. unbind clears the field, and a second unbind throws
 * IllegalStateException.
 */
package com.dortatix.vectordrawing.ui.list;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.vectordrawing.R;

public class ThumbsFgm_ViewBinding implements Unbinder {
  private ThumbsFgm target;

  @UiThread
  public ThumbsFgm_ViewBinding(ThumbsFgm target, View source) {
    this.target = target;

    target.rvThumbs = Utils.findRequiredViewAsType(source, R.id.rvThumbs, "field 'rvThumbs'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThumbsFgm target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvThumbs = null;
  }
}
