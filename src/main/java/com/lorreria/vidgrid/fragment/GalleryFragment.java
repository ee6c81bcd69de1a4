/*
 * Shows the device's media as a paged three-column grid and lets the user build the current
 * collage from it. A strip of selected thumbnails, each with its own delete button, mirrors the
 * collage's item list. Tapping a grid cell adds a copy of that item to the collage, and deleting a
 * strip entry removes the item again. Both paths mark the collage as changed, drop its frame and
 * clear every item's matrix. Taps are refused with a dialog once the collage holds maxItemCount
 * items, or when a non-premium user picks a second video.
 */
package com.lorreria.vidgrid.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorreria.vidgrid.adapter.PagingGalleryRecyclerAdapter;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.listener.OnItemClickListener;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.utils.ImageLoaderUtils;
import com.lorreria.vidgridfree.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_gallery)
public class GalleryFragment extends CollageFragment implements OnItemClickListener {
	@ViewById(R.id.mediaGrid)
	protected RecyclerView mediaGrid;
	@ViewById(R.id.galleryProgress)
	protected ProgressBar galleryProgress;
	@ViewById(R.id.selctedMedia)
	protected LinearLayout selectedMedia;
	@ViewById(R.id.emptyView)
	protected TextView emptyView;

	private PagingGalleryRecyclerAdapter adapter;
	/**
	 * This is the paging loader's own list, passed to the adapter as well, so a position reported
	 * by onItemClick indexes straight into it.
	 */
	private List<CollageItem> mCollageItems;
	private int selectedImageSize;
	/**
	 * Running counter used to number items as they are added. It starts at the collage's item
	 * count, rises by one on each add and falls by one on each removal.
	 */
	private int currentNumber;
	/**
	 * Cap from Collage.getMaximumCollageItems(). It stays 0 if that call throws SQLException.
	 */
	private int maxItemCount;

	@AfterViews
	protected void setupControls() {

		iabHelper = TheApp.getApp().getIabHelper();
		// If collage or its item list is null, the exception is swallowed and counting starts at
		// 0.
		try {
			currentNumber = collage.getItems().size();
		} catch (Exception e) {
		}
		try {
			maxItemCount = Collage.getMaximumCollageItems();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The same loader backs both the adapter and the isEmpty check below, so the grid and the
		// empty view agree.
		mCollageItems = TheApp.getApp().getMediaPagingLoader().getMediaItems();
		adapter = new PagingGalleryRecyclerAdapter(mCollageItems, galleryProgress, this);
		adapter.setLoader(TheApp.getApp().getMediaPagingLoader());
		mediaGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));
		mediaGrid.setAdapter(adapter);
		selectedImageSize = getResources().getDimensionPixelSize(R.dimen.gallery_selected_item_size);

		// The empty view is only ever shown here, never hidden again.
		if (TheApp.getApp().getMediaPagingLoader().isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		}
		// initialize selected media
		if (collage != null) {
			// Restores an existing selection: every item already in the collage gets a strip view
			// and a checked grid cell.
			for (CollageItem item : collage.getItems()) {
				addMediaItemView(item);
				adapter.setChecked(item, true);
			}
		}
	}

	private void addMediaItemView(final CollageItem item) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.item_gallery_selected, null);
		ImageView image = ButterKnife.findById(v, R.id.selectedImage);
		// Media items load with default options (null); any other item gets the options built for
		// its source path.
		ImageLoader.getInstance().displayImage("file://" + item.getThumbPath(), image,
				(item instanceof MediaCollageItem) ? null : ImageLoaderUtils.getImageLoaderOptionsExif(item.getSrcPath()));
		ImageButton deleteButton = ButterKnife.findById(v, R.id.buttonDelete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeMediaItemView(item);
				removeCollageItem(item);
				// The grid check is cleared only when the collage holds no more matching items, so
				// media added twice stays checked after one of its copies is deleted.
				if (getCollage().getItemsCount(item) == 0) {
					adapter.setChecked(item, false);
				}
			}

		});
		// The thumb path tag is how removeMediaItemView finds this view again; findViewWithTag
		// returns the first view whose tag matches.
		v.setTag(item.getThumbPath());
		selectedMedia.addView(v);
		// The size is set after addView because an item inflated with a null root has no
		// LayoutParams until the parent assigns default ones.
		int size = getResources().getDimensionPixelSize(R.dimen.gallery_selected_height);
		v.getLayoutParams().width = size;
		v.getLayoutParams().height = size;
		v.requestLayout();
	}

	private void removeMediaItemView(final CollageItem item) {
		final View v = selectedMedia.findViewWithTag(item.getThumbPath());
		selectedMedia.removeViewInLayout(v);
		selectedMedia.requestLayout();
		selectedMedia.invalidate();
	}

	private void addCollageItem(CollageItem addedItem) {
		currentNumber++;
		collage.getItems().add(addedItem);
		collage.setHasChanges(true);
		// Any change to the item list drops the collage frame and resets each item's matrix to
		// null.
		collage.setFrame(null);
		// For example, a collage that already holds 2 items numbers the new item 3.
		addedItem.setNumber(currentNumber);
		for (CollageItem item : collage.getItems()) {
			item.setMatrix(null);
		}
	}

	private void removeCollageItem(CollageItem removedItem) {
		// The remaining items keep the numbers they already had; only the counter moves.
		currentNumber--;
		collage.getItems().remove(removedItem);
		collage.setHasChanges(true);
		collage.setFrame(null);
		for (CollageItem item : collage.getItems()) {
			item.setMatrix(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(View v, int pos) {
		// The check is equality, so once the collage reaches the cap every further tap only shows
		// this dialog.
		if (collage.getItems().size() == maxItemCount) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.app_name);
			builder.setMessage(String.format(getString(R.string.alert_max_items_selected),
					maxItemCount));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			AlertDialog alert = builder.show();
			// Centres the message text, if the dialog exposes a message view.
			TextView tv = ButterKnife.findById(alert, android.R.id.message);
			if (tv != null) {
				tv.setGravity(Gravity.CENTER);
			}
		}
		else {
			final CollageItem item = mCollageItems.get(pos);
			// Non-premium users may hold exactly one video; picking a second one offers the
			// upgrade instead of adding it.
			if (item instanceof MediaCollageItem && collage.getVideoCount() == 1 && !TheApp.getApp().isPremium()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.alert_buy_full_vudeo_title);
				builder.setMessage(R.string.alert_buy_full_vudeo);
				// Cancel sits on the positive button and only dismisses; Buy, on the negative
				// button, starts iabHelper's upgrade flow.
				builder.setPositiveButton(android.R.string.cancel, null);
				builder.setNegativeButton(R.string.btn_buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iabHelper.startUpgradeFlow(getActivity());
					}

				});
				AlertDialog alert = builder.show();
				TextView tv = ButterKnife.findById(alert, android.R.id.message);
				if (tv != null) {
					tv.setGravity(Gravity.CENTER);
				}
			}
			else {
				adapter.setChecked(pos, true);
				// The visible holder is updated straight from the view's tag, so the check shows
				// without rebinding the grid.
				PagingGalleryRecyclerAdapter.ViewHolder holder = (PagingGalleryRecyclerAdapter.ViewHolder) v.getTag();
				holder.setChecked(adapter.isChecked(pos));
				addMediaItemView(item);
				// The collage receives a copy, so numbering and matrix resets never touch the
				// grid's own item.
				addCollageItem(item.copy());
			}
		}
	}

}
