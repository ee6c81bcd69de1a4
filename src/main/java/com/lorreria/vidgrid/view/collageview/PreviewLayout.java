/*
 * Lays out collage cell views on a grid read from an XML asset, with gaps of frameWidth pixels
 * that show the frame-coloured background. build must run first to fill the cells list. Children
 * are then added through addView, normally by replaceCollage after setCollage, and the child at
 * index i takes the position of cells[i]. Media items get a video view plus a placeholder image
 * view, and both are collected in parallel lists for callers.
 */
package com.lorreria.vidgrid.view.collageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.utils.MatrixUtils;
import com.lorreria.vidgrid.view.CollageVideoView;
import com.lorreria.vidgrid.view.TextureVideoView;
import com.lorreria.vidgrid.view.VideoItem;
import com.lorreria.vidgridfree.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PreviewLayout extends ViewGroup {

	private static final String TAG_CELL = "Cell";
	private static final String ATTR_COLUMN = "Column";
	private static final String ATTR_ROW = "Row";
	private static final String ATTR_ROW_SPAN = "RowSpan";
	private static final String ATTR_COLUMN_SPAN = "ColumnSpan";
	private static final String ATTR_ROWS = "Rows";
	private static final String ATTR_COLUMNS = "Columns";

	private int rowCount;
	private int columnCount;
	private int cellWidth;
	private int cellHeight;
	private int frameWidth = 2;
	private int frameColor;
	private List<CollageCell> cells;
	private List<VideoItem> videoList;
	/**
	 * Holds the placeholder views of media items in the same order as videoList.
	 */
	private List<CollageCellView> dummyList;
	private Collage collage;

	public PreviewLayout(Context context) {
		super(context);
		init();
	}

	public PreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PreviewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Reads the root's Rows and Columns attributes and every Cell element's zero-based Row and
	 * Column, with RowSpan and ColumnSpan defaulting to 1. Cells keep document order, which
	 * decides which child each one positions.
	 */
	public void build(final String xmlPath) {
		cells = new ArrayList<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = getContext().getAssets().open(xmlPath);

			Document doc = db.parse(is);
			is.close();
			// Let's assume that template is valid. Don't check it anymore.
			doc.getDocumentElement().normalize();
			rowCount =
					Integer.parseInt(doc.getDocumentElement().getAttribute(ATTR_ROWS));
			columnCount =
					Integer.parseInt(doc.getDocumentElement().getAttribute(ATTR_COLUMNS));
			NodeList nodeList = doc.getElementsByTagName(TAG_CELL);

			// Any IO or parser error below is printed and swallowed, so the grid counts keep their
			// earlier values and cells may stay partly filled.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(TAG_CELL)) {
					Element element = (Element) node;

					int row = Integer.parseInt(element.getAttribute(ATTR_ROW));
					int column = Integer.parseInt(element.getAttribute(ATTR_COLUMN));
					int rowSpan = 1;
					if (element.hasAttribute(ATTR_ROW_SPAN)) {
						rowSpan =
								Integer.parseInt(element.getAttribute(ATTR_ROW_SPAN));
					}
					int columnSpan = 1;
					if (element.hasAttribute(ATTR_COLUMN_SPAN)) {
						columnSpan =
								Integer.parseInt(element.getAttribute(ATTR_COLUMN_SPAN));
					}
					CollageCell cell = new CollageCell(row, column, rowSpan, columnSpan);

					cells.add(cell);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		// Before build sets the counts the grid is unknown, so children are left unpositioned.
		if (isInEditMode() || columnCount == 0 || rowCount == 0) {
			// TODO We should show layout skeleton in edit mode or enable
			// loading video in edit mode
			return;
		}

		// Example: width 302, 3 columns and frameWidth 2 give (302 - 8) / 3 = 98 pixels per cell.
		cellWidth = ((getWidth() - (columnCount + 1) * frameWidth) / columnCount);

		// The height is also derived from the width, so a grid with equal row and column counts
		// has square cells.
		cellHeight = ((getWidth() - (rowCount + 1) * frameWidth) / rowCount);

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);

			CollageCell cell = cells.get(i);

			// A cell in column c sits after c+1 frames and c cells. Example: column 1 with the
			// numbers above gives 2*2 + 98 = 102.
			int childLeft = (cell.column + 1) * frameWidth + cellWidth * cell.column;
			int childTop = (cell.row + 1) * frameWidth + cellHeight * cell.row;

			// A span covers its cells plus the frames between them. Example: span 2 from 102 ends
			// at 102 + 196 + 2 = 300, which leaves a final 2-pixel frame up to 302.
			int childRight = childLeft + cellWidth * cells.get(i).columnSpan + (cells.get(i).columnSpan - 1)
					* frameWidth;
			int childBottom =
					childTop + cellHeight * cells.get(i).rowSpan + (cells.get(i).rowSpan - 1) * frameWidth;

			v.layout(childLeft, childTop, childRight, childBottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The same early return as onLayout keeps the children unmeasured before build.
		if (isInEditMode() || columnCount == 0 || rowCount == 0) {
			// TODO We should show layout skeleton in edit mode or enable
			// loading video in edit mode
			return;
		}
		// Repeats the onLayout arithmetic on the measured width so each child is measured at
		// exactly the size onLayout will give it.
		cellWidth =
				((getMeasuredWidth() - (columnCount + 1) * frameWidth) / columnCount);

		cellHeight =
				((getMeasuredWidth() - (rowCount + 1) * frameWidth) / rowCount);

		for (int i = 0; i < getChildCount(); i++) {
			// Each child spans its cells plus the frames between them
			int wspec =
					View.MeasureSpec.makeMeasureSpec(cellWidth * cells.get(i).columnSpan + (cells.get(i).columnSpan - 1) * frameWidth,
							View.MeasureSpec.EXACTLY);
			int hspec =
					View.MeasureSpec.makeMeasureSpec(cellHeight * cells.get(i).rowSpan + (cells.get(i).rowSpan - 1) * frameWidth,
							View.MeasureSpec.EXACTLY);
			View v = getChildAt(i);

			v.measure(wspec, hspec);
		}
	}

	@Override
	public void addView(View child) {
		// Children map to cells by index, so cells must exist before any child is added.
		if (cells == null || cells.size() == 0) {
			throw new RuntimeException("You should build layout first");
		}
		// Extra children beyond the cell count are silently ignored, which keeps cells.get(i) in
		// range in onMeasure and onLayout.
		if (getChildCount() < cells.size()) {
			super.addView(child);
		}
	}

	private void init() {
		frameColor = getContext().getResources().getColor(R.color.white);
		// The background shows through the gaps between cells and so forms the frame.
		setBackgroundColor(frameColor);
		videoList = new ArrayList<VideoItem>();
		dummyList = new ArrayList<CollageCellView>();
	}

	@SuppressLint("NewApi")
	public void replaceCollage() {
		if (collage == null) {
			throw new RuntimeException("Set collage first");
		}
		removeAllViews();

		videoList = new ArrayList<VideoItem>();
		dummyList = new ArrayList<CollageCellView>();

        for (CollageItem item : collage.getItems()) {
            View cellView;
            if (item instanceof MediaCollageItem) {
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cellView = inflater.inflate(R.layout.item_preview, null);
                View video = cellView.findViewById(R.id.video);
                CollageCellView dummy = (CollageCellView) cellView.findViewById(R.id.dummy);
                RelativeLayout videoRoot =
                        (RelativeLayout) cellView.findViewById(R.id.videoRoot);

                Matrix m = new Matrix(item.getMatrix());

                int marginLeft = 0;
                int marginTop = 0;
                if (m != null) {
                    // The item matrix's translation becomes the video root's left and top margins.
                    PointF translate = MatrixUtils.getTranslation(m);
                    marginLeft = (int) translate.x;
                    marginTop = (int) translate.y;
                }

                // The right and bottom margins are the negative absolute offsets. Example: x = 40
                // gives left 40 and right -40, and x = -30 gives -30 for both.
                int marginRight = (marginLeft <= 0 ? marginLeft : -marginLeft);
                int marginBottom = (marginTop <= 0 ? marginTop : -marginTop);

                // Note: TextureVideoView uses transformation matrix to set
                // video size and position. So we shouldn't shift videoView in
                // this case.
                FrameLayout.LayoutParams p =
                        (FrameLayout.LayoutParams) videoRoot.getLayoutParams();
                // Only a CollageVideoView is shifted by margins. A TextureVideoView receives the
                // root and positions itself through its transformation matrix instead.
                if (video instanceof CollageVideoView) {
                    p.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                } else {
                    ((TextureVideoView) video).setVideoRoot(videoRoot);
                }
                video.requestLayout();
                dummy.setCollageItem(item);
                dummy.setPreview(true);
                // The video starts hidden, so the placeholder is shown until a caller reveals the
                // video.
                video.setVisibility(View.GONE);
                ((VideoItem) video).setCollageItem((MediaCollageItem) item);
                videoList.add((VideoItem) video);
                dummyList.add(dummy);
            }else{
                // A non-media item is shown directly as a CollageCellView in preview mode, and it
                // is not added to either list.
                cellView= new CollageCellView(getContext());
                ((CollageCellView)cellView).setCollageItem(item);
                ((CollageCellView)cellView).setPreview(true);
            }
            // This goes through the overridden addView, so items beyond the grid's cell count are
            // dropped.
            addView(cellView);

        }
    }

	public void setCollage(Collage collage) {
		this.collage = collage;
		// Width and colour are applied before the children are rebuilt, so the new views are laid
		// out with the collage's frame.
		frameWidth = collage.getFrameWidth();
		setFrameColor(collage.getFrameColor(), collage.getCurrentHsv(),
				collage.isGrayscaleMode());
		replaceCollage();
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		// The new width is also written back to the collage so that it persists with it.
		this.frameWidth = frameWidth;
		if (collage != null) {
			collage.setFrameWidth(frameWidth);
		}

		// Each child is cast to CollageCellView and asked to reset its matrix, because the cell
		// sizes change on the next layout.
		for (int i = 0; i < getChildCount(); i++) {
			((CollageCellView) getChildAt(i)).resetMatrixOnLayout();
		}

		requestLayout();
	}

	public int getFrameColor() {
		return frameColor;
	}

	public void setFrameColor(int frameColor, float[] hsv,
			boolean grayscaleMode) {
		this.frameColor = frameColor;
		// The colour and grayscale flag are written back to the collage. In grayscale mode the
		// background comes from the hue instead of frameColor.
		if (collage != null) {
			collage.setFrameColor(frameColor);
			collage.setGrayscaleMode(grayscaleMode);
		}
		setBackgroundColor(grayscaleMode ? getColorForGrayscale(hsv)
				: frameColor);
	}

	/**
	 * Maps hsv[0] to a grey with zero saturation and value hue/360, clamping at black for 360 or
	 * more and at white for 0 or less. Example: a hue of 180 gives value 0.5, a mid grey.
	 */
	private int getColorForGrayscale(float[] hsv) {
		float[] tempHsv = new float[3];
		tempHsv[0] = 0;
		tempHsv[1] = 0;

		if (hsv[0] >= 360.f) {
            tempHsv[2] = 0;
        }else if (hsv[0] <= 0.0f) {
            tempHsv[2] = 1.0f;
        } else {
            tempHsv[2] = hsv[0] / 360.0f;
        }

        return Color.HSVToColor(tempHsv);
	}

	public List<VideoItem> getVideoList() {
		return videoList;
	}

	public List<CollageCellView> getImagesList() {
		return dummyList;
	}

    /**
     * Replaces the list that both getImagesList and getDummyList return.
     */
    public void setImagesList(List<CollageCellView> imagesList) {
        this.dummyList=imagesList;
    }

    public List<CollageCellView> getDummyList(){
        return dummyList;

    }

	/**
	 * Grid position and size of one cell in cell units, counted from row 0 and column 0.
	 */
	public static class CollageCell {
		public int row;
		public int column;
		public int rowSpan;
		public int columnSpan;

		public CollageCell(int row, int column) {
			super();
			this.row = row;
			this.column = column;
		}

		public CollageCell(int row, int column, int rowSpan, int columnSpan) {
			this(row, column);
			this.rowSpan = rowSpan;
			this.columnSpan = columnSpan;
		}
	}
}
