/*
 * Draws a circular progress indicator: the percentage as centered white text and, when above zero,
 * a stroked arc that starts at the top and sweeps clockwise. Callers set the percentage, which
 * triggers a redraw, and the paints and sizes come from dimension resources at construction. In
 * the layout editor, setup and drawing are skipped.
 */
package com.lorreria.vidgrid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorreria.vidgridfree.R;

public class ProgressView extends View {

	private static final int PROGRESS_COLOR = Color.WHITE;
	private static final int START_ANGLE = -90;

	private Paint progressPaint;
	private Paint textPaint;

	private int progressWidth;
	private int textSize;
	
	private int currentProgressPercent;


	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressView(Context context) {
		super(context);
		init();
	}

	@SuppressLint({ "DrawAllocation", "DefaultLocale" })
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Paints are never created in edit mode, so drawing must stop here too or the null paints
		// would be used.
		if (isInEditMode()) {
			return;
		}

		// draw text
		String text = String.format("%d %%", currentProgressPercent);
		int xPos = (int) ((canvas.getWidth() - textPaint.measureText(text)) / 2);
		// The baseline is shifted by half of descent plus ascent so the text is vertically
		// centered instead of sitting on the midline.
		int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;
		canvas.drawText(text, xPos, yPos, textPaint); 

		if (currentProgressPercent > 0) {

			// Insetting by half the stroke width keeps the stroke, which is centered on the oval
			// edge, inside the view bounds.
			float delta = (float)progressWidth / 2;
			final RectF oval = new RectF(delta, delta, getWidth() - delta, getHeight() - delta);

			canvas.drawArc(oval, START_ANGLE, getCurrentAngle(), false, progressPaint);
		}
	}

	public int getCurrentProgressPercent() {
		return currentProgressPercent;
	}

	public void setCurrentProgressPercent(int currentProgressPercent) {
		this.currentProgressPercent = currentProgressPercent;
		invalidate();
	}

	private void init() {

		if (isInEditMode()) {
			return;
		}

		Context context = getContext();
		progressWidth = context.getResources().getDimensionPixelSize(R.dimen.progress_width);
		textSize = context.getResources().getDimensionPixelSize(R.dimen.progress_textSize);

		// text paint
		textPaint = new Paint();
		textPaint.setColor(PROGRESS_COLOR);
		textPaint.setTextSize(textSize);

		// progress paint
		progressPaint = new Paint();
		progressPaint.setColor(PROGRESS_COLOR);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(progressWidth);
		progressPaint.setAntiAlias(true);
	}

	private int getCurrentAngle() {
		// Integer math truncates: 25 gives 90 degrees, 33 gives 118, and values over 100 exceed a
		// full circle.
		return currentProgressPercent * 360 / 100;
	}
}
