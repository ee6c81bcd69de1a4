/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Adds brightness to each channel: -1 to 1, 0 leaves the picture as it is.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {

	private final float brightness;

	public GPUImageBrightnessFilter(float brightness) {
		this.brightness = brightness;
	}
}
