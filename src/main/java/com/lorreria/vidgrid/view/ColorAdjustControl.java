/*
 * Draws and handles a two-axis color picker. A horizontal hue bar runs across the middle, with hue
 * falling from left to right between its ends. At the thumb's x, a vertical line runs from black
 * at the top through the pure hue to white at the bottom. Touches turn x into hue and y into a
 * saturation/value number in 0..2, which calcCurrentHSV converts and setCurrentColor reports to
 * the listener. onDraw maps the values back to place the thumb and stores that position for the
 * touch tests.
 */
package com.lorreria.vidgrid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorreria.vidgrid.utils.BitmapUtils;
import com.lorreria.vidgridfree.R;

public class ColorAdjustControl extends View {
	/**
	 * Stroke width in pixels of the hue bar and the vertical gradient line.
	 */
	private static final int DEFAULT_SLIDER_WIDTH = 4;
	/**
	 * Extra pixels around the thumb that still count as touching it.
	 */
	private static final int THUMB_PADDING = 5;
	private Bitmap thumb;
	private Bitmap hue;
	private Bitmap grayHue;
	private Paint paint;
	private int sliderWidth = DEFAULT_SLIDER_WIDTH;
	private int currentColor = Color.BLUE;
	private float currentHue = 180;
	/**
	 * Vertical value in 0..2: 0 at the bottom (white), 1 in the middle (full hue), 2 at the top
	 * (black).
	 */
	private float currentSV = 1.0f;
	private float[] currentHSV = new float[3];
	private boolean moving;
	private boolean grayscaleMode;
	/**
	 * Thumb centre set in onDraw; the touch tests read it, so they use the last drawn frame.
	 */
	private float curX;
	private float curY;
	private OnColorChangedListener callback;
	/**
	 * Inset at both ends of each axis so the thumb stays inside the view.
	 */
	private float halfThumb;

	public ColorAdjustControl(Context context) {
		super(context);
		init();
	}

	public ColorAdjustControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorAdjustControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw hue progress
		int halfHeight = getHeight() / 2;
		int halfSlider = sliderWidth / 2;

		curX = hueToX();
		curY = SVToY();
		Bitmap barBitmap = grayscaleMode ? grayHue : hue;

		canvas.drawBitmap(barBitmap, new Rect(0, 0, barBitmap.getWidth(), barBitmap.getHeight()),
				new RectF(halfThumb, halfHeight - halfSlider, getWidth()
						- halfThumb, halfHeight + halfSlider), paint);

		// draw saturation/value line
		if (!grayscaleMode) {
			// Gradient stops match yToSV: black at the top, pure hue in the middle, white at the
			// bottom.
			int[] colors = { Color.BLACK, getCurrentMainColor(), Color.WHITE };
			Shader linGrad = new LinearGradient(curX, halfThumb, curX,
					getHeight() - halfThumb, colors, null, Shader.TileMode.REPEAT);
			paint.setShader(linGrad);
			canvas.drawLine(curX, halfThumb, curX, getHeight() - halfThumb, paint);
		}

		// draw thumb
		paint.setShader(null);
		canvas.drawBitmap(thumb, curX - halfThumb, curY - halfThumb, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Down on the thumb starts a drag, on the bar it jumps the hue, and on the line it jumps
		// the value unless grayscale. Anywhere else returns false, so the rest of that gesture is
		// not delivered here.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (isThumbTouched(ev)) {
				moving = true;
			} else if (isHueTouched(ev)) {
				currentHue = xToHue(ev.getX());
				calcCurrentHSV();
				setCurrentColor(Color.HSVToColor(currentHSV));
				invalidate();
			} else if (isSVTouched(ev) && !grayscaleMode) {
				// saturation/value
				currentSV = yToSV(ev.getY());
				calcCurrentHSV();
				setCurrentColor(Color.HSVToColor(currentHSV));
				invalidate();
			} else {
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (moving) {
				currentHue = xToHue(ev.getX());
				if (!grayscaleMode) {
					currentSV = yToSV(ev.getY());
				}
				calcCurrentHSV();
				setCurrentColor(Color.HSVToColor(currentHSV));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			moving = false;
			break;
		}

		return true;
	}

