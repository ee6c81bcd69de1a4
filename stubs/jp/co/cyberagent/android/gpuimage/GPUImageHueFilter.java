/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Turns the hue by the given degrees.
 */
public class GPUImageHueFilter extends GPUImageFilter {

	private final float hue;

	public GPUImageHueFilter(float hue) {
		this.hue = hue;
	}
}
