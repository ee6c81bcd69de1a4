package com.belveno.dev.common.view.twod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Scrolls its single child on both axes by drag and fling. Offsets are kept between 0 and the
 * amount by which the child overhangs the view.
 */
public class TwoDScrollView extends FrameLayout
{
	public TwoDScrollView(Context context)
	{
		this(context, null);
	}

	public TwoDScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Stops any fling and scrolls without telling the listener, so views kept in step do not echo
	 * the move back.
	 */
	public void forceScrollTo(int x, int y)
	{
		scroller.abortAnimation();
		isForcedScroll = true;
		scrollTo(x, y);
		isForcedScroll = false;
	}

	@Override public void scrollTo(int x, int y)
	{
		super.scrollTo(clamp(x, getScrollRangeX()), clamp(y, getScrollRangeY()));
	}

	@Override protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if (listener != null && !isForcedScroll)
			listener.onScrollChanged(t, l);
	}

	public interface Listener
	{
		void onScrollChanged(int top, int left);
	}

    //////////////////////////////////////////////////

	// the child keeps its own size on both axes instead of being fitted into this view
	@Override protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
		int widthUsed, int parentHeightMeasureSpec, int heightUsed)
	{
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// brings the offsets back within the content if it or this view changed size
		scrollTo(getScrollX(), getScrollY());
	}

	@Override public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				// a touch during a fling catches the content
				isBeingDragged = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)
				{
					// the drag starts from here, so the content does not jump by the slop
					isBeingDragged = true;
					lastX = ev.getX();
					lastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isBeingDragged = false;
				break;
		}
		return isBeingDragged;
	}

	@Override public boolean onTouchEvent(MotionEvent ev)
	{
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				scroller.abortAnimation();
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) (lastX - ev.getX());
				int dy = (int) (lastY - ev.getY());
				// only whole pixels are taken, the fraction is kept for the next move
				lastX -= dx;
				lastY -= dy;
				scrollBy(dx, dy);
				break;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();
				int velocityY = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocityX) > minimumVelocity || Math.abs(velocityY) > minimumVelocity)
					fling(-velocityX, -velocityY);
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		return true;
	}

	@Override public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	private void fling(int velocityX, int velocityY)
	{
		scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
			0, getScrollRangeX(), 0, getScrollRangeY());
		postInvalidateOnAnimation();
	}

	private void endDrag()
	{
		isBeingDragged = false;
		velocityTracker.recycle();
		velocityTracker = null;
	}

	private int getScrollRangeX()
	{
		if (getChildCount() == 0)
			return 0;
		return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int getScrollRangeY()
	{
		if (getChildCount() == 0)
			return 0;
		return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	private static int clamp(int value, int max)
	{
		return Math.max(0, Math.min(value, max));
	}

	private Listener listener;
	private boolean isForcedScroll;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private boolean isBeingDragged;
	private float lastX;
	private float lastY;
	private int touchSlop;
	private int minimumVelocity;
	private int maximumVelocity;
}
