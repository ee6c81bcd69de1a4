/*
 * Layout params that pin a FrameLayout child to its top-left corner, so its left and top margins
 * act as absolute pixel coordinates.
 */
package com.belveno.dev.common.view;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.widget.FrameLayout;

// allow position by setting margins
@SuppressLint("ViewConstructor")
public class AbsLayoutParams extends FrameLayout.LayoutParams
{
	public AbsLayoutParams(int width, int height, int left, int top)
	{
		super(width, height);
		leftMargin = left;
		topMargin = top;
		gravity = Gravity.LEFT | Gravity.TOP;
	}
}
