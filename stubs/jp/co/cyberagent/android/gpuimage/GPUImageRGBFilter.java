/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Multiplies the red, green and blue channels by the given factors; 1 leaves a channel as it is.
 */
public class GPUImageRGBFilter extends GPUImageFilter {

	private final float red;
	private final float green;
	private final float blue;

	public GPUImageRGBFilter(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
