/*
 * Keeps two separate sets of colour settings. One is a list of Filter entries, where adjustment
 * types are updated in place or inserted at the front and a blend filter is appended. The other is
 * the plain current* fields, whose setters flag valueChanged. Placement is a view matrix plus a
 * crop matrix, recorded with the view size, expected image size and intrinsic image size they were
 * made for. The For-view and For-video methods rescale these to new sizes, so setMatrix and
 * setCropMatrix must have run first. Equality and hash use id and source path, while number
 * separates repeated uses of one media for ordering.
 */
package com.lorreria.vidgrid.model;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorreria.vidgrid.utils.FilterUtils;
import com.lorreria.vidgrid.utils.FilterUtils.FilterType;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One cell of a collage: source media, colour adjustments, blend filter, crop and placement
 * matrices. Only id, paths, number and added rotation survive parcelling.
 */
public class CollageItem implements Parcelable {

    /**
     * Defaults restored by reset when adjustments are reset.
     */
    private static final float DEFAULT_SATURATION = 1;
	private static final float DEFAULT_BRIGHTNESS = 0f;
	private static final float DEFAULT_HUE = 0f;
	private static final float DEFAULT_CONTRAST = 1;
	private int id;
    private String srcPath;
    private String thumbPath;
    private Long date;
    private boolean filterApplied;
    private Matrix translateMatrix;
    private float translateX = 0;
	private float translateY = 0;
	
    /**
     * Ordered list: adjustment types sit at the front, blend filters at the end.
     */
    private List<Filter> filters;

    private Matrix matrix;
	private Matrix cropMatrix;

	/**
	 * Sizes captured by setCropMatrix. The rescaling methods divide by them, so they must be
	 * non-null with non-zero components.
	 */
	private Point expectedViewSize;
	private Point expectedImageSize;
	private Point intrinsicImageSize;
	private Point currentImageSize;

    /**
     * Extra rotation in degrees, stepped by rotate90Left and kept within 0 to 270.
     */
    private int addedRotation;
    
    /**
     * Set by the current* setters, setBlendFilter and reset; it is cleared only through
     * setValueChanged.
     */
    private boolean valueChanged;
	private float currentBrightness = DEFAULT_BRIGHTNESS;
	private float currentContrast = DEFAULT_CONTRAST;
	private float currentHue = DEFAULT_HUE;
	private float currentSaturation = DEFAULT_SATURATION;
	private RectF cropRect;
    private int number;

    public CollageItem() {
    	filters = new ArrayList<Filter>();
	}
    
    /**
     * Reads fields in the order writeToParcel writes them: id, source path, thumb path, number,
     * added rotation. Changing one side without the other misaligns every later field.
     */
    protected CollageItem(Parcel in) {
        id = in.readInt();
        srcPath = in.readString();
        thumbPath = in.readString();
        number = in.readInt();
        addedRotation = in.readInt();
        
        // Filters are not parcelled, so an item read back starts with no filters and default
        // adjustments.
        filters = new ArrayList<Filter>();
    }
    
    /**
     * Filters are duplicated, but matrices, sizes and the crop rect are shared by reference, so
     * mutating one of those objects affects both items. Adjustments and number are copied.
     */
    public CollageItem(CollageItem item) {
		this();
		if(item != null) {
			this.id = item.id;
	        this.srcPath = item.srcPath;
	        this.thumbPath = item.thumbPath;
	        this.date = item.date;
	        this.matrix = item.matrix;
	        this.cropMatrix = item.cropMatrix;
	        this.expectedViewSize = item.expectedViewSize;
	        this.expectedImageSize = item.expectedImageSize;
	        this.intrinsicImageSize = item.intrinsicImageSize;
	        this.currentImageSize = item.currentImageSize;
	        this.translateMatrix = item.translateMatrix;
	        this.cropRect = item.cropRect;
	        this.translateX = item.translateX;
	        this.translateY = item.translateY;
	        this.addedRotation = item.addedRotation;
	        this.number = item.number;
	        this.currentBrightness = item.currentBrightness;
	        this.currentContrast = item.currentContrast;
	        this.currentHue = item.currentHue;
	        this.currentSaturation = item.currentSaturation;

	        for(Filter filter : item.filters) {
	        	this.filters.add(new Filter(filter));
	        }
		}
	}

