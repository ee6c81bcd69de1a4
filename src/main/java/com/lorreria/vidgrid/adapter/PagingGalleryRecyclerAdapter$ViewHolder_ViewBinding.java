/*
 * Binds the three image views of one gallery grid cell's holder to the views with matching ids
 * under the given source view, and unbind clears them again. findRequiredViewAsType throws if a
 * view is missing or has another type, so the layout must contain all three ids.
 */
package com.lorreria.vidgrid.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorreria.vidgridfree.R;

public class PagingGalleryRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PagingGalleryRecyclerAdapter.ViewHolder target;

  @UiThread
  public PagingGalleryRecyclerAdapter$ViewHolder_ViewBinding(
      PagingGalleryRecyclerAdapter.ViewHolder target, View source) {
    this.target = target;

    target.galleryImage = Utils.findRequiredViewAsType(source, R.id.galleryImage, "field 'galleryImage'", ImageView.class);
    target.videoImage = Utils.findRequiredViewAsType(source, R.id.videoImage, "field 'videoImage'", ImageView.class);
    target.checkedImage = Utils.findRequiredViewAsType(source, R.id.checkedImage, "field 'checkedImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PagingGalleryRecyclerAdapter.ViewHolder target = this.target;
    // A second unbind call throws here, because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.galleryImage = null;
    target.videoImage = null;
    target.checkedImage = null;
  }
}
