/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Mixes between grey and the colour: 0 to 2, 1 leaves the picture as it is.
 */
public class GPUImageSaturationFilter extends GPUImageFilter {

	private final float saturation;

	public GPUImageSaturationFilter(float saturation) {
		this.saturation = saturation;
	}
}