	private void init() {
		thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.slider_top);
		hue = BitmapFactory.decodeResource(getResources(),
				R.drawable.color_seek_bar_progress);
		grayHue = BitmapFactory.decodeResource(getResources(),
				R.drawable.grayscale_hue);
		halfThumb = thumb.getWidth() / 2;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(sliderWidth);
		// Fills currentHSV from the default color so the array is valid before the first touch.
		Color.colorToHSV(currentColor, currentHSV);
	}

	private int getCurrentMainColor() {
		float[] hsv = { currentHue, 1, 1 };
		int res = Color.HSVToColor(hsv);

		if (grayscaleMode) {
			res = BitmapUtils.getGrayscaleColor(res);
		}

		return res;
	}

	private float hueToX() {
		float x;
		if (currentHue == 360) {
			x = getWidth() - halfThumb;
		} else if (currentHue == 0) {
			x = halfThumb;
		} else {
			float delta = (getWidth() - thumb.getWidth()) / 360f;
			x = halfThumb + delta * (360f - currentHue);
		}
		return x;
	}

	private float xToHue(float x) {
		float h;
		// With width 400 and thumb 40, x 200 gives delta 1 and hue 180. x at or past d gives 360.
		float d = getWidth() - halfThumb;
		if (x <= halfThumb) {
			h = 0;
		} else if (x >= d) {
			Log.d("AdjustHue", String.format("x=%.2f d=%.2f h=%d", x, d, 360));
			h = 360f;
		} else {
			float delta = (getWidth() - thumb.getWidth()) / 360f;
			h = 360f - (x - halfThumb) / delta;
			if (h < 0) {
				h = 360f;
			} else {
				Log.d("AdjustHue", String.format("x=%.2f d=%.2f h=%.2f", x, d,
						h));
			}
		}

		return h;
	}

	/**
	 * Inverse of yToSV. Example: height 200 and thumb 40 give y = 180 - 160 * sv / 2, so sv 0.5
	 * lands at y 140.
	 */
	private float SVToY() {
		int h = getHeight();
		float y;
		if (currentSV == 1) {
			y = h / 2f; // * middle
		} else if (currentSV == 0) {
			y = h - halfThumb; // * bottom
		} else if (currentSV == 2) {
			y = halfThumb; // * top
		} else {
			y = (h - halfThumb) - ((h - thumb.getHeight()) * currentSV / 2); // * value
		}

		return y;
	}

	/**
	 * Example with height 200 and thumb 40: y 60 gives 2 * (180 - 60) / 160 = 1.5, between the
	 * middle and the black top.
	 */
	private float yToSV(float y) {
		float sv;
		if (y <= halfThumb) {
			sv = 2f; // * top
		} else if ((int) y == getHeight() / 2) {
			sv = 1f; // * middle
		} else if (y >= (getHeight() - halfThumb)) {
			sv = 0f; // * bottom
		} else {
			sv = 2f * (getHeight() - halfThumb - y) / (getHeight() - thumb.getHeight()); // * value
		}

		return sv;
	}

	public int getCurrentColor() {
		return currentColor;
	}

	/**
	 * Only a real change repaints and notifies, so repeating the same color during a drag sends no
	 * callback.
	 */
	public void setCurrentColor(int currentColor) {
		if (this.currentColor != currentColor) {
			this.currentColor = currentColor;
			invalidate();
			if (callback != null) {
				callback.onColorChanged(currentColor, currentHSV, grayscaleMode);
			}
		}
	}

	/**
	 * Reverses calcCurrentHSV. Example: HSV (200, 1, 0.25) gives sv 1.75, and (200, 0.4, 1) gives
	 * 0.4. The passed array is kept as the field, so later touches write into it.
	 */
	public void initColor(int currentColor, float[] currentHSV,
			boolean grayscaleMode) {
		this.currentColor = currentColor;
		this.currentHSV = currentHSV;
		this.currentHue = this.currentHSV[0];
		if (currentHSV[1] == 1) {
			this.currentSV = 2 - this.currentHSV[2];
		} else {
			this.currentSV = this.currentHSV[1];
		}

		// White would otherwise map to 0, the bottom; it is placed at the middle instead.
		if (currentColor == Color.WHITE) {
			this.currentSV = 1;
		}

		setGrayscaleMode(grayscaleMode);
	}

	public boolean isThumbTouched(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();

		// Hit box is half the thumb width in each direction plus THUMB_PADDING, around the last
		// drawn position.
		return (x >= curX - halfThumb - THUMB_PADDING && x <= curX + halfThumb
				+ THUMB_PADDING)
				&& (y >= curY - halfThumb - THUMB_PADDING && y <= curY
						+ halfThumb + THUMB_PADDING);
	}

	public boolean isHueTouched(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		float halfHeight = getHeight() / 2;

		return (x >= halfThumb && x <= getWidth() - halfThumb)
				&& (y >= halfHeight - halfThumb && y <= halfHeight + halfThumb);
	}

	public boolean isSVTouched(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();

		return (x >= curX - halfThumb && x <= curX + halfThumb)
				&& (y >= halfThumb && y <= getHeight() - halfThumb);
	}

	/**
	 * Example: sv 0.4 gives (hue, 0.4, 1), while sv 1.75 gives (hue, 1, 0.25).
	 */
	private void calcCurrentHSV() {
		currentHSV[0] = currentHue;

		if (currentSV == 1) {
			currentHSV[1] = 1;
			currentHSV[2] = 1;
		} else if (currentSV < 1) {
			currentHSV[1] = currentSV;
			currentHSV[2] = 1;
		} else {
			currentHSV[1] = 1;
			currentHSV[2] = 2 - currentSV;
		}
	}

	public void setCallback(OnColorChangedListener callback) {
		this.callback = callback;
	}

	public boolean isMoving() {
		return moving;
	}

	public boolean isGrayscaleMode() {
		return grayscaleMode;
	}

	/**
	 * Grayscale locks the vertical value to the middle, and the listener is notified even when
	 * nothing changed.
	 */
	public void setGrayscaleMode(boolean grayscaleMode) {
		this.grayscaleMode = grayscaleMode;

		if (grayscaleMode) {
			currentSV = 1;
		}

		invalidate();

		if (callback != null) {
			callback.onColorChanged(currentColor, currentHSV, grayscaleMode);
		}
	}

	public interface OnColorChangedListener {
		public void onColorChanged(int color, float[] hsv, boolean grayscale);
	}
}
