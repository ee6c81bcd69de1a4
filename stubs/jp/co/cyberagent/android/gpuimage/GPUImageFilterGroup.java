/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/**
 * Applies its filters one after another, in list order.
 */
public class GPUImageFilterGroup extends GPUImageFilter {

	private final List<GPUImageFilter> filters;

	public GPUImageFilterGroup(List<GPUImageFilter> filters) {
		this.filters = filters;
	}
}
