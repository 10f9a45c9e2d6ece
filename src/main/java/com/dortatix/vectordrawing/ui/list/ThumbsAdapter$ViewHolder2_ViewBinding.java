/*
 * Wires the four views of a thumbnail row holder from its layout. The constructor finds each
 * required view by id and assigns it to the holder's fields. unbind drops the target reference and
 * nulls those same fields.
 */
package com.dortatix.vectordrawing.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.vectordrawing.R;

public class ThumbsAdapter$ViewHolder2_ViewBinding implements Unbinder {
  private ThumbsAdapter.ViewHolder2 target;

  @UiThread
  public ThumbsAdapter$ViewHolder2_ViewBinding(ThumbsAdapter.ViewHolder2 target, View source) {
    this.target = target;

    target.tvThumb = Utils.findRequiredViewAsType(source, R.id.tvThumb, "field 'tvThumb'", TextView.class);
    target.ivThumb = Utils.findRequiredViewAsType(source, R.id.ivThumb, "field 'ivThumb'", ImageView.class);
    // The selection marker is kept as a plain View, so no type cast is requested for it.
    target.cardSelected = Utils.findRequiredView(source, R.id.ivThumbSelected, "field 'cardSelected'");
    target.ivColorBall = Utils.findRequiredViewAsType(source, R.id.ivColorBall, "field 'ivColorBall'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThumbsAdapter.ViewHolder2 target = this.target;
    // Clearing the target first makes a repeated unbind throw rather than run twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvThumb = null;
    target.ivThumb = null;
    target.cardSelected = null;
    target.ivColorBall = null;
  }
}
