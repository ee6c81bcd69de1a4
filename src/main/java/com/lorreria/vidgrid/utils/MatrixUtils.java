/*
 * Reads single components of an android Matrix from a copy of its nine values.
 */
package com.lorreria.vidgrid.utils;

import android.graphics.Matrix;
import android.graphics.PointF;

public class MatrixUtils {

	public static PointF getTranslation(Matrix matrix) {
		final float [] values = new float[9];
		matrix.getValues(values);

		return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
	}

	public static PointF getScale(Matrix matrix) {
		final float [] values = new float[9];
		// These are diagonal entries; they equal the scale only while the matrix holds no rotation
		// or skew.
		matrix.getValues(values);

		return new PointF(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
	}
}
