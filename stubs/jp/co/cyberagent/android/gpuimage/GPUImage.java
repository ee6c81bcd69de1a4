/*
 * Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage): the real one renders with
 * OpenGL ES, which is not available here. Only what the app calls is present.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds the filter it is given and hands back the bitmap unchanged, since nothing can render it.
 */
public class GPUImage {

	private final Context context;
	private GPUImageFilter filter;

	public GPUImage(Context context) {
		this.context = context;
		this.filter = new GPUImageFilter();
	}

	public void setFilter(GPUImageFilter filter) {
		this.filter = filter;
	}

	public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		return bitmap;
	}
}
