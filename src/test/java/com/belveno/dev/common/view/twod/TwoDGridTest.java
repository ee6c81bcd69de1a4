/*
 * Checks TwoDGridView, with fixed cell sizes, and TwoDGridViewVariable, with a width per column,
 * against a ten-by-ten adapter. It checks which cells each grid lays out for its scroll position,
 * and how TwoDScrollSync carries a drag or a scrollTo from one grid to the other, axis by axis.
 * shown() lists the visible children of a grid's first child; the adapter labels each child
 * "column,row".
 */
package com.belveno.dev.common.view.twod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belveno.dev.common.view.twod.adapter.TwoDAdapter;
import com.belveno.dev.common.view.twod.adapter.TwoDAdapterVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TwoDGridTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void gridsShowTheirVisibleCellsAndScrollInStep() {
        TwoDGridView fixed = new TwoDGridView(activity);
        TwoDGridViewVariable variable = new TwoDGridViewVariable(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(fixed, new LinearLayout.LayoutParams(100, 100));
        root.addView(variable, new LinearLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        fixed.setAdapter(new Cells());
        variable.setAdapter(new Cells());
        TwoDScrollSync sync = new TwoDScrollSync();
        // Going by the checks below, the flags give the axes on which a grid leads: the fixed grid
        // leads on both, the variable one only across.
        sync.addView(fixed, true, true);
        sync.addView(variable, true, false);
        // Lets the posted layout passes run before any cells are read.
        settle();
        // 40x30 cells in 100x100: columns 0-2, rows 0-3
        List<String> cells = shown(fixed);
        assertEquals(12, cells.size());
        // Cell 2,3 sits at 2 x 40 = 80 across and 3 x 30 = 90 down.
        assertTrue(cells.toString(), cells.contains("2,3 at 80,90 size 40x30"));

        // a finger drags the fixed grid 20 left and 40 up; the variable one follows on both axes
        drag(fixed, 20, 40);
        settle();
        assertEquals(20, variable.getScrollX());
        assertEquals(40, variable.getScrollY());
        cells = shown(fixed);
        assertEquals(16, cells.size());
        // Cell positions stay in content coordinates: 3 x 40 = 120 and 4 x 30 = 120.
        assertTrue(cells.toString(), cells.contains("3,4 at 120,120 size 40x30"));
        // columns 50, 80, 50...: x 20 to 119 shows columns 0 and 1, y 40 to 139 rows 1 to 4
        cells = shown(variable);
        assertEquals(8, cells.size());
        assertTrue(cells.toString(), cells.contains("1,4 at 50,120 size 80x30"));

        // the variable grid leads only across, so the fixed one keeps its vertical offset
        variable.scrollTo(200, 0);
        settle();
        // The fixed grid follows the variable grid across only.
        assertEquals(200, fixed.getScrollX());
        assertEquals(40, fixed.getScrollY());
        // 7 x 40 = 280 across; row 4 stays in view at the kept offset of 40.
        assertTrue(shown(fixed).contains("7,4 at 280,120 size 40x30"));
        // Column 4 starts at 50 + 80 + 50 + 80 = 260; row 3 at 90.
        assertTrue(shown(variable).contains("4,3 at 260,90 size 50x30"));
    }

    @Test
    public void variableGridSmallerThanItsViewShowsOnlyItsCells() {
        TwoDGridViewVariable grid = new TwoDGridViewVariable(activity);
        activity.setContentView(grid, new ViewGroup.LayoutParams(100, 100));
        grid.setAdapter(new Cells() {
            public int getCellsHorizontal() { return 1; }
            public int getCellsVertical() { return 2; }
        });
        settle();
        // Only the two cells exist: column 0 is 50 wide, and the rows start at 0 and 30.
        assertEquals("[0,0 at 0,0 size 50x30, 0,1 at 0,30 size 50x30]", shown(grid).toString());
    }

    private static void drag(View view, int dx, int dy) {
        // All three events share down time t and are spaced 500 ms apart.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 60 - dx, 60 - dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 60 - dx, 60 - dy, 0));
    }

    private static void settle() {
        // Runs the main-looper tasks due within 100 ms of looper time, such as layout and scroll
        // updates.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The cells the grid holds on screen, as "x,y at left,top size WxH". */
    private static List<String> shown(TwoDGridViewBase grid) {
        // The cells are the children of the grid's first child.
        ViewGroup frame = (ViewGroup) grid.getChildAt(0);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View cell = frame.getChildAt(i);
            // Children that are not VISIBLE are left out.
            if (cell.getVisibility() == View.VISIBLE) {
                cells.add(((TextView) cell).getText() + " at " + cell.getLeft() + "," + cell.getTop()
                        + " size " + cell.getWidth() + "x" + cell.getHeight());
            }
        }
        return cells;
    }

    /**
     * The fixed grid is expected to use the single width and height, and the variable grid the
     * per-column and per-row sizes.
     */
    private class Cells implements TwoDAdapter, TwoDAdapterVariable {
        public int getCellsHorizontal() { return 10; }
        public int getCellsVertical() { return 10; }
        public int getCellWidth() { return 40; }
        public int getCellHeight() { return 30; }
        /**
         * Even columns are 50 wide and odd ones 80, so column n starts at the sum of the widths
         * before it.
         */
        public int getCellWidth(int column) { return column % 2 == 0 ? 50 : 80; }
        public int getCellHeight(int row) { return 30; }
        public View createView() { return new TextView(activity); }
        public void setViewData(View view, int x, int y) { ((TextView) view).setText(x + "," + y); }
    }
}
