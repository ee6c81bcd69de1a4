/*
 * A horizontal slider that draws a progress bitmap as its track and a thumb bitmap over it,
 * mapping a float value between minValue and maxValue in fixed steps. init reads the range, value,
 * default, step and track drawable from XML attributes, then decodes both bitmaps and caches their
 * sizes. onDraw turns the value into the thumb position and records the thumb's bounds, which
 * onTouchEvent uses to decide whether a press starts a drag. Values set by touch or by code go
 * through setValue, which redraws and notifies the listener.
 */
package com.lorreria.vidgrid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorreria.vidgridfree.R;

public class AdjustSeekBar extends View{
	private Bitmap thumbBmp;
	private Bitmap progressBmp;
	private Paint paint;
	/**
	 * These field defaults apply only when the view is built without attributes; otherwise init
	 * replaces them all.
	 */
	private float maxValue = 10f;
	private float minValue = -10f;
	private float defaultValue;
	private float value;
	private float step = 0.1f;
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * Thumb centre in pixels, recomputed on every draw.
	 */
	private float curX;
	/**
	 * Thumb bounds from the last draw; only onDraw sets it, and the press test in onTouchEvent
	 * reads it.
	 */
	private RectF curRect;
	private float touchX;
	/**
	 * True while a drag that began on the thumb is in progress; it decides whether move events
	 * change the value and whether the release jumps to the touch point.
	 */
	private boolean isMoving = false;
	private OnSeekBarChangeListener onSeekBarChangeListener;
	private int progressDrawable = R.drawable.seek_bar_progress;
	private int progressHeight;
	
	public AdjustSeekBar(Context context) {
		super(context);
		init(context, null);
	}
	
	public AdjustSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public AdjustSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	
	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// halfThumb is half the thumb width, found by integer division. The track runs from
		// halfThumb to width - halfThumb, so the thumb always stays inside the view.
		float halfThumb = thumbWidth / 2;
		float stepX = getStepX();
		
