/*
 * Stores values by column and row in a hash map, so memory grows only with the filled cells; each
 * access builds a Coord key, whose equality comes from Point.
 */
package com.belveno.dev.common.view.twod;

import android.graphics.Point;

import java.util.HashMap;
import java.util.Map;

public class SparseMatrix<X>
{
	public SparseMatrix()
	{
	}

	public SparseMatrix(int widthHint)
	{
		this.widthHint = widthHint;
	}

	public X get(int col, int row)
	{
		return values.get(new Coord(col, row));
	}

	public void put(int col, int row, X x)
	{
		values.put(new Coord(col, row), x);
	}

	public void remove(int col, int row)
	{
		values.remove(new Coord(col, row));
	}

    ///////////////////////////////////

	private class Coord extends Point
	{
		public Coord(int col, int row)
		{
			super(col, row);
		}

		/**
		 * With the default hint of 100, column 2 and row 3 hash to 203.
		 */
		@Override public int hashCode()
		{
			return this.x * widthHint + this.y;
		}
	}

	private Map<Coord, X> values = new HashMap<Coord, X>();
	private int widthHint = 100;
}
