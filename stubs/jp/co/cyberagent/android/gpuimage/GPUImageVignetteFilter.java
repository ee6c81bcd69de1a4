/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

/**
 * Darkens the picture towards vignetteColor from vignetteStart to vignetteEnd, distances measured
 * from vignetteCenter in fractions of the picture.
 */
public class GPUImageVignetteFilter extends GPUImageFilter {

	private final PointF vignetteCenter;
	private final float[] vignetteColor;
	private final float vignetteStart;
	private final float vignetteEnd;

	public GPUImageVignetteFilter(PointF vignetteCenter, float[] vignetteColor,
			float vignetteStart, float vignetteEnd) {
		this.vignetteCenter = vignetteCenter;
		this.vignetteColor = vignetteColor;
		this.vignetteStart = vignetteStart;
		this.vignetteEnd = vignetteEnd;
	}
}