		// The ends are pinned to the exact track edges so the truncated step count cannot leave
		// the thumb short of them. Example: range -1 to 1, step 0.1, width 220, thumb 20: value 0
		// gives count 10 and x = 10 * 10 + 10 = 110, the centre.
		if (value == maxValue)
			curX = getWidth() - halfThumb;
		else if (value == minValue)
			curX = halfThumb;
		else
			curX = getCountValue() * stepX + halfThumb;
		
		
		// The whole progress bitmap is stretched across the track and centred vertically; the
		// thumb is drawn from the top, since onMeasure makes the view exactly as tall as the
		// thumb.
		Rect src = new Rect(0, 0, progressBmp.getWidth(), progressHeight);
		RectF dst = new RectF(halfThumb, (getHeight()-progressHeight)/2, getWidth() - halfThumb, (getHeight()+progressHeight)/2);
		canvas.drawBitmap(progressBmp, src, dst, paint);
		canvas.drawBitmap(thumbBmp, curX - halfThumb, 0, paint);
		curRect = new RectF(curX - halfThumb, 0, curX + halfThumb, thumbHeight);
	}
	
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AdjustSeekBar);
            if (arr != null){
            	// These defaults replace the field initialisers only when attrs is present.
            	// defaultValue falls back to the minValue just read.
            	minValue = arr.getFloat(R.styleable.AdjustSeekBar_minValue, -1);
            	maxValue = arr.getFloat(R.styleable.AdjustSeekBar_maxValue, 1);
            	value = arr.getFloat(R.styleable.AdjustSeekBar_value, 0);
            	defaultValue = arr.getFloat(R.styleable.AdjustSeekBar_defaultValue, minValue);
            	progressDrawable = arr.getResourceId(R.styleable.AdjustSeekBar_progressDrawable, R.drawable.seek_bar_progress);
            	step = arr.getFloat(R.styleable.AdjustSeekBar_step, 0.1f);
            	arr.recycle();
            }
        }
		
		// The thumb image is fixed and only the track drawable can be configured; sizes are cached
		// because drawing, measuring and touch mapping all use them.
		thumbBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.slider_top);
		progressBmp = BitmapFactory.decodeResource(this.getResources(), progressDrawable);
		thumbWidth = thumbBmp.getWidth();
		thumbHeight = thumbBmp.getHeight();
		progressHeight = progressBmp.getHeight();
		
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is forced to the thumb bitmap height whatever the layout asks for, while the
		// width follows the parent's spec.
		int height =  MeasureSpec.makeMeasureSpec(thumbHeight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press starts a drag only if it lands on the thumb as last drawn. After a press
		// elsewhere the release sets the value at the release point, so a tap jumps the thumb
		// there. Every event is consumed.
		switch (event.getAction() & MotionEvent.ACTION_MASK) { 
		case MotionEvent.ACTION_DOWN: 
			if (inRect(curRect, event.getX(), event.getY())) {
				isMoving = true;
				touchX = event.getX();
			}
			break;
		case MotionEvent.ACTION_MOVE: 
			if (isMoving) {
				setValue(getValueFromEvent(event));
			}
			break; 
		case MotionEvent.ACTION_UP:
			float val = getValueFromEvent(event);
			if (!isMoving)
				setValue(val);
			// afterValueChange fires on every release, even when the value did not change, and
			// after any onValueChange raised by setValue.
			if (this.onSeekBarChangeListener != null)
				this.onSeekBarChangeListener.afterValueChange(this);
			isMoving = false;
		}
		return true;
	}
	
	private float getValueFromEvent(MotionEvent event) {
		float res;
		// Touches within half a thumb of either edge snap to the exact ends, matching the pinning
		// in onDraw.
		if (event.getX() >= getWidth() - (thumbWidth / 2f))
			res = maxValue;
		else if (event.getX() <= thumbWidth / 2f){
			Log.d("Adjust", String.format("Border: x=%.2f, w = %.2f", event.getX(), thumbWidth /2f));
			res = minValue;
		}
		else
			res = getValueFromPos(event.getX());
		return res;
	}
		
	
	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
		invalidate();
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		setValue(value, true);
	}
	
	public void setValue(float value, boolean usecallback) {
		// An equal value is ignored, so neither a redraw nor a callback happens.
		if (this.value != value){
			this.value = value;
			invalidate();
			if (usecallback && this.onSeekBarChangeListener != null)
				this.onSeekBarChangeListener.onValueChange(this);
		}
	}
	
	private boolean inRect(RectF r, float x, float y) {
		return (x >= r.left && x <= r.right) && (y >= r.top && y <= r.bottom);
	}
	
	private float getValueFromPos(float x){
		float res;
		// Positions are floored to the step at or below x, so a touch between two steps rounds
		// toward minValue.
		if (x >= getWidth() - (thumbWidth / 2))
			res = maxValue;
		else {
			// Example: min -1, max 1, step 0.1, width 220 and thumb 20 give stepX 10. Then x = 65
			// gives count 5, so the value is -0.5.
			int count = (int) ((x - thumbWidth / 2) / getStepX());
			res = minValue + step * count;
		}
		return res;
	}
	
	private float getStepX(){
		// Whole steps in the range, truncated: -1 to 1 with step 0.1 gives 20, and a 220-pixel
		// view with a 20-pixel thumb then gives 10 pixels per step.
		int stepCount = (int) ((maxValue - minValue) / step);
		float res = 1f*(getWidth()-thumbWidth)/stepCount;
		return res;
	}

	public void setOnSeekBarChangeListener(
			OnSeekBarChangeListener onSeekBarChangeListener) {
		this.onSeekBarChangeListener = onSeekBarChangeListener;
	}
	
	public int getCountValue() {
		// Steps from minValue up to value, truncated; abs keeps the count non-negative.
		int res = (int) Math.abs(((value - minValue) / step));
		return res;
	}
	
	public void reset() {
		// Goes through setValue, so the listener hears onValueChange when the value differs;
		// resetWithoutCallback below sets the field and redraws only.
		setValue(defaultValue);
	}
	
	public void resetWithoutCallback() {
		this.value = defaultValue;
		invalidate();
	}

	/**
	 * onValueChange fires for each change during a drag or a programmatic set; afterValueChange
	 * fires once per touch release.
	 */
	public interface OnSeekBarChangeListener{
		
		void afterValueChange(AdjustSeekBar adjustSeekBar);

		void onValueChange(AdjustSeekBar adjustSeekBar);
	}

}
