package com.lorreria.vidgrid.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;

import com.belveno.dev.common.app.BaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();
	private static final int JPEG_QUALITY = 95;

	/**
	 * A decoded bitmap with the sample size it was decoded at, so the source size is the bitmap's
	 * size times sampleSize.
	 */
	public static class BitmapResult {
		private Bitmap bitmap;
		private final int sampleSize;

		public BitmapResult(Bitmap bitmap, int sampleSize) {
			this.bitmap = bitmap;
			this.sampleSize = sampleSize;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public int getSampleSize() {
			return sampleSize;
		}
	}

	/**
	 * Decodes at the largest power-of-two sample size that keeps both sides above the requested
	 * size, turned upright by the file's EXIF orientation. An unreadable file gives a result
	 * holding a null bitmap.
	 */
	public static BitmapResult decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		// A 4000x3000 photo for a 400x400 cell gives 4, decoding at 1000x750.
		while (options.outWidth / 2 / sampleSize > reqWidth
				&& options.outHeight / 2 / sampleSize > reqHeight) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return new BitmapResult(applyExifRotation(bitmap, path), sampleSize);
	}

	/**
	 * Turns clockwise by the given degrees; a whole turn gives back the same bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * A new bitmap with the adjustments of a CollageItem: contrast scales the channels around
	 * mid-grey (1 keeps them), brightness adds a fraction of full scale (0 keeps them, 1 gives
	 * white), saturation mixes grey and colour (1 keeps them, 0 gives grey), hue turns the colours
	 * by degrees (0 or 360 keeps them).
	 */
	public static Bitmap changeBitmapCBSH(Bitmap bitmap, float contrast, float brightness,
			float saturation, float hue) {
		float offset = brightness * 255 + 128 * (1 - contrast);
		ColorMatrix matrix = new ColorMatrix(new float[] {
				contrast, 0, 0, 0, offset,
				0, contrast, 0, 0, offset,
				0, 0, contrast, 0, offset,
				0, 0, 0, 1, 0 });

		ColorMatrix saturationMatrix = new ColorMatrix();
		saturationMatrix.setSaturation(saturation);
		matrix.postConcat(saturationMatrix);

		// Hue rotation about the grey axis, with the luminance weights of the W3C hueRotate.
		double rad = Math.toRadians(hue);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		matrix.postConcat(new ColorMatrix(new float[] {
				lumR + cos * (1 - lumR) - sin * lumR, lumG - cos * lumG - sin * lumG,
				lumB - cos * lumB + sin * (1 - lumB), 0, 0,
				lumR - cos * lumR + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f,
				lumB - cos * lumB - sin * 0.283f, 0, 0,
				lumR - cos * lumR - sin * (1 - lumR), lumG - cos * lumG + sin * lumG,
				lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
				0, 0, 0, 1, 0 }));

		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	/**
	 * The full colour of a hue in degrees: 0 red, 120 green, 240 blue.
	 */
	public static int getColorFromHue(int hue) {
		return Color.HSVToColor(new float[] {hue, 1f, 1f});
	}

	/**
	 * The grey of the colour's luminance, alpha kept.
	 */
	public static int getGrayscaleColor(int color) {
		int gray = (int) (0.299f * Color.red(color) + 0.587f * Color.green(color)
				+ 0.114f * Color.blue(color) + 0.5f);
		return Color.argb(Color.alpha(color), gray, gray, gray);
	}

	/**
	 * Turns the bitmap as the EXIF orientation of the file at path says. Files without EXIF, or
	 * that cannot be read, leave it as it is.
	 */
	public static Bitmap applyExifRotation(Bitmap bitmap, String path) {
		int orientation;
		try {
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			Log.w(TAG, "No EXIF read from " + path, e);
			return bitmap;
		}
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return rotateBitmap(bitmap, 90);
		case ExifInterface.ORIENTATION_ROTATE_180:
			return rotateBitmap(bitmap, 180);
		case ExifInterface.ORIENTATION_ROTATE_270:
			return rotateBitmap(bitmap, 270);
		default:
			return bitmap;
		}
	}

	/**
	 * Draws the laid-out view, its background included, into a bitmap of its size.
	 */
	public static Bitmap getViewBitmap(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Writes the bitmap as a JPEG file at path and returns the path.
	 */
	public static String saveBitmap(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} finally {
			out.close();
		}
		return path;
	}

	/**
	 * Writes the bitmap as a JPEG file of its own in the app's cache folder and returns its path.
	 */
	public static String saveTempBitmap(Bitmap bitmap) throws IOException {
		File file = File.createTempFile("collage", ".jpg", BaseApp.getBaseApp().getCacheDir());
		return saveBitmap(bitmap, file.getPath());
	}
}
