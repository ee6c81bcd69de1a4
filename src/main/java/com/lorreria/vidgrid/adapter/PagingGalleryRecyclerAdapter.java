/*
 * Feeds a grid RecyclerView with thumbnails of collage items and keeps a boolean array that holds,
 * for each position, whether that item is checked. Binding the last position signals the loader
 * attached through setLoader, and setLoader also hands this adapter to that loader. Items come in
 * through addAll at the end or addNew at the front, and each grows the check array in step so that
 * an index means the same item in both. Each ViewHolder forwards clicks, with its adapter
 * position, to the one OnItemClickListener shared by all holders.
 */
package com.lorreria.vidgrid.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorreria.vidgrid.listener.OnItemClickListener;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.utils.ImageLoaderUtils;
import com.lorreria.vidgridfree.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter for RecyclerView which loads content on bottom scrolling
 */

public class PagingGalleryRecyclerAdapter extends RecyclerView.Adapter<PagingGalleryRecyclerAdapter.ViewHolder> {

    private View loadingView;
    private List<CollageItem> collageItems;
    /**
     * Matches collageItems index for index, and new slots start false; every method that changes
     * collageItems must resize this array the same way.
     */
    private boolean[] checkedItems;
    private MediaPagingLoader loader;
    private ImageLoader imageLoader;
    private OnItemClickListener onItemClickListener;

    public PagingGalleryRecyclerAdapter(List<CollageItem> collageItems, View loadingView,
                                        OnItemClickListener onItemClickListener) {
        this.loadingView = loadingView;
        this.collageItems = collageItems;
        this.onItemClickListener = onItemClickListener;
        checkedItems = new boolean[collageItems.size()];
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reaching the final position is the cue to page in more items; when no loader is set,
        // nothing happens.
        if (position == getItemCount() - 1 && loader != null) {
            loader.onLastRowShown();
        }
        CollageItem item = collageItems.get(position);
        holder.imagePath = item.getThumbPath();
        holder.setChecked(checkedItems[position]);
        holder.videoImage.setVisibility(item instanceof MediaCollageItem ? View.VISIBLE : View.GONE);

        // The thumb path is turned into a file URI. Video items pass null options, so the loader's
        // defaults apply, while other items get options built from their source path.
        imageLoader.displayImage("file://" + item.getThumbPath(), holder.galleryImage,
                item instanceof MediaCollageItem ? null : ImageLoaderUtils.getImageLoaderOptionsExif(item.getSrcPath()));
    }

    @Override
    public int getItemCount() {
        return collageItems.size();
    }

    public void setLoader(MediaPagingLoader loader) {
        this.loader = loader;
        // Gives the loader a reference back to this adapter, so the loader must be non-null here.
        this.loader.setAdapter(this);
    }

    public void setChecked(CollageItem item, boolean checked) {
        // The item must be in the list: indexOf uses equals, and a missing item gives -1, which
        // throws on the array.
        checkedItems[getItemPos(item)] = checked;
        notifyItemChanged(getItemPos(item));
    }

    public boolean isChecked(int position) {
        return checkedItems[position];
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.item_gallery, null);

        ViewHolder holder = new ViewHolder(v, onItemClickListener);
        v.setTag(holder);

        return holder;
    }

    /**
     * Only the flag changes and no notify is sent, so a visible cell shows the new state only
     * after it is bound again.
     */
    public void setChecked(int position, boolean checked) {
        checkedItems[position] = checked;
    }

    private int getItemPos(CollageItem item) {
        return collageItems.indexOf(item);
    }

    public void showLoadingView(boolean show) {
        if (loadingView != null) {
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint("NewApi")
    public void addAll(List<CollageItem> items) {
        // adding items to array of checked properties
        checkedItems = Arrays.copyOf(checkedItems, checkedItems.length + items.size());
        collageItems.addAll(items);
        notifyItemRangeInserted(collageItems.size() - items.size(), items.size());
    }

    /**
     * Add all with prepend
     */
    public void addNew(List<CollageItem> items) {
        // Inserting back to front at index 0 keeps the batch's order: for [A, B] over [X], B goes
        // in first, then A, giving [A, B, X].
        for (int i = items.size() - 1; i >= 0; i --) {
            collageItems.add(0, items.get(i));
        }
         // adding items to array of checked properties
        checkedItems = concat(new boolean[items.size()], checkedItems);
        notifyItemRangeInserted(0, items.size());
    }

    @SuppressLint("NewApi")
    private boolean[] concat(boolean[] first, boolean[] second) {
        int firstLen = first.length;
        int secondLen = second.length;
        // copyOf keeps first and pads it to the total length, and arraycopy then fills the tail
        // from second. For example, 2 and 3 flags give 5, with second at indices 2 to 4.
        boolean[] result = Arrays.copyOf(first, firstLen + secondLen);
        System.arraycopy(second, 0, result, firstLen, secondLen);
        return result;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.galleryImage) ImageView galleryImage;
        @BindView(R.id.videoImage) ImageView videoImage;
        @BindView(R.id.checkedImage) ImageView checkedImage;

        OnItemClickListener onItemClickListener;

        String imagePath;
        Bitmap resamplingImage;

        public ViewHolder(View v, OnItemClickListener onItemClickListener) {
            super(v);
            ButterKnife.bind(this, v);
            this.onItemClickListener = onItemClickListener;
            v.setOnClickListener(this);
        }

        public void setChecked(boolean checked) {
            checkedImage.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reflects pending inserts, so the index stays correct after addNew
            // has shifted items.
            onItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
