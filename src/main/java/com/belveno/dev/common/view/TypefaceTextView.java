package com.belveno.dev.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceTextView extends TextView
{
	public TypefaceTextView(Context context)
	{
		super(context);
	}

	public TypefaceTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
