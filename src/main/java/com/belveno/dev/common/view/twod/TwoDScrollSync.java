/*
 * Links several TwoDScrollView instances so scrolling one moves the others: each added view gets a
 * listener, and each change is pushed to every other view on the axes the scrolled view is marked
 * as a source for.
 */
package com.belveno.dev.common.view.twod;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TwoDScrollSync
{
	public void addView(TwoDScrollView view, boolean isXSyncSource, boolean isYSyncSource)
	{
		holders.add(new Holder(view, isXSyncSource, isYSyncSource));
	}

    ///////////////////////////////////////////

	private void syncViews(View view, int x, int y)
	{
		for (Holder holder : holders)
			if (holder.view != view)
				syncView(holder.view, x, y);
	}

	// a -1 param keeps the view's current scroll on that axis
    private void syncView(TwoDScrollView view, int x, int y)
	{
		view.forceScrollTo(x == -1 ? view.getScrollX() : x, y == -1 ? view.getScrollY() : y);
	}

	private class Holder
	{
		TwoDScrollView view;
		boolean isXSyncSource;
		boolean isYSyncSource;

		Holder(final TwoDScrollView view, final boolean isXSyncSource, final boolean isYSyncSource)
		{
			this.view = view;
			this.isXSyncSource = isXSyncSource;
			this.isYSyncSource = isYSyncSource;

			view.setListener(new TwoDScrollView.Listener()
			{
				@Override public void onScrollChanged(int top, int left)
				{
					// A view that is not a source on an axis passes -1, so the others keep their
					// own offset on that axis.
					syncViews(Holder.this.view,
						!Holder.this.isXSyncSource ? -1 : left,
						!Holder.this.isYSyncSource ? -1 : top);
				}
			});
		}
	}

	private List<Holder> holders = new ArrayList<Holder>();
}
