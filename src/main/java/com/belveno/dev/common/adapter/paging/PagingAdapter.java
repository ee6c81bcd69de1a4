/*
 * Adapts a list of items to list rows and, while a page is being fetched, adds one extra loading
 * row at the end. An attached IPagingLoader is told when the last row is drawn. It then calls
 * showLoadingIndicator and adds items, so the adapter and its loader hold references to each
 * other. Item views are inflated once, tagged with a view holder the subclass creates, and reused
 * through convertView.
 */
package com.belveno.dev.common.adapter.paging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belveno.dev.common.R;

import java.util.List;

public abstract class PagingAdapter<T> extends ArrayAdapter<T> {
	private IPagingLoader<T> loader;
	private boolean showLoadingView;
	private int itemViewResId;
	private int loadingViewResId;

	public PagingAdapter(Context context, List<T> objects, int itemViewResId) {
		this(context, objects, itemViewResId, DEFAULT_LOADING_RES_ID);
	}

	public PagingAdapter(Context context, List<T> objects, int itemViewResId,
			int loadingViewResId) {
		super(context, 0, objects);
		this.itemViewResId = itemViewResId;
		this.loadingViewResId = loadingViewResId;
	}

	private static final int DEFAULT_LOADING_RES_ID = R.layout.common_view_loading_item;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getCount includes the loading row when it is shown, so drawing the last position,
		// whether an item or the indicator, asks the loader for the next page.
		if (loader != null && position == getCount() - 1) {
			loader.onLastRowShown();
		}
		int viewType = getItemViewType(position);
		// ArrayAdapter reports one view type, so item rows are type 0 and the loading row is type
		// 1. Only item rows carry a holder in their tag.
		if (viewType < super.getViewTypeCount()) {
			if (convertView == null) {
				convertView = inflateView(viewType);
			}
			@SuppressWarnings("unchecked")
			PagingAdapterViewHolder<T> holder = (PagingAdapterViewHolder<T>) convertView
					.getTag();
			holder.setItem(getItem(position));
		} else {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(loadingViewResId, null);
			}
		}
		return convertView;
	}

	@SuppressLint("NewApi")
	public void setItems(List<T> items) {
		clear();
		// ArrayAdapter.addAll needs Honeycomb, so older versions add items one by one with change
		// notifications off and send a single notification at the end.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setNotifyOnChange(false);
			for (T item : items) {
				add(item);
			}
			notifyDataSetChanged();
		} else {
			addAll(items);
		}
	}

	/**
	 * The loader must be non-null. The old loader is detached first so it no longer updates this
	 * adapter, and the new one starts fetching the first page at once.
	 */
	public void setLoader(IPagingLoader<T> loader) {
		if (this.loader != null) {
			this.loader.setAdapter(null);
		}
		this.loader = loader;
		loader.setAdapter(this);
		loader.startLoadingNextPage();
	}

	public void showLoadingIndicator(boolean show) {
		// Notifying only on a real change avoids redundant list refreshes. getCount and
		// getItemViewType both read this flag.
		if (showLoadingView != show) {
			showLoadingView = show;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The extra position that getCount adds maps to the last view type, which is one above
		// ArrayAdapter's own types.
		if (showLoadingView && (position == getCount() - 1)) {
			return getViewTypeCount() - 1;
		}
		return super.getItemViewType(position);
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		return (showLoadingView ? count + 1 : count);
	}

	protected abstract PagingAdapterViewHolder<T> createViewHolder(
			int viewType, View view);

	protected int getItemViewResId(int viewType) {
		return itemViewResId;
	}

	protected View inflateView(int viewType) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(getItemViewResId(viewType), null);
		PagingAdapterViewHolder<T> holder = createViewHolder(viewType, view);
		// getView reads this tag back from recycled views, so every item view must be created
		// here.
		view.setTag(holder);
		return view;
	}

	public interface IPagingLoader<T> {
		public void setAdapter(PagingAdapter<T> adapter);

		public boolean isLoading();

		public boolean hasMore();

		public void startLoadingNextPage();

		public void onLastRowShown();

		public void reset();
	}

	protected abstract static class PagingAdapterViewHolder<T> {
		public abstract void setItem(T item);
	}
}
