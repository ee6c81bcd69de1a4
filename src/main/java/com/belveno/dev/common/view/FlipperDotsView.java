/*
 * Draws a horizontal row of equal circles, one per page, with the current page in the active
 * color; inc, dec and setCurrentDot move the highlight with wrap-around and request a redraw.
 */
package com.belveno.dev.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FlipperDotsView extends View
{

    public int currentDot = 0;
    private int dotsCount = DEFAULT_DOT_COUNT;

    public FlipperDotsView(Context context)
    {
        super(context);
    }

    public FlipperDotsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FlipperDotsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // With no dots, returning here also avoids a division by zero in the radius formula below.
        if (this.dotsCount == 0)
        {
            return;
        }

        int width = this.getWidth();
        // The view width, minus the fixed gaps between dots, is split into one diameter per dot;
        // for example a width of 100 with 5 dots gives (100 - 20) / 10 = 8.
        int radius = (width - (this.dotsCount - 1) * DOT_BETWEEN) / (this.dotsCount * 2);

        // The first circle is centred one radius in from the left and top edges, so it touches
        // both.
        int curX = radius;
        int curY = radius;
        for (int i = 0; i < this.dotsCount; i++)
        {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            if (this.currentDot == i)
            {
                paint.setColor(ACTIVE_DOT_COLOR);
            } else
            {
                paint.setColor(INACTIVE_DOT_COLOR);
            }
            canvas.drawCircle(curX, curY, radius, paint);

            // Advance by one diameter plus the gap to reach the next centre.
            curX = curX + 2 * radius + DOT_BETWEEN;
        }
    }

    public void inc()
    {
        this.currentDot++;
        if (this.currentDot == this.dotsCount)
        {
            this.currentDot = 0;
        }
        this.invalidate();
    }

    public void dec()
    {
        this.currentDot--;
        if (this.currentDot < 0)
        {
            this.currentDot = this.dotsCount - 1;
        }
        this.invalidate();
    }

    public void setDotsCount(int dotsCount)
    {
        this.dotsCount = dotsCount;
    }

    /**
     * Out-of-range positions wrap as in inc and dec: anything at or past the count becomes 0, and
     * any negative value becomes the last dot.
     */
    public void setCurrentDot(int position)
    {
        if (position >= this.dotsCount)
        {
            position = 0;
        } else
        {
            if (position < 0)
            {
                position = this.dotsCount - 1;
            }
        }

        this.currentDot = position;
        this.invalidate();
    }

    public static final int DOT_BETWEEN = 5;
    public static final int ACTIVE_DOT_COLOR = Color.WHITE;
    public static final int INACTIVE_DOT_COLOR = Color.DKGRAY;

    public static final int DEFAULT_DOT_COUNT = 5;
}
