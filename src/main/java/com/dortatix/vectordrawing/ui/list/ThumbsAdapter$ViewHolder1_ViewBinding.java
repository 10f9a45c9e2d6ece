/*
 * Connects a section-header holder to its layout. The constructor looks up the required text view
 * by id and stores it in the holder. unbind clears both that field and the stored target.
 */
package com.dortatix.vectordrawing.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.vectordrawing.R;

public class ThumbsAdapter$ViewHolder1_ViewBinding implements Unbinder {
  private ThumbsAdapter.ViewHolder1 target;

  @UiThread
  public ThumbsAdapter$ViewHolder1_ViewBinding(ThumbsAdapter.ViewHolder1 target, View source) {
    this.target = target;

    target.tv1 = Utils.findRequiredViewAsType(source, R.id.tvThumb, "field 'tv1'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThumbsAdapter.ViewHolder1 target = this.target;
    // A second unbind finds the target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv1 = null;
  }
}
