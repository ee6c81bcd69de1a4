/*
 * Tracks page numbers for a PagingAdapter and fetches the next page in an AsyncTask when asked.
 * startLoadingNextPage sets isLoading and shows the indicator. The task's onPostExecute then
 * records the page and total through pageLoadingComplete, hides the indicator and appends the
 * items. reset cancels the running task and starts again from page 1.
 */
package com.belveno.dev.common.adapter.paging;

import android.os.AsyncTask;

import com.belveno.dev.common.network.result.PagerResult;
import com.belveno.dev.common.utils.TaskUtils;

import java.util.List;

public abstract class PagingLoader<T> implements PagingAdapter.IPagingLoader<T> {

	/**
	 * -1 means no page has loaded yet, so hasMore stays true until the first result sets the real
	 * total.
	 */
	private int totalPages = -1;
	private int lastLoadedpage = 0;

	private PagingAdapter<T> adapter;

	private AsyncTask<?, ?, ?> currentLoadPageTask;
	private boolean isLoading;
	protected int dataId;

	public PagingLoader() {

	}

	@Override
	public synchronized boolean isLoading() {
		return isLoading;
	}

	@Override
	public synchronized boolean hasMore() {
		// Example: with totalPages 3 and lastLoadedpage 3 this returns false, and a total of 0
		// also stops loading.
		return (totalPages == -1)
				|| (totalPages > 0 && lastLoadedpage < totalPages);
	}

	@Override
	public synchronized void startLoadingNextPage() {
		// The isLoading check keeps repeated last-row callbacks from starting overlapping tasks.
		// Pages are numbered from 1.
		if (adapter != null && hasMore() && !isLoading) {
			isLoading = true;
			getAdapter().showLoadingIndicator(true);
			execute(getLoadPageTask(lastLoadedpage + 1));
		}
	}

	@Override
	public synchronized void onLastRowShown() {
		startLoadingNextPage();
	}

	@Override
	public synchronized void reset() {
		totalPages = -1;
		lastLoadedpage = 0;
		if (currentLoadPageTask != null) {
			currentLoadPageTask.cancel(true);
		}
		// Clears isLoading and hides the indicator so that the restart below is not blocked.
		pageLoadingCancelled();
		if (adapter != null) {
			getAdapter().clear();
			startLoadingNextPage();
		}
	}

	@Override
	public void setAdapter(PagingAdapter<T> adapter) {
		this.adapter = adapter;
	}

	protected abstract LoadPageTask<Void, ?, ?> getLoadPageTask(int pageNumber);

	protected PagingAdapter<T> getAdapter() {
		return adapter;
	}

	protected void pageLoadingComplete(int lastLoadedpage, int totalPages) {
		currentLoadPageTask = null;
		if (adapter != null) {
			// The loading flag is cleared only while an adapter is attached.
			isLoading = false;
			getAdapter().showLoadingIndicator(false);
		}
		this.lastLoadedpage = lastLoadedpage;
		this.totalPages = totalPages;
	}

	protected void pageLoadingCancelled() {
		pageLoadingComplete(lastLoadedpage, totalPages);
	}

	protected abstract class LoadPageTask<Param, Progress, Result extends PagerResult>
			extends AsyncTask<Param, Progress, Result> {

		protected abstract List<T> getItemList(Result result);

		@Override
		protected void onPostExecute(Result result) {
			// This runs on the UI thread. A null result keeps the page counters and only ends the
			// loading state.
			if (result != null) {
				pageLoadingComplete(result.getPage(), result.getTotal_pages());
				List<T> items = getItemList(result);
				if (items != null && items.size() > 0 && getAdapter() != null) {
					getAdapter().addAll(items);
				}
			} else {
				pageLoadingCancelled();
			}
		}
	}

	protected <P, A extends AsyncTask<P, ?, ?>> void execute(A task,
			P... params) {
		// Stored so that reset can cancel it.
		currentLoadPageTask = task;
		TaskUtils.execute(task, params);
	}
}
