/*
 * Base for grid views that recycle cell views while scrolling: the adapter supplies cell counts,
 * new views and their data, while subclasses map a scroll offset to the visible cell range and
 * give each cell's position. On every scroll change, views outside the range are hidden and
 * pooled, and each empty visible cell takes a pooled view or a new one, is placed and is bound.
 * Each view carries a Tag with its cell, and viewsMatrix maps cells back to views.
 */
package com.belveno.dev.common.view.twod;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.belveno.dev.common.R;
import com.belveno.dev.common.view.AbsLayoutParams;
import com.belveno.dev.common.view.twod.adapter.TwoDAdapterBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TwoDGridViewBase extends TwoDScrollView
{
	protected abstract Rect getVisibleCells(int scrollX, int scrollY);
	protected abstract AbsLayoutParams getCellLayoutParams(int i, int j);

	///////////////////////////////////////////

	public TwoDGridViewBase(Context context)
	{
		this(context, null);
	}

	public TwoDGridViewBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdapter(TwoDAdapterBase adapter)
	{
		this.adapter = adapter;
		cellsHorizontal = adapter.getCellsHorizontal();
		cellsVertical = adapter.getCellsVertical();

		// Starts with an empty cell map and empty view pools for the new adapter.
		reset();

		// fill the visible cells later, from the message queue, once the view has been placed
		post(new Runnable() 
		{
			public void run()
			{
				onScrollChanged(0, 0, 0, 0);
			}
		});
	}

	public void refreshViewData()
	{
		// Rebinds every view now on screen in place, without moving or recycling any of them.
		for (View usedView : usedViews)
		{
			TwoDGridViewBase.Tag tag = (TwoDGridViewBase.Tag) usedView.getTag(TAG_KEY);
			adapter.setViewData(usedView, tag.x, tag.y);
		}
	}

    //////////////////////////////////////////////////

	@Override protected final void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if (adapter == null)
			return;

		Rect r = getVisibleCells(l, t);
		int left = r.left;
		int top = r.top;
		int right = r.right;
		int bottom = r.bottom;

		Iterator<View> i = usedViews.iterator();
		while (i.hasNext()) 
		{
			View view = i.next();
			TwoDGridViewBase.Tag tag = (TwoDGridViewBase.Tag) view.getTag(TAG_KEY);

			// A view outside the new range is freed: its tag is reset to -1 and it goes to the
			// pool instead of being removed from the layout.
			if (tag.x < left || tag.x > right || tag.y < top || tag.y > bottom)
			{
				viewsMatrix.remove(tag.x, tag.y);
				tag.x = -1;
				tag.y = -1;
				view.setVisibility(View.GONE);
				unusedViews.add(view);
				i.remove();
			}
		}

		for (int j = left; j <= right; j++)
			for (int k = top; k <= bottom; k++)
			{
				View view = viewsMatrix.get(j, k);
				// Cells that already hold a view are skipped, so an unchanged range causes no
				// rebinding.
				if (view == null)
				{
					if (unusedViews.size() > 0)
					{
						view = unusedViews.get(0);
						unusedViews.remove(0);
						view.setVisibility(View.VISIBLE);
					}
					else
					{
						// Only freshly created views get a Tag and are added to the frame layout;
						// pooled views already have both.
						view = adapter.createView();
						Tag tag = new Tag();
						view.setTag(TAG_KEY, tag);
						frameLayout.addView(view);
					}
					usedViews.add(view);
					TwoDGridViewBase.Tag tag = (TwoDGridViewBase.Tag) view.getTag(TAG_KEY);

					tag.x = j;
					tag.y = k;
					viewsMatrix.put(tag.x, tag.y, view);

					AbsLayoutParams params = getCellLayoutParams(j, k);
					view.setLayoutParams(params);
					adapter.setViewData(view, j, k);
				}
			}
	}

	private void reset()
	{
		viewsMatrix = new SparseMatrix<View>(cellsHorizontal);
		usedViews = new ArrayList<View>(); 
		unusedViews = new ArrayList<View>();

		if (frameLayout != null)
			removeAllViews();
	}

	protected TwoDAdapterBase adapter;
	private SparseMatrix<View> viewsMatrix;
	private List<View> usedViews;
	private List<View> unusedViews;
	protected int cellsHorizontal;
	protected int cellsVertical;
	protected FrameLayout frameLayout;
	private static final int TAG_KEY = R.id.common_twod_grid_view_tag;

    private static class Tag
	{
		int x = -1;
		int y = -1;
	}
}
