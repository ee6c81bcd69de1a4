/*
 * Lays out a grid collage: build reads a grid template from an app asset into a list of cells, and
 * each child view is placed into the cell with the same index, with frameWidth-pixel gaps through
 * which the background (frame) colour shows. setCollage then fills the grid with one
 * CollageCellView per collage item. Measure and layout derive a uniform cell size from the view
 * width and the row and column counts, and measuring also writes frame share and maximum border
 * size back to the collage. Taps are intercepted before children and drive selection, swapping of
 * two cells' items, or ordering, depending on the current mode.
 */
package com.lorreria.vidgrid.view.collageview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgridfree.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CollageLayout extends ViewGroup {
	private static final String ATTR_ROWS = "Rows";
	private static final String ATTR_COLUMNS = "Columns";
	private static final String TAG_CELL = "Cell";
	private static final String ATTR_COLUMN_SPAN = "ColumnSpan";
	private static final String ATTR_ROW_SPAN = "RowSpan";
	private static final String ATTR_COLUMN = "Column";
	private static final String ATTR_ROW = "Row";
	/**
	 * Grid cells in template order; child i is always measured and placed with cells.get(i), so
	 * child order must match this list. Stays null until build runs.
	 */
	private List<CollageCell> cells;
	private int rowCount, columnCount;
	private int cellWidth, cellHeight;
	/**
	 * Touch-down position is kept between intercept calls so that ACTION_UP can tell a tap from a
	 * drag.
	 */
	private int downX, downY, deltaX, deltaY;
	private CollageCellView selectedView;
	private OnItemSelect onItemSelectListener;
	private boolean isSwapMode;
	/**
	 * Gap in pixels around and between cells; it is 2 only until setCollage copies the collage's
	 * own value.
	 */
	private int frameWidth = 2;
	private int frameColor;
	private boolean locked;
	private Collage collage;
	/**
	 * When true, this on-screen layout writes frame width, frame share and border size into the
	 * collage; children get the same flag.
	 */
	private boolean visualOptimised = true;
	/**
	 * Largest min(width, height) of any cell span seen so far; measuring only ever raises it and
	 * never resets it.
	 */
	private int maxSize = 0;
	private boolean isReoderMode;
	private OnItemSetOrderListener onItemSetOrderListener;

	public CollageLayout(Context context) {
		super(context);
		locked = false;
		init();
	}

	public CollageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		locked = false;
		init();
	}

	public CollageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		locked = false;
		init();
	}

	/**
	 * Parses the asset as XML: the root element's Rows and Columns give the grid, and each Cell
	 * element gives Row, Column and optional RowSpan/ColumnSpan, which default to 1. IO and parser
	 * errors are only printed, leaving whatever cells were read; a non-numeric attribute throws an
	 * uncaught NumberFormatException.
	 */
	public void build(String xmlPath) {
		cells = new ArrayList<CollageCell>();

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = getContext().getAssets().open(xmlPath);
			Document doc = db.parse(is);
			is.close();
			doc.getDocumentElement().normalize();

			rowCount = Integer.parseInt(doc.getDocumentElement(). getAttribute(ATTR_ROWS));
			columnCount = Integer.parseInt(doc.getDocumentElement(). getAttribute(ATTR_COLUMNS));

			NodeList nodeList = doc.getElementsByTagName(TAG_CELL);
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// getElementsByTagName already matches Cell at any depth; the check also keeps
				// non-element nodes out before the cast.
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(TAG_CELL)) {
					Element element = (Element) node;
					int row = Integer.parseInt(element.getAttribute(ATTR_ROW));
					int column = Integer.parseInt(element. getAttribute(ATTR_COLUMN));

					int rowSpan = 1;
					if (element.hasAttribute(ATTR_ROW_SPAN)) {
						rowSpan = Integer.parseInt(element. getAttribute(ATTR_ROW_SPAN));
					}

					int columnSpan = 1;
					if (element.hasAttribute(ATTR_COLUMN_SPAN)) {
						columnSpan = Integer.parseInt(element. getAttribute(ATTR_COLUMN_SPAN));
					}
					CollageCell cell = new CollageCell(row, column, rowSpan, columnSpan);
					cells.add(cell);
				}
			}
		} catch (IOException e) {
			// On failure the counts may stay 0, and onLayout and onMeasure then return early
			// without placing children.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Zero rows or columns means build has not run or failed; returning early also avoids
		// dividing by zero below.
		if ((isInEditMode() || columnCount == 0 || rowCount == 0)) {
			return;
		}
		int w = getWidth();
		int h = getHeight();

		// Width minus one frame per gap (columnCount + 1 of them), split evenly: 1000 px wide, 3
		// columns, frame 2 gives (1000 - 8) / 3 = 330.67, rounded to 331.
		cellWidth = (int) Math.round(((float) (getWidth() - (columnCount + 1) * frameWidth)) / (columnCount));
		cellHeight = (int) Math.round(((float) (getWidth() - (rowCount + 1) * frameWidth)) / (rowCount));

		// Rounding can leave a gap when there is no frame, so add half a
		// pixel to the cell width and height
		if (frameWidth == 0 && cellWidth * columnCount < w) {
			// With frame 0, 1000 px and 3 columns, 333 * 3 = 999 < 1000, so cellWidth becomes
			// Math.round(333.5) = 334.
			cellWidth = (int) Math.round(cellWidth + 0.5);
		}
		if (frameWidth == 0 && cellHeight * rowCount < w) {
			cellHeight = (int) Math.round(cellHeight + 0.5);
		}

		int cellL, cellT, cellR, cellB;

		for (int i = 0; i < getChildCount(); i++) {
			// A child beyond the parsed cells cannot exist here, because addView refuses them.
			CollageCell cell = cells.get(i);

			// Each column before this one adds one cell and one frame, plus the leading frame:
			// column 1 at 331 px and frame 2 starts at 2 * 2 + 331 = 335.
			cellL = (cell.column + 1) * frameWidth + cellWidth * cell.column;
			cellT = (cell.row + 1) * frameWidth + cellHeight * cell.row;
			View child = getChildAt(i);

			// A span covers its cells plus the frames between them, but not the frames at its
			// outer edges.
			cellR = cellL + cellWidth * cells.get(i).columnSpan + (cells.get(i).columnSpan - 1) * frameWidth;
			cellB = cellT + cellHeight * cells.get(i).rowSpan + (cells.get(i).rowSpan - 1) * frameWidth;

			// Rounding up can push the last cell past the edge; with frame 0 and cellWidth 334,
			// column 2 would end at 1002 and is clamped to 1000.
			if (cellR >= w) cellR = w - frameWidth;
			if (cellB >= h) cellB = h - frameWidth;

			child.layout(cellL, cellT, cellR, cellB);

			Log.d("ON LAYOUT", String.format("cell=%d cellw=%d, col=%d, colSapn=%d, l=%d, t=%d, r=%d, b=%d", i, cellWidth, cell.column, cell.columnSpan, cellL, cellT, cellR, cellB));

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The collage is used before the zero-count check, so setCollage must come before the
		// first measure pass. As in setFrameWidth, only the on-screen layout records the share,
		// which the layouts CollageMaker renders read.
		if (visualOptimised) collage.setFramePercent(frameWidth / (float) getMeasuredWidth());
		if ((isInEditMode() || columnCount == 0 || rowCount == 0)) {
			return;
		}
		int w = getMeasuredWidth();

		cellWidth = (int) Math.round(((float) (getMeasuredWidth() - (columnCount + 1) * frameWidth)) / (columnCount));
		cellHeight = (int) Math.round(((float) (getMeasuredWidth() - (rowCount + 1) * frameWidth)) / (rowCount));

		// Rounding can leave a gap when there is no frame, so add half a
		// pixel to the cell width and height
		if (frameWidth == 0 && cellWidth * columnCount < w) {
			cellWidth = (int) Math.round(cellWidth + 0.5);
		}
		if (frameWidth == 0 && cellHeight * rowCount < w) {
			cellHeight = (int) Math.round(cellHeight + 0.5);
		}

		// A frameless per-cell size, used only to work out the border limit and not to size
		// children.
		int fullCellWidth = getMeasuredWidth() / columnCount;
		int fullCellHeight = getMeasuredHeight() / rowCount;
		for (int i = 0; i < getChildCount(); i++) {
			int wspec = MeasureSpec.makeMeasureSpec(cellWidth * cells.get(i).columnSpan + (cells.get(i).columnSpan - 1) * frameWidth, MeasureSpec.EXACTLY);
			int hspec = MeasureSpec.makeMeasureSpec(cellHeight * cells.get(i).rowSpan + (cells.get(i).rowSpan - 1) * frameWidth, MeasureSpec.EXACTLY);

			int fullWSpec = MeasureSpec.makeMeasureSpec(fullCellWidth * cells.get(i).columnSpan, MeasureSpec.EXACTLY);
			int fullHSpec = MeasureSpec.makeMeasureSpec(fullCellHeight * cells.get(i).rowSpan, MeasureSpec.EXACTLY);
			int wsize = MeasureSpec.getSize(fullWSpec);
			int hsize = MeasureSpec.getSize(fullHSpec);
			// For a 900 x 900 view in a 3 x 3 grid, a cell with column span 2 gives min(600, 300)
			// = 300.
			maxSize = Math.max(maxSize, Math.min(wsize, hsize));
			collage.setMaxBorderSize(maxSize);
			View child = getChildAt(i);
			// Children are given exact sizes matching the boxes that onLayout computes, so they
			// never choose their own size.
			child.measure(wspec, hspec);
		}
	}

	@Override
	public void addView(View child) {
		// Children are only accepted once build has produced cells, and any child past the cell
		// count is silently dropped.
		if (cells == null || cells.size() == 0){
			throw new RuntimeException("You should build layout first");
		}
		int count = getChildCount();
		if (count < cells.size()) {
			super.addView(child);
		}
	}

	private void init() {
		if (!isInEditMode()) {
			// The background is the frame: it shows through the frameWidth gaps left between
			// children.
			frameColor = getContext().getResources().getColor(R.color.white);
			setBackgroundColor(frameColor);
		}
	}

	/**
	 * Clear all views and replace it on collage views.
	 */
	public void replaceCollage() {
		if (collage == null) throw new RuntimeException("Set collage first");
		// Every cell view is rebuilt from scratch in item order; a selection is carried over only
		// by matching item id against the view that was selected before.
		removeAllViews();
		int count = 0;
		CollageCellView cellView = null;
		boolean hasSelected = false;
		for (CollageItem item : collage.getItems()) {
			item.reset(false, false, false);
			count++;
			cellView = new CollageCellView(getContext());
			addView(cellView);
			cellView.setCollageItem(item);
			// The count check skips items whose view addView dropped because the template has
			// fewer cells than the collage has items.
			if (selectedView != null && (selectedView.getCollageItem().getId() == item.getId()) && count <= cells.size()) {
				setSelectedCell(cellView);
				hasSelected = true;
			}
		}
		// If the selected item no longer has a view, the stale reference is cleared.
		if (!hasSelected && selectedView != null) selectedView = null;
	}

	/**
	 * Set the collage. Set cell view contents depending on the collage items
	 */
	public void setCollage(Collage collage) {
		this.collage = collage;
		// The frame width is set before replaceCollage so that the new children are laid out with
		// the collage's gap.
		frameWidth = collage.getFrameWidth();
		setFrameColor(collage.getFrameColor(), collage.getCurrentHsv(), collage.isGrayscaleMode());
		replaceCollage();
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
		// Only the on-screen layout writes back to the collage; the share is width-relative, so it
		// keeps the frame in proportion at other render sizes.
		if (collage != null && visualOptimised) {
			collage.setFrameWidth(frameWidth);
			collage.setFramePercent(frameWidth / (float) getWidth());
		}
		for (int i = 0; i < getChildCount(); i++) {
			CollageCellView child = (CollageCellView) getChildAt(i);
			// Cell sizes change with the frame, so each child's stored image matrix is rebuilt on
			// the next layout.
			child.resetMatrixOnLayout();
		}
		requestLayout();
	}

	public CollageCellView getSelectedView() {
		return selectedView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Acts only on ACTION_UP; when locked, every tap is still consumed but ignored.
		if (!locked) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				CollageCellView v = getViewByCoords(event);
				if (v != null) {
					if (isSwapMode || isReoderMode) {
						// In reorder mode, media cells are passed to the order listener and other
						// cells are selected instead.
						if (isReoderMode && v.getCollageItem() instanceof MediaCollageItem) {
							if (onItemSetOrderListener != null) {
								onItemSetOrderListener.onItemSetOrder(v);
							}
						} else if (isReoderMode && !(v.getCollageItem() instanceof MediaCollageItem)) {
							setSelectedCell(v);
							if (onItemSelectListener != null) {
								onItemSelectListener.onItemSelect(selectedView);
							}
						} else {
							swap(v);
						}
					} else {
						// Tapping the already selected cell deselects it, and the listener then
						// receives null.
						v = v == getSelectedView() ? null : v;
						setSelectedCell(v);
						if (onItemSelectListener != null) {
							onItemSelectListener.onItemSelect(v);
						}
					}
				}
				break;
			default:
				break;
			}
		}
		// Returning true for every event, including DOWN, keeps this view receiving the rest of
		// each gesture.
		return true;
	}

	/**
	 * To handle onTouch event before children
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// DOWN is never intercepted, so children still get gestures and can handle drags.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			deltaX = (int) Math.abs(downX - ev.getX());
			deltaY = (int) Math.abs(downY - ev.getY());
			// Movement of at most 10 px on each axis counts as a tap; it is handled here and
			// intercepted, so the children do not treat it as their own release.
			if (deltaX <= 10 && deltaY <= 10) {
				onTouchEvent(ev);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * The first tap marks a source cell and the second, on a different cell, swaps the two;
	 * tapping the same cell again does nothing and it stays marked.
	 */
	private void swap(CollageCellView v) {
		if (selectedView == null) {
			selectedView = v;
			selectedView.setSelected(true);
		} else if (!selectedView.equals(v)){
			int dst, src;
			dst = indexOfChild(selectedView);
			src = indexOfChild(v);

			// Child indices equal item indices because replaceCollage adds one view per item in
			// list order, so the collage list is swapped to match the views.
			Collections.swap(collage.getItems(), dst, src);
			CollageItem srcCollage = selectedView.getCollageItem();
			CollageItem dstCollage = v.getCollageItem();
			// Matrices and filters belong to the old cell's shape, so both are cleared and the
			// items flagged as changed before being shown in their new cells.
			srcCollage.setMatrix(null);
			dstCollage.setMatrix(null);
			v.resetFilter();
			selectedView.resetFilter();
			srcCollage.setValueChanged(true);
			srcCollage.setFilterApplied(false);
			dstCollage.setValueChanged(true);
			dstCollage.setFilterApplied(false);
			selectedView.setCollageItem(dstCollage);
			v.setCollageItem(srcCollage);

			selectedView.setIsBeforeProcessing(false);
			v.setIsBeforeProcessing(false);
			
			selectedView.processAndDisplay();
			v.processAndDisplay();

			selectedView.setSelected(false);
			v.setSelected(false);
			// After a swap both cells are unmarked, so the next tap starts a new swap.
			selectedView = null;
		}
	}

	/**
	 * Uses strict bounds, so a touch exactly on a child's edge or in the frame gap finds no cell
	 * and returns null.
	 */
	private CollageCellView getViewByCoords(MotionEvent event) {
		CollageCellView v = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float x = event.getX();
			float y = event.getY();
			if (x > child.getLeft() && x < child.getRight() && y > child.getTop() && y < child.getBottom()) {
				v = (CollageCellView) child;
				break;
			}
		}
		return v;
	}

	public boolean isSwapMode() {
		return isSwapMode;
	}

	public void setSwapMode(boolean isSwapMode) {
		this.isSwapMode = isSwapMode;
	}

	public void setOnItemSelectListener(OnItemSelect onItemSelectListener) {
		this.onItemSelectListener = onItemSelectListener;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Marks the new view before unmarking the old one; passing null clears the selection.
	 */
	private void setSelectedCell(CollageCellView v) {
		if (v != null) v.setSelected(true);
		if (selectedView != null && !selectedView.equals(v)) selectedView.setSelected(false);
		selectedView = v;
	}

	public void setAutoProcessAndDisplay(boolean value) {
		for (int i = 0; i < getChildCount(); i++) {
			CollageCellView child = (CollageCellView) getChildAt(i);
			child.setIsBeforeProcessing(value);
		}
	}

	public void setVisualOptimized(boolean value) {
		this.visualOptimised = value;
		for (int i = 0; i < getChildCount(); i++) {
			CollageCellView child = (CollageCellView) getChildAt(i);
			child.setVisualOptimized(value);
		}

	}

	public int getFrameColor() {
		return frameColor;
	}

	public void setFrameColor(int frameColor, float[] hsv, boolean grayscaleMode) {
		this.frameColor = frameColor;
		if (collage != null) {
			collage.setFrameColor(frameColor);
			collage.setGrayscaleMode(grayscaleMode);
		}
		setBackgroundColor(grayscaleMode ? getColorForGrayscale(hsv) : frameColor);
	}

	/**
	 * Maps hue to brightness with zero saturation: hue 0 or less gives white, 360 or more gives
	 * black, and hue 90 gives value 90 / 360 = 0.25.
	 */
	private int getColorForGrayscale(float[] hsv) {
		float[] tempHsv = new float[3];
		tempHsv[0] = 0;
		tempHsv[1] = 0;
		if (hsv[0] >= 360) tempHsv[2] = 0;
		else if (hsv[0] <= 0) tempHsv[2] = 1;
		else tempHsv[2] = hsv[0] / 360;
		return Color.HSVToColor(tempHsv);
	}

	public boolean isReoderMode() {
		return isReoderMode;
	}

	public void setReoderMode(boolean isReoderMode) {
		// Only a real change of mode shows or hides the order badges on all cells and resets their
		// order numbers to 0.
		if (this.isReoderMode != isReoderMode) {
			this.isReoderMode = isReoderMode;
			for (int i = 0; i < getChildCount(); i++) {
				((CollageCellView) getChildAt(i)).showOrder(isReoderMode);
				((CollageCellView) getChildAt(i)).setOrder(0);
			}
		}
	}

	public void setOnItemSetOrderListener(OnItemSetOrderListener onItemSetOrderListener) {
		this.onItemSetOrderListener = onItemSetOrderListener;
	}

	public static interface OnItemSelect {
		public void onItemSelect(CollageCellView v);
	}

	public static interface OnItemSetOrderListener {
		public void onItemSetOrder(CollageCellView v);
	}

	/**
	 * Grid position and span in cell units; the two-argument constructor leaves both spans at 0.
	 */
	public static class CollageCell {
		public int row;
		public int column;
		public int rowSpan;
		public int columnSpan;

		public CollageCell(int row, int col) {
			this.row = row;
			this.column = col;

		}

		public CollageCell(int row, int col, int rowSpan, int colSpan) {
			this(row, col);
			this.rowSpan = rowSpan;
			this.columnSpan = colSpan;
		}
	}

	public int getMaxSize() {
		return maxSize;
	}
	
	/**
	 * Passes recycle to every current child; the children themselves are not removed.
	 */
	public void recycle() {
		for (int i = 0; i < getChildCount(); i++) {
			((CollageCellView) getChildAt(i)).recycle();
		}
	}
}
