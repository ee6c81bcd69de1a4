/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Base of all filters; the plain filter leaves the picture as it is.
 */
public class GPUImageFilter {

	public GPUImageFilter() {
	}
}
