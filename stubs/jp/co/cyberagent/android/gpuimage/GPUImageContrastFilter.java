/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Scales the channels around mid-grey: 0 to 4, 1 leaves the picture as it is.
 */
public class GPUImageContrastFilter extends GPUImageFilter {

	private final float contrast;

	public GPUImageContrastFilter(float contrast) {
		this.contrast = contrast;
	}
}
