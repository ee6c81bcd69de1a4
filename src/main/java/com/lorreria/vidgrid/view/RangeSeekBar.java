package com.lorreria.vidgrid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from an absolute minimum to an absolute maximum with two thumbs that pick a range in it.
 * Dragging a thumb reports the new range when the finger lifts.
 */
public class RangeSeekBar<T extends Number> extends View {

	private static final float THUMB_RADIUS_DP = 12f;
	private static final float LINE_HEIGHT_DP = 4f;
	private static final int LINE_COLOR = Color.GRAY;
	private static final int RANGE_COLOR = 0xFF2196F3;

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private enum Thumb {
		MIN, MAX
	}

	private final T absoluteMinValue;
	private final double absoluteMin;
	private final double absoluteMax;
	/**
	 * The selected range as fractions of the bar, 0 to 1.
	 */
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;
	private final float thumbRadius;
	private final float lineHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Thumb pressedThumb;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMin = absoluteMinValue.doubleValue();
		this.absoluteMax = absoluteMaxValue.doubleValue();
		float density = getResources().getDisplayMetrics().density;
		thumbRadius = THUMB_RADIUS_DP * density;
		lineHeight = LINE_HEIGHT_DP * density;
	}

	public void setSelectedMinValue(T value) {
		normalizedMinValue = valueToNormalized(value);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMaxValue = valueToNormalized(value);
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double valueToNormalized(T value) {
		return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
	}

	/**
	 * Rounds to the type of the bar's values, so an Integer bar gives Integers.
	 */
	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
		Number result;
		if (absoluteMinValue instanceof Integer) {
			result = (int) Math.round(value);
		} else if (absoluteMinValue instanceof Long) {
			result = Math.round(value);
		} else if (absoluteMinValue instanceof Float) {
			result = (float) value;
		} else {
			result = value;
		}
		return (T) result;
	}

	/**
	 * The thumbs' centres run from one thumb radius to the width less one thumb radius.
	 */
	private float normalizedToScreen(double normalized) {
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double screenToNormalized(float x) {
		double normalized = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
		return Math.min(1d, Math.max(0d, normalized));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) Math.ceil(2 * thumbRadius), heightMeasureSpec));
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);

		paint.setColor(LINE_COLOR);
		canvas.drawRect(thumbRadius, y - lineHeight / 2, getWidth() - thumbRadius, y + lineHeight / 2, paint);
		paint.setColor(RANGE_COLOR);
		canvas.drawRect(minX, y - lineHeight / 2, maxX, y + lineHeight / 2, paint);
		canvas.drawCircle(minX, y, thumbRadius, paint);
		canvas.drawCircle(maxX, y, thumbRadius, paint);
	}

	/**
	 * A touch takes the nearer thumb (with both in one place, the one on the side touched) to the
	 * finger; a thumb stops at the other one. The range is reported when the finger lifts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			float minX = normalizedToScreen(normalizedMinValue);
			float maxX = normalizedToScreen(normalizedMaxValue);
			float toMin = Math.abs(x - minX);
			float toMax = Math.abs(x - maxX);
			pressedThumb = (toMin < toMax || (toMin == toMax && x < minX)) ? Thumb.MIN : Thumb.MAX;
			moveThumb(x);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != null)
				moveThumb(x);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != null) {
				pressedThumb = null;
				if (listener != null)
					listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMinValue),
							normalizedToValue(normalizedMaxValue));
			}
			break;
		}
		return true;
	}

	private void moveThumb(float x) {
		double normalized = screenToNormalized(x);
		if (pressedThumb == Thumb.MIN)
			normalizedMinValue = Math.min(normalized, normalizedMaxValue);
		else
			normalizedMaxValue = Math.max(normalized, normalizedMinValue);
		invalidate();
	}
}
