package com.lorreria.vidgrid.utils;

import android.content.Context;
import android.graphics.PointF;

import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.Filter;
import com.lorreria.vidgridfree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * Photo filters: the four adjustments and the city looks ("blend" filters) offered by the
 * Effects tool, and their GPUImage form.
 */
public class FilterUtils {

	public enum FilterType {
		NOFILTER, BRIGHTNESS, CONTRAST, HUE, SATURATION,
		DUBAI, HONGKONG, ISTANBUL, LONDON, MUMBAI, SINGAPORE, SYDNEY
	}

	/**
	 * The Effects tool lists these in this order; NOFILTER comes first.
	 */
	private static final List<FilterType> BLEND_FILTERS = Arrays.asList(
			FilterType.NOFILTER, FilterType.DUBAI, FilterType.HONGKONG, FilterType.ISTANBUL,
			FilterType.LONDON, FilterType.MUMBAI, FilterType.SINGAPORE, FilterType.SYDNEY);

	public static boolean isBlendFilter(FilterType type) {
		return BLEND_FILTERS.contains(type);
	}

	public static List<FilterType> getBlendFilters() {
		return BLEND_FILTERS;
	}

	/**
	 * Thumbnail of a blend filter; 0 for the adjustments, which have none.
	 */
	public static int getThumbResId(FilterType type) {
		switch (type) {
		case NOFILTER:
			return R.drawable.filter_nofilter;
		case DUBAI:
			return R.drawable.filter_dubai;
		case HONGKONG:
			return R.drawable.filter_hongkong;
		case ISTANBUL:
			return R.drawable.filter_istanbul;
		case LONDON:
			return R.drawable.filter_london;
		case MUMBAI:
			return R.drawable.filter_mumbai;
		case SINGAPORE:
			return R.drawable.filter_singapore;
		case SYDNEY:
			return R.drawable.filter_sydney;
		default:
			return 0;
		}
	}

	/**
	 * One filter group for the photo, in list order: each adjustment with its value, each city look
	 * as a colour tint, then the vignette when the item's filters carry one.
	 */
	public static GPUImageFilter toGPUImageFilter(Context context, List<Filter> filters, CollageItem item) {
		List<GPUImageFilter> parts = new ArrayList<GPUImageFilter>();
		for (Filter filter : filters) {
			switch (filter.getType()) {
			case BRIGHTNESS:
				parts.add(new GPUImageBrightnessFilter(filter.getValue()));
				break;
			case CONTRAST:
				parts.add(new GPUImageContrastFilter(filter.getValue()));
				break;
			case HUE:
				parts.add(new GPUImageHueFilter(filter.getValue()));
				break;
			case SATURATION:
				parts.add(new GPUImageSaturationFilter(filter.getValue()));
				break;
			// The city looks: red, green and blue factors.
			case DUBAI:
				parts.add(new GPUImageRGBFilter(1.15f, 1.0f, 0.75f));
				break;
			case HONGKONG:
				parts.add(new GPUImageRGBFilter(1.1f, 0.85f, 1.2f));
				break;
			case ISTANBUL:
				parts.add(new GPUImageRGBFilter(1.2f, 0.9f, 0.9f));
				break;
			case LONDON:
				parts.add(new GPUImageRGBFilter(0.9f, 0.95f, 1.1f));
				break;
			case MUMBAI:
				parts.add(new GPUImageRGBFilter(1.25f, 1.05f, 0.8f));
				break;
			case SINGAPORE:
				parts.add(new GPUImageRGBFilter(0.9f, 1.15f, 1.0f));
				break;
			case SYDNEY:
				parts.add(new GPUImageRGBFilter(0.95f, 1.05f, 1.25f));
				break;
			default:
				break;
			}
		}
		if (item.hasVignette()) {
			parts.add(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] {0f, 0f, 0f},
					0.3f, 0.75f));
		}
		return new GPUImageFilterGroup(parts);
	}
}