	/**
	 * Dispatches on runtime type so a media cell is copied with its media fields, while a plain
	 * cell uses the base copy constructor.
	 */
	public CollageItem copy() {
    	if(this instanceof MediaCollageItem) {
			return new MediaCollageItem((MediaCollageItem) this);
		}
		return new CollageItem(this);
	}
    
    /**
     * Equal when ids match and source paths are both null or equal. Number is ignored, so repeated
     * uses of one media compare equal.
     */
    @Override
    public boolean equals(Object o) {
    	boolean res = false;
    	if(o != null && o instanceof CollageItem) {
        	CollageItem other = (CollageItem)o;
            res = this.id == other.id && ((this.srcPath == null && other.srcPath == null) || (this.srcPath != null && this.srcPath.equals(other.srcPath)));
    	}
    	return res;
    }

    /**
     * Adds a number check to equals, which tells apart two cells that show the same media.
     */
    public boolean equalsForOrder(Object o) {
        CollageItem other = (CollageItem)o;
        return this.equals(o) && this.number == other.number;
    }
    
    /**
     * Combines the id and path hashes, so equal items always share a hash.
     */
    @Override
    public int hashCode() {
    	int res = Integer.valueOf(id).hashCode();
    	res |= this.srcPath != null ? this.srcPath.hashCode() : 0;
    	return res;
    }
    
    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public List<Filter> getFilters() {
		return filters;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(srcPath);
        dest.writeString(thumbPath);
        dest.writeInt(number);
        dest.writeInt(addedRotation);
    }

