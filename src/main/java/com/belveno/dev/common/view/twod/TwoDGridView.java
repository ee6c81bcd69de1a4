/*
 * A grid with uniform cell sizes taken from the adapter: it sizes one FrameLayout child to hold
 * all cells and turns the scroll offset into a cell range by integer division.
 */
package com.belveno.dev.common.view.twod;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belveno.dev.common.view.AbsLayoutParams;
import com.belveno.dev.common.view.twod.adapter.TwoDAdapter;

public class TwoDGridView extends TwoDGridViewBase
{
	public TwoDGridView(Context context)
	{
		this(context, null);
	}

	public TwoDGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdapter(TwoDAdapter adapter)
	{
		// The base call must run first because it sets the cell counts used below for the minimum
		// size.
		super.setAdapter(adapter);
		cellWidth = adapter.getCellWidth();
		cellHeight = adapter.getCellHeight();

		frameLayout = new FrameLayout(getContext());
		frameLayout.setMinimumWidth(cellWidth * cellsHorizontal);
		frameLayout.setMinimumHeight(cellHeight * cellsVertical);
		addView(frameLayout);
	}

    /////////////////////////////////////////////

	@Override protected Rect getVisibleCells(int scrollX, int scrollY)
	{
		// For example, scrollX 250, width 480 and cell width 100 give columns 2 to 7; right and
		// bottom are then clamped to the last cell.
		int left = scrollX / cellWidth;
		int top = scrollY / cellHeight;
		int right = (scrollX + getWidth()) / cellWidth;
		int bottom = (scrollY + getHeight()) / cellHeight;

		if (right >= cellsHorizontal)
			right = cellsHorizontal - 1;
		if (bottom >= cellsVertical)
			bottom = cellsVertical - 1;

		return new Rect(left, top, right, bottom);
	}

	@Override
	protected AbsLayoutParams getCellLayoutParams(int i, int j)
	{
		int left = i * cellWidth;
		int top = j * cellHeight;
		return new AbsLayoutParams(cellWidth, cellHeight, left, top);
	}

	private int cellWidth;
	private int cellHeight;
}
