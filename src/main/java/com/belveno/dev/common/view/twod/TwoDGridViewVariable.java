/*
 * A grid with per-column widths and per-row heights: setAdapter builds prefix-sum tables of cell
 * edges, which size the content frame, locate the visible cells by binary search and give each
 * cell's offset and size.
 */
package com.belveno.dev.common.view.twod;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belveno.dev.common.view.AbsLayoutParams;
import com.belveno.dev.common.view.twod.adapter.TwoDAdapterVariable;

import java.util.Arrays;

public class TwoDGridViewVariable extends TwoDGridViewBase
{
	public TwoDGridViewVariable(Context context)
	{
		this(context, null);
	}

	public TwoDGridViewVariable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdapter(TwoDAdapterVariable adapter)
	{
		super.setAdapter(adapter);

		// One extra entry holds the total; for example widths 50, 80 and 70 give edges 0, 50, 130,
		// 200.
		cellLeft = new int[cellsHorizontal + 1];
		int accumulator = 0;
		for (int i = 0; i < cellsHorizontal; i++)
		{
			cellLeft[i] = accumulator;
			accumulator += adapter.getCellWidth(i);
		}
		cellLeft[cellsHorizontal] = accumulator;

		cellTop = new int[cellsVertical + 1];
		accumulator = 0;
		for (int i = 0; i < cellsVertical; i++)
		{
			cellTop[i] = accumulator;
			accumulator += adapter.getCellHeight(i);
		}
		cellTop[cellsVertical] = accumulator;

		frameLayout = new FrameLayout(getContext());
		frameLayout.setMinimumWidth(cellLeft[cellsHorizontal]);
		frameLayout.setMinimumHeight(cellTop[cellsVertical]);
		addView(frameLayout);

	}

	//////////////////////////////////////

	@Override protected Rect getVisibleCells(int scrollX, int scrollY)
	{
		int left = Arrays.binarySearch(cellLeft, scrollX); // will find the searched element
		if (left < 0)
			left = -(left + 1) - 1; // will find the nearest left neighbor
		int top = Arrays.binarySearch(cellTop, scrollY);
		if (top < 0)
			top = -(top + 1) - 1; // will find the nearest left neighbor
		// The right and bottom edges use the last visible pixel, so a cell that starts exactly at
		// the view's edge is not included; with the edges above, scrollX 60 and width 70 search
		// 129 and land in column 1.
		int right = Arrays.binarySearch(cellLeft, scrollX + getWidth() - 1);
		if (right < 0)
			right = -(right + 1) - 1;
		int bottom = Arrays.binarySearch(cellTop, scrollY + getHeight() - 1);
		if (bottom < 0)
			bottom = -(bottom + 1) - 1;
		// A search at or past the total yields the index of the extra final entry, so the range is
		// clamped to the last real cell.
		if (right >= cellsHorizontal)
			right = cellsHorizontal - 1;
		if (bottom >= cellsVertical)
			bottom = cellsVertical - 1;
		return new Rect(left, top, right, bottom);
	}

	@Override protected AbsLayoutParams getCellLayoutParams(int i, int j)
	{
		// Indexes outside the grid get a zero-size cell.
		if (i < cellLeft.length - 1 && j < cellTop.length - 1)
			return new AbsLayoutParams(cellLeft[i + 1] - cellLeft[i],
				cellTop[j + 1] - cellTop[j], cellLeft[i], cellTop[j]);
		else
			return new AbsLayoutParams(0, 0, 0, 0); // cell outside the known grid
	}

	private int cellLeft[];
	private int cellTop[];
}