    public static final Parcelable.Creator<CollageItem> CREATOR = new Parcelable.Creator<CollageItem>() {
        public CollageItem createFromParcel(Parcel in) {
            return new CollageItem(in);
        }
        
        public CollageItem[] newArray(int size) {
            return new CollageItem[size];
        }
    };

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}
	
	public void setBrightness(float value) {
		setFilterValueOfType(FilterType.BRIGHTNESS, value);
	}

	public void setContrast(float value) {
		setFilterValueOfType(FilterType.CONTRAST, value);
	}

	public void setHue(float value) {
		setFilterValueOfType(FilterType.HUE, value);
	}

	public void setSaturation(float value) {
		setFilterValueOfType(FilterType.SATURATION, value);
	}

	/**
	 * If any filters exist, adjustments are reset, which also flags valueChanged; with no filters
	 * only the flag is set. Blend filters already present are then removed, so after a successful
	 * call the list holds at most one blend filter. Null or NOFILTER only clears it. A non-blend
	 * type throws InvalidParameterException.
	 */
	public void setBlendFilter(Filter filter) {
		if(getFilters().size() > 0) {
			reset(true, false, false);
		} else {
			valueChanged = true;
		}
		if(filter != null && !FilterUtils.isBlendFilter(filter.getType())) {
			throw new InvalidParameterException("Use dedicated methods for non blend fitlers");
		}
		removeBlendFilters();
		if(filter != null && filter.getType() != FilterType.NOFILTER) {
			filters.add(filter);
		}
	}

	/**
	 * Uses the iterator's remove so the list can shrink while it is walked.
	 */
	private void removeBlendFilters() {
		Iterator<Filter> iter = filters.iterator();
		while(iter.hasNext()) {
			Filter f = iter.next();
			if(FilterUtils.isBlendFilter(f.getType())) {
				iter.remove();
			}
		}
	}

	/**
	 * Updates the first filter of the type, or inserts a new one at index 0, which keeps
	 * adjustments ahead of the blend filter that setBlendFilter appends.
	 */
	private void setFilterValueOfType(FilterType type, float value) {
		Filter filter = findFilterByType(type);
		if(filter == null) {
			filter = new Filter(type);
			filters.add(0, filter);
		}
		filter.setValue(value);
	}
	
	/**
	 * Returns the first filter of the type, or null.
	 */
	public Filter findFilterByType(FilterType type) {
		for(Filter f : filters) {
			if(f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Checks what getMatrixForVideo reads, apart from the expected view size, which setCropMatrix
	 * sets together with the checked sizes.
	 */
	public boolean hasMatrix() {
		return matrix != null && cropMatrix != null && expectedImageSize != null && intrinsicImageSize != null;
	}

	/**
	 * Rescales the stored matrix from the recorded view to a new view and image. Scale x is
	 * multiplied by viewWidth * expectedImageSize.x / imageWidth / expectedViewSize.x. A view of
	 * 200 from 100, expected image 400 and image 800 gives a factor of 1, while translation
	 * doubles by the view ratio.
	 */
	public Matrix getMatrixForView(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
		Matrix result = new Matrix(matrix);
		float[] values = new float[9];
		result.getValues(values);
		values[Matrix.MSCALE_X] *= (float) viewWidth * expectedImageSize.x / imageWidth / (float)expectedViewSize.x;
		values[Matrix.MSCALE_Y] *= (float) viewHeight * expectedImageSize.y / imageHeight / (float)expectedViewSize.y;
		values[Matrix.MTRANS_X] *= viewWidth / (float)expectedViewSize.x;
		values[Matrix.MTRANS_Y] *= viewHeight / (float)expectedViewSize.y;
		result.setValues(values);
		return result;
	}
	
	/**
	 * Same rescaling as getMatrixForView, applied to translateMatrix, which must be set.
	 */
	public Matrix getTranslateMatrixForView(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
		Matrix result = new Matrix(translateMatrix);
		float[] values = new float[9];
		result.getValues(values);
		values[Matrix.MSCALE_X] *= (float) viewWidth * expectedImageSize.x / imageWidth / (float)expectedViewSize.x;
		values[Matrix.MSCALE_Y] *= (float) viewHeight * expectedImageSize.y / imageHeight / (float)expectedViewSize.y;
		values[Matrix.MTRANS_X] *= viewWidth / (float)expectedViewSize.x;
		values[Matrix.MTRANS_Y] *= viewHeight / (float)expectedViewSize.y;
		result.setValues(values);
		return result;
	}

	/**
	 * Maps the placement into a video frame of the given size. Translation first loses the crop
	 * matrix's offset, then gains half the scale difference times the expected image size, since
	 * the intrinsic size cancels. Scale 1.5 against crop scale 1 with expected width 400 adds 100.
	 * Translation is then scaled by the view ratio, and scale is also converted from intrinsic to
	 * expected image pixels.
	 */
	public Matrix getMatrixForVideo(int viewWidth, int viewHeight) {
		Matrix result = new Matrix(matrix);
		float[] values = new float[9];
		result.getValues(values);
		float[] cropValues = new float[9];
		cropMatrix.getValues(cropValues);
		// The translation steps read scale values before those are rescaled below, so this order
		// must hold.
		values[Matrix.MTRANS_X] -= cropValues[Matrix.MTRANS_X];
		values[Matrix.MTRANS_Y] -= cropValues[Matrix.MTRANS_Y];
		values[Matrix.MTRANS_X] += intrinsicImageSize.x * (values[Matrix.MSCALE_X] - cropValues[Matrix.MSCALE_X]) / 2 * expectedImageSize.x / intrinsicImageSize.x;
		values[Matrix.MTRANS_Y] += intrinsicImageSize.y * (values[Matrix.MSCALE_Y] - cropValues[Matrix.MSCALE_Y]) / 2 * expectedImageSize.y / intrinsicImageSize.y;
		values[Matrix.MTRANS_X] *= viewWidth / (float)expectedViewSize.x;
		values[Matrix.MTRANS_Y] *= viewHeight / (float)expectedViewSize.y;
		values[Matrix.MSCALE_X] *= (float) viewWidth * expectedImageSize.x / intrinsicImageSize.x  / (float)expectedViewSize.x;
		values[Matrix.MSCALE_Y] *= (float) viewHeight * expectedImageSize.y / intrinsicImageSize.y / (float)expectedViewSize.y;
		result.setValues(values);
		return result;
	}

	/**
	 * Copies the crop matrix but keeps the size Points by reference.
	 */
	public void setCropMatrix(Matrix cropMatrix, Point viewSize, Point expectedImageSize, Point intrinsicImageSize) {
		this.cropMatrix = new Matrix(cropMatrix);
		this.expectedViewSize = viewSize;
		this.expectedImageSize = expectedImageSize;
		this.intrinsicImageSize = intrinsicImageSize;
	}

	public void setIntrinsicImageSize(Point intrinsicImageSize) {
		this.intrinsicImageSize = intrinsicImageSize;
	}

	public Point getIntrinsicImageSize() {
		return intrinsicImageSize;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public Matrix getCropMatrix() {
		return cropMatrix;
	}

	/**
	 * Adds a quarter turn, wrapping 270 to 0, and drops the placement matrix, so hasMatrix is
	 * false until a new one is set.
	 */
	public void rotate90Left() {
		addedRotation = (addedRotation  + 90) % 360 ;
		setMatrix(null);
	}

	public int getAddedRotation() {
		return addedRotation;
	}

	public float getCurrentBrightness() {
		return currentBrightness;
	}

	public void setCurrentBrightness(float currentBrightness) {
		this.currentBrightness = currentBrightness;
		this.valueChanged = true;
	}

	public float getCurrentContrast() {
		return currentContrast;
	}

	public void setCurrentContrast(float currentContrast) {
		this.currentContrast = currentContrast;
		this.valueChanged = true;
	}

	public float getCurrentHue() {
		return currentHue;
	}

	public void setCurrentHue(float currentHue) {
		this.currentHue = currentHue;
		this.valueChanged = true;
	}

	public float getCurrentSaturation() {
		return currentSaturation;
	}

	public void setCurrentSaturation(float currentSaturation) {
		this.currentSaturation = currentSaturation;
		this.valueChanged = true;
	}

	public boolean isValueChanged() {
		return valueChanged;
	}

	public void setValueChanged(boolean valueChanged) {
		this.valueChanged = valueChanged;
	}

	public Point getExpectedViewSize() {
		return expectedViewSize;
	}

	public boolean isFilterApplied() {
		return filterApplied;
	}

	public void setFilterApplied(boolean filterApplied) {
		this.filterApplied = filterApplied;
	}
	
	/**
	 * The flags are independent. Adjustments return to defaults, the crop rect is cleared and the
	 * placement matrix is dropped only when asked, while valueChanged is always set and
	 * filterApplied always cleared. The filter list and crop matrix are untouched.
	 */
	public void reset(boolean resetAdjustments, boolean resetCrop, boolean resetMatrix) {
		if(resetAdjustments) {
			this.currentBrightness = DEFAULT_BRIGHTNESS;
			this.currentContrast = DEFAULT_CONTRAST;
			this.currentHue = DEFAULT_HUE;
			this.currentSaturation = DEFAULT_SATURATION;
		}
		valueChanged = true;
		filterApplied = false;
		if(resetCrop) {
			cropRect = null;
		}
		if(resetMatrix) {
			matrix = null;
		}
	}
	
	public float getTranslateX() {
		return translateX;
	}

	public void setTranslateX(float translateX) {
		this.translateX = translateX;
	}
	
	/**
	 * Adds to the current offset, unlike setTranslateX.
	 */
	public void addTranslateX(float translateX) {
		this.translateX += translateX;
	}

	public float getTranslateY() {
		return translateY;
	}

	public void setTranslateY(float translateY) {
		this.translateY = translateY;
	}
	
	public void addTranslateY(float translateY) {
		this.translateY += translateY;
	}

	public Point getCurrentImageSize() {
		return currentImageSize;
	}

	public void setCurrentImageSize(Point currentImageSize) {
		this.currentImageSize = currentImageSize;
	}

	public boolean hasVignette() {
		for(Filter f : filters) {
			if(f.hasVingette()) {
				return true;
			}
		}
		return false;
	}

	public Matrix getTranslateMatrix() {
		return translateMatrix;
	}

	public void setTranslateMatrix(Matrix translateMatrix) {
		this.translateMatrix = translateMatrix;
	}

	public RectF getCropRect() {
		return cropRect;
	}

	public void setCropRect(RectF cropRect) {
		this.cropRect = cropRect;
	}
	
	/**
	 * Composes a relative crop onto the current one. Left and top are multiplied by 1 plus the new
	 * value, right and bottom by the new value, so (0.1, 0.2, 0.9, 0.8) with (0.5, 0.5, 0.5, 0.5)
	 * becomes (0.15, 0.3, 0.45, 0.4). The first call copies the rect rather than keeping the
	 * caller's object.
	 */
	public void addToCropRect(RectF rect) {
		if(cropRect == null) {
			cropRect = new RectF(rect);
		} else {
			cropRect = new RectF(cropRect.left * (1 + rect.left),
					cropRect.top * (1 + rect.top),
					cropRect.right * rect.right,
					cropRect.bottom * rect.bottom);
		}
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
	
}
