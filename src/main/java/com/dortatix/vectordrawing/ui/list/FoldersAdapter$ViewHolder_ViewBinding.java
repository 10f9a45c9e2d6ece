/*
 * Binds a FoldersAdapter.ViewHolder's five view fields to the views with matching ids inside an
 * item view, and clears them again on unbind. The constructor fills every field as it runs, so the
 * holder is usable right after it is created.
 */
package com.dortatix.vectordrawing.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.vectordrawing.R;

public class FoldersAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FoldersAdapter.ViewHolder target;

  /**
   * Each lookup fails if source lacks the id, and each typed lookup also fails if the view has the
   * wrong class; the quoted field name goes into the message.
   */
  public FoldersAdapter$ViewHolder_ViewBinding(FoldersAdapter.ViewHolder target, View source) {
    this.target = target;

    target.foldersPanel = Utils.findRequiredView(source, R.id.foldersPanel, "field 'foldersPanel'");
    target.ivFolderThumb = Utils.findRequiredViewAsType(source, R.id.ivFolderThumb, "field 'ivFolderThumb'", ImageView.class);
    target.ivColorBall = Utils.findRequiredViewAsType(source, R.id.ivColorBall, "field 'ivColorBall'", ImageView.class);
    target.cvFolder = Utils.findRequiredViewAsType(source, R.id.cvFolder, "field 'cvFolder'", CardView.class);
    target.tvFolder = Utils.findRequiredViewAsType(source, R.id.tvFolder, "field 'tvFolder'", TextView.class);
  }

  @Override
  public void unbind() {
    FoldersAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.foldersPanel = null;
    target.ivFolderThumb = null;
    target.ivColorBall = null;
    target.cvFolder = null;
    target.tvFolder = null;
  }
}
