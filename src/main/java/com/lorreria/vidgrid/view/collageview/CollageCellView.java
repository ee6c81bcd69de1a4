/*
 * Shows one collage item's picture in a matrix-scaled ImageView and lets the user pan and
 * pinch-zoom it while selected. Loading starts at the first measure after setCollageItem.
 * processAndDisplay runs getProcessedBitmap in a background task, and displayBitmap then either
 * centre-crops the result or restores the item's saved matrix. getProcessedBitmap decodes the
 * source or a video thumbnail, trims it by the item's crop rect, rotates it, and applies colour
 * adjustments and GPU filters. The decoded bitmap is cached in original and reused until
 * resetFilter clears it. Touch handling edits currentMatrix and writes it back to the item, and
 * onDraw overlays the selection border, play icon and order number.
 */
package com.lorreria.vidgrid.view.collageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorreria.vidgrid.ffmpeg.ThumbnailExtractor;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.utils.BitmapUtils;
import com.lorreria.vidgrid.utils.BitmapUtils.BitmapResult;
import com.lorreria.vidgrid.utils.FilterUtils;
import com.lorreria.vidgrid.utils.MatrixUtils;
import com.lorreria.vidgridfree.R;
import com.belveno.dev.common.tasks.ComboAsyncTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CollageCellView extends ImageView {

	private static final String TAG = CollageCellView.class.getSimpleName();
	/**
	 * Minimum finger spacing in pixels for two fingers to count as a pinch, checked both when the
	 * second finger lands and on every move.
	 */
	private static final float PINCH_THRESHOLD = 10f;
	/**
	 * A drag only translates once the finger has moved more than this on either axis from
	 * startPoint.
	 */
	private static final float MOVE_THRESHOLD = 10f;
	private static final float BORDER_WIDTH = 8f;
	private static final int ORDER_TEXT_PADDING = 10;
	/**
	 * Zoom is capped at this multiple of the centre-crop scale stored in the item's crop matrix.
	 */
	private static final float ZOOM_LIMIT = 3f;

	/**
	 * Decoded, crop-rect-trimmed and unrotated bitmap with its sample size, reused across calls;
	 * in optimized mode it is replaced by the filtered bitmap once filters have been applied.
	 */
	private BitmapUtils.BitmapResult original;
	private boolean selected;
	private Paint paint;
	private Paint borderPaint;
	private int borderSelectedColor = Color.RED;
	private Paint textPaint;
	private Bitmap playBitmap;
	private boolean preview;

	public enum MotionMode {
		NONE, ZOOM, MOVE
	}

	private CollageItem collageItem;
	/**
	 * One-shot flag set by resetMatrixOnLayout and cleared by the next onLayout, which then
	 * centre-crops.
	 */
	private boolean resetMatrixOnLayout;
	private Matrix currentMatrix = new Matrix();
	/**
	 * Snapshot taken when a gesture starts; every move rebuilds currentMatrix from it, so the
	 * offset and scale of each move are measured from the start rather than added up.
	 */
	private Matrix gestureStartMatrix = new Matrix();
	/**
	 * Scratch buffer for reading matrix scale during touch moves, so no array is allocated per
	 * event.
	 */
	private float[] values = new float[9];
	private MotionMode motionMode = MotionMode.NONE;
	private PointF startPoint = new PointF();
	private PointF middlePoint = new PointF();
	private float oldFingerSpacing = 1f;
	private ComboAsyncTask<Void, Void, BitmapUtils.BitmapResult> loadImageTask;
	/**
	 * Stays true until the first measure after setCollageItem, so each new item is loaded once
	 * rather than on every measure pass.
	 */
	private boolean isBeforeProcessing = true;
	/**
	 * Size of the displayed bitmap multiplied by its sample size, giving the approximate size of
	 * the decoded source; handed to setCropMatrix.
	 */
	private Point intrinsicImageSize;
	private boolean showOrder;
	private int order;
	private boolean showVideoPlay = true;
	private boolean visualOptimized = true;

	public CollageCellView(Context context) {
		super(context);
		init();
	}

	public CollageCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CollageCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// MATRIX scale type makes setImageMatrix the only thing that places the image.
		setScaleType(ScaleType.MATRIX);
		borderSelectedColor = getResources().getColor(R.color.border_selected);
		borderPaint = new Paint();
		borderPaint.setColor(borderSelectedColor);
		borderPaint.setStrokeWidth(BORDER_WIDTH);
		borderPaint.setStyle(Style.STROKE);

		playBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_play_circle_filled_white_48dp);

		textPaint = new Paint();
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(getResources().getDimension(
				R.dimen.video_order_text_size));

		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public CollageItem getCollageItem() {
		return collageItem;
	}

	public void setCollageItem(CollageItem collageItem) {
		// Loading is not started here; the next onMeasure sees the flag and calls
		// processAndDisplay.
		this.collageItem = collageItem;
		isBeforeProcessing = true;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Overlays are drawn after super.onDraw, so they sit on top of the image.
		if (selected) {
			Rect borderRect = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawRect(borderRect, borderPaint);
		}
		if (collageItem instanceof MediaCollageItem) {
			if (showVideoPlay && !preview) {
				int w = getWidth();
				int h = getHeight();
				int rectSize;
				// The play icon is a centred square 30% of the shorter side; for a 400x300 view
				// rectSize is 90 and dst is (155,105)-(245,195).
				if (w <= h)
					rectSize = (int) (w * 0.3);
				else
					rectSize = (int) (h * 0.3);
				Rect dst = new Rect((w - rectSize) / 2, (h - rectSize) / 2,
						(w + rectSize) / 2, (h + rectSize) / 2);
				canvas.drawBitmap(playBitmap, new Rect(0, 0,
						playBitmap.getWidth(), playBitmap.getHeight()), dst,
						paint);
			}

			if (showOrder && order > 0) {
				// The baseline is placed at padding plus text size, so the glyphs start roughly
				// one padding below the top edge.
				canvas.drawText(String.valueOf(order), ORDER_TEXT_PADDING,
						ORDER_TEXT_PADDING + textPaint.getTextSize(), textPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Processing waits for measurement because the decode targets the measured width and
		// height; the flag is cleared first so later measures do not restart it.
		if (collageItem != null && isBeforeProcessing) {
			isBeforeProcessing = false;
			processAndDisplay();
		}
	}
	
	@Override
  	protected void onLayout(boolean changed, int left, int top, int right,
  			int bottom) {
  		super.onLayout(changed, left, top, right, bottom);
  		if (resetMatrixOnLayout) {
  			resetMatrixOnLayout = false;
  			centerCropImage(getMeasuredWidth(), getMeasuredHeight());
  		}
  	}

	@Override
	public void setImageMatrix(Matrix matrix) {
    	super.setImageMatrix(matrix);
        // Keeps a reference to the passed matrix rather than a copy, so the touch code's later
        // edits to currentMatrix change that same object.
        currentMatrix = matrix;
    }
	
	public void processAndDisplay() {
		// Any pending load is cancelled before a new task replaces it.
		if (loadImageTask != null) {
			loadImageTask.cancel(true);
		}
		loadImageTask = new ComboAsyncTask<Void, Void, BitmapResult>(
				getContext()) {

			{
				withWaitDialog(false);
			}

			@Override
			protected BitmapResult wrappedDoInBackground(Void... params)
					throws Exception {
				return getProcessedBitmap();
			}

			@Override
			public void afterPostExecuteSuccess(BitmapResult result) {
				displayBitmap(result);
				Log.d("CELL", String.format("Completed %d b = %.2f",
						collageItem.getNumber(),
						collageItem.getCurrentBrightness()));
			}
		};
		loadImageTask.go();
	}

	public void setIsBeforeProcessing(boolean b) {
		isBeforeProcessing = b;
	}

	/**
	 * Same processing as processAndDisplay, but run on the calling thread.
	 */
	public void processAndDisplaySync() {
		displayBitmap(getProcessedBitmap());
	}

	private BitmapResult getProcessedBitmap() {
		
		// Decoding happens only when nothing is cached; otherwise the cached bitmap is
		// reprocessed.
		if (original == null) {
			String path;
			if (collageItem instanceof MediaCollageItem) {
				path = collageItem.getThumbPath();
				// When a media item has no thumbnail path, one is extracted from the source and
				// stored on the item so later decodes skip extraction.
				if (path == null || path.length() == 0) {
					
	                path = new ThumbnailExtractor(
	                        Uri.parse(collageItem.getSrcPath()), getContext()).getThumbnailPath();
	                collageItem.setThumbPath(path);
				}
			} else {
				path = collageItem.getSrcPath();
			}
			original = BitmapUtils.decodeSampledBitmapFromPath(
								path, 
								getMeasuredWidth(), getMeasuredHeight());
			// The crop rect holds fractions, and its right and bottom are used as width and
			// height; for (0.1,0.2,0.5,0.5) on a 1000x800 bitmap the cut is x=100, y=160, 500x400.
			if (collageItem.getCropRect() != null) {
				int w = original.getBitmap().getWidth();
				int h = original.getBitmap().getHeight();
				RectF rCrop = collageItem.getCropRect();
				Bitmap res = Bitmap.createBitmap(original.getBitmap(), 
						(int) (rCrop.left * w), (int) (rCrop.top * h), 
						(int) (rCrop.right * w), (int) (rCrop.bottom * h));
				original.setBitmap(res);
			}
		}
		// Rotation is applied to a new result each call, so original stays unrotated.
		BitmapResult bmpRes = new BitmapResult(
					BitmapUtils.rotateBitmap(original.getBitmap(), collageItem.getAddedRotation()), 
					original.getSampleSize());
		
        // Colour adjustments run here only when values changed and filters are either absent or
        // already baked into original; the changed flag is then cleared.
        if (collageItem.isValueChanged() && !preview && visualOptimized &&
        				(collageItem.isFilterApplied()
        						|| collageItem.getFilters().size() == 0)) {
			Bitmap bmpAdjusted = BitmapUtils.changeBitmapCBSH(bmpRes.getBitmap(),
															collageItem.getCurrentContrast(), 
				                                        collageItem.getCurrentBrightness(), 
				                                        collageItem.getCurrentSaturation(),
				                                        collageItem.getCurrentHue());
			bmpRes.setBitmap(bmpAdjusted);
            if (!preview) {
            	collageItem.setValueChanged(false);
            }
        }
        
		if (collageItem.getFilters().size() != 0 
										|| !visualOptimized 
										|| preview) {
			// The GPU filter pass runs when filters exist and they are not yet applied, or when in
			// preview or non-optimized mode, where filters are re-run on every call.
			if ((!collageItem.isFilterApplied() 
										|| !visualOptimized 
										|| preview)
					&& collageItem.getFilters().size() > 0) {
				GPUImage gpuImg = new GPUImage(getContext());
				gpuImg.setFilter(
						FilterUtils.toGPUImageFilter(
								getContext(), collageItem.getFilters(),
								collageItem));
				bmpRes.setBitmap(
						gpuImg.getBitmapWithFilterApplied(bmpRes.getBitmap()));
				
				if (!preview && visualOptimized) {
					collageItem.setFilterApplied(true);
					// The filtered result, turned back and before the adjustments, becomes the
					// cached original, so later calls skip the GPU pass while isFilterApplied stays
					// true and turn and adjust it afresh.
					original = new BitmapResult(BitmapUtils.rotateBitmap(bmpRes.getBitmap(),
							-collageItem.getAddedRotation()), bmpRes.getSampleSize());
					Bitmap bmpAdjusted = BitmapUtils.changeBitmapCBSH(bmpRes.getBitmap(),
								collageItem.getCurrentContrast(), 
			                    collageItem.getCurrentBrightness(), 
			                    collageItem.getCurrentSaturation(),
			                    collageItem.getCurrentHue());
					bmpRes.setBitmap(bmpAdjusted);
				}
			}
			
			// In preview or non-optimized mode, the adjustments are applied on every call to the
			// copy returned, never to original.
			if (preview || !visualOptimized) {
				Bitmap bmpAdjusted = BitmapUtils.changeBitmapCBSH(bmpRes.getBitmap(),
						collageItem.getCurrentContrast(), 
	                    collageItem.getCurrentBrightness(), 
	                    collageItem.getCurrentSaturation(),
	                    collageItem.getCurrentHue());
				bmpRes.setBitmap(bmpAdjusted);
			}
		}
		
		return bmpRes;
	}

	/**
	 * Converts the item's pan and zoom matrix into a crop of original, or applies the stored
	 * fractional crop when not in optimized mode.
	 */
	private Bitmap cropBitmap() {
		Bitmap bitmap;
		/* cropRect is saved as percentage rectangle */
		if (collageItem.getCropRect() != null && !visualOptimized) {
			int w = original.getBitmap().getWidth();
			int h = original.getBitmap().getHeight();
			RectF rCrop = collageItem.getCropRect();
			bitmap = Bitmap.createBitmap(original.getBitmap(), 
					(int) (rCrop.left * w), (int) (rCrop.top * h), 
					(int) (rCrop.right * w), (int) (rCrop.bottom * h));
			
		} else {
			if (!collageItem.hasMatrix()) {
				bitmap = original.getBitmap();
			} else {
				// The visible window is computed in scaled-image pixels from the matrix
				// translation, clamped to the scaled image, then divided by scale.x to get bitmap
				// pixels. With scale 2, translate (-100,-50), a 300x200 view and a 400x300 bitmap,
				// the window is (100,50,400,250) and the bitmap crop is (50,25,200,125).
				Matrix m = collageItem.getMatrix();
				PointF scale = MatrixUtils.getScale(m);
				PointF translate = MatrixUtils.getTranslation(m);
				Point vsize = new Point(getMeasuredWidth(), getMeasuredHeight());
		
				int imgw = (int) (original.getBitmap().getWidth() * scale.x);
				int imgh = (int) (original.getBitmap().getHeight() * scale.y);
				Rect visible = new Rect();
				visible.left = (int) -translate.x;
				visible.top = (int) -translate.y;
				visible.right = visible.left + vsize.x;
				visible.bottom = visible.top + vsize.y;
		
				if (visible.left < 0)
					visible.left = 0;
				if (visible.top < 0)
					visible.top = 0;
				if (visible.right > imgw)
					visible.right = imgw;
				if (visible.bottom > imgh)
					visible.bottom = imgh;
		
				Rect visibleScaleDown = new Rect((int) (visible.left / scale.x),
						(int) (visible.top / scale.x),
						(int) (visible.right / scale.x),
						(int) (visible.bottom / scale.x));
		
				int w = original.getBitmap().getWidth();
				int h = original.getBitmap().getHeight();
				RectF cropRect = new RectF((float) visibleScaleDown.left / w,
						(float) visibleScaleDown.top / h,
						(float) visibleScaleDown.width() / w,
						(float) visibleScaleDown.height() / h);
		
				// The crop is recorded on the item as left and top fractions plus width and height
				// fractions, matching how getProcessedBitmap reads the crop rect; the matrix is
				// then cleared because the crop now holds the framing.
				collageItem.addToCropRect(cropRect);
		
				bitmap = Bitmap.createBitmap(original.getBitmap(),
						visibleScaleDown.left, visibleScaleDown.top,
						visibleScaleDown.width(), visibleScaleDown.height());
				collageItem.setMatrix(null);
				
			}
		}
		
		return bitmap;

	}

	public void resetFilter() {
		// With the cache dropped, the next processing decodes from the path again and re-runs any
		// filters.
		original = null;
	}

	private void displayBitmap(BitmapResult bmpRes) {
		setImageBitmap(bmpRes.getBitmap());
		if (bmpRes.getBitmap() != null) {
			// The item gets the processed bitmap's size; intrinsicImageSize scales it back by the
			// sample size, so 500x375 at sample size 4 gives 2000x1500.
			collageItem.setCurrentImageSize(new Point(bmpRes.getBitmap().getWidth(), 
					bmpRes.getBitmap().getHeight()));
			
			intrinsicImageSize = new Point(
						bmpRes.getBitmap().getWidth() * bmpRes.getSampleSize(), 
						bmpRes.getBitmap().getHeight() * bmpRes.getSampleSize());
			
			// With no saved matrix the image is centre-cropped, which also seeds the item's
			// matrices; otherwise the item rebuilds a matrix for this view and bitmap size.
			if (!collageItem.hasMatrix()) {
				centerCropImage(getMeasuredWidth(), getMeasuredHeight());
	
			} else {
				setImageMatrix(
	                    collageItem.getMatrixForView(
	                    		getMeasuredWidth(), 
	                    		getMeasuredHeight(),
	                    		bmpRes.getBitmap().getWidth(), 
	                    		bmpRes.getBitmap().getHeight()));
			}
			// The task reference is cleared only when a bitmap was shown.
			loadImageTask = null;
		}
	}
	
	public void resetMatrixOnLayout() {
		resetMatrixOnLayout = true;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		// Selection also gates touch handling in onTouchEvent.
		this.selected = selected;
		invalidate();
		
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Gestures apply only while selected, but the method returns true in every case, so this
		// view consumes every touch event it receives.
		if (selected) {
			// Masking strips the pointer index, so a second finger's down or up matches the
			// POINTER cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// a pointer was pressed
			case MotionEvent.ACTION_POINTER_DOWN:
				// A pinch starts only when the fingers are far enough apart; otherwise the mode
				// stays as it was, normally MOVE from the first finger.
				oldFingerSpacing = getSpaceBetweenFingers(event);
				if (oldFingerSpacing > PINCH_THRESHOLD) {
					gestureStartMatrix.set(currentMatrix);
					setMiddlePoint(middlePoint, event);
					motionMode = MotionMode.ZOOM;
				}
				break;
	
			// a pointer was moved
			case MotionEvent.ACTION_MOVE:
	
				float deltaX = Math.abs(event.getX() - startPoint.x);
				float deltaY = Math.abs(event.getY() - startPoint.y);
	
				// The offset is taken from startPoint and applied on top of the start matrix, so
				// it is absolute rather than added up over moves.
				if (motionMode == MotionMode.MOVE
						&& (deltaX > MOVE_THRESHOLD || deltaY > MOVE_THRESHOLD)) {
					currentMatrix.set(gestureStartMatrix);
					// calculate the distance for translation
					currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				}
	
				// if a pinch is currently detected
				if (motionMode == MotionMode.ZOOM) {
					float newFingerSpacing = getSpaceBetweenFingers(event);
					if (newFingerSpacing > PINCH_THRESHOLD) {
						currentMatrix.set(gestureStartMatrix);
						// calculate the scaling factor and build the matrix
						float pinchScale = newFingerSpacing / oldFingerSpacing;
						// The scale is relative to the spacing when the pinch began and is centred
						// on the view.
						currentMatrix.postScale(pinchScale, pinchScale, getWidth() / 2, getHeight() / 2);

						currentMatrix.getValues(values);
						// Index 0 of the value array is the x scale.
						float currentScale = values[0];
						// limit zoom relative to the center-crop scale
						collageItem.getCropMatrix().getValues(values);
						float crop = values[0];
						// When the limit is exceeded, the matrix is rebuilt with a factor that
						// reaches exactly the cap; with a crop scale of 0.5 and a start scale of
						// 1.0, k = 1.5.
						if (currentScale > crop * ZOOM_LIMIT) {
							gestureStartMatrix.getValues(values);
							float normal = values[0];
							float k = crop * ZOOM_LIMIT / normal;
							currentMatrix.set(gestureStartMatrix);
							currentMatrix.postScale(k, k, middlePoint.x, middlePoint.y);
						}
					}
				}
				
				// The matrix is applied and stored on every move, even when neither threshold was
				// passed and it is unchanged.
				setImageMatrix(currentMatrix);
				collageItem.setMatrix(currentMatrix);
				break;
	
			// a secondary pointer or the last pointer moved up
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture; the remaining finger does nothing until a
				// new first-finger down.
				motionMode = MotionMode.NONE;
				break;
	
			// first pointer moved down
			case MotionEvent.ACTION_DOWN:
				gestureStartMatrix.set(currentMatrix);
				startPoint.set(event.getX(), event.getY());
				motionMode = MotionMode.MOVE;
			}
		}
	    return true;
	}

	/** Helper method for calculate the distance between the fingers */
	private float getSpaceBetweenFingers(MotionEvent event) {
		// Reads pointer indices 0 and 1, so it needs at least two pointers in the event.
		float xSpace = event.getX(1) - event.getX(0);
		float ySpace = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(xSpace * xSpace + ySpace * ySpace);
	}
	
	/** Helper method for calculate the middle point between the first and the second click */
    private void setMiddlePoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	public void centerCropImage(int width, int height) {
		if (getDrawable() != null) { 
			int picWidth = getDrawable().getIntrinsicWidth();
			int picHeight = getDrawable().getIntrinsicHeight();
			Matrix matrix = new Matrix();
	
			// The larger ratio makes the image cover the view. For a 300x200 view and a 600x200
			// picture the ratios are 0.5 and 1.0, so the scale is 1.0 and the image shifts x by
			// (300-600)/2 = -150.
			float maxScale = Math.max((float) width / picWidth, (float) height / picHeight);
			matrix.postScale(maxScale, maxScale);
			if ((float) width / picWidth > (float) height / picHeight) 
				matrix.postTranslate(0, (height - picHeight * maxScale) / 2);
			else
				matrix.postTranslate((width - picWidth * maxScale) / 2, 0);
	
			
			setImageMatrix(matrix);
			// This matrix becomes the crop matrix, which is the reference for ZOOM_LIMIT.
			collageItem.setCropMatrix(matrix,
									new Point(width, height),
									new Point(picWidth, picHeight),
									intrinsicImageSize);
			collageItem.setMatrix(matrix);
			
			 
			Matrix translateMatrix = new Matrix();
			// The translation is added to the item's running totals, so each call shifts the
			// stored translate matrix further.
			collageItem.addTranslateX(MatrixUtils.getTranslation(matrix).x);
			collageItem.addTranslateY(MatrixUtils.getTranslation(matrix).y);
			translateMatrix.setTranslate(collageItem.getTranslateX(),
										 collageItem.getTranslateY());
			collageItem.setTranslateMatrix(translateMatrix);
			 
		}
	 }
	 
	public void showOrder(boolean showOrder) {
		this.showOrder = showOrder;
		invalidate();
	}
	
	public void showVideoPlay(boolean show) {
		showVideoPlay = show;
		invalidate();
	}
	
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
		invalidate();
	}
	

	public boolean isVisualOptimized() {
		return visualOptimized;
	}

	public void setVisualOptimized(boolean visualOptimized) {
		this.visualOptimized = visualOptimized;
	}	
	
	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;	
	}

	public void recycle() {
		// Only the cached original's pixels are released; the field keeps its reference.
		if (original != null)
			original.getBitmap().recycle();
		
	}

}
