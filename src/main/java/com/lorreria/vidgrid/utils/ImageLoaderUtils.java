/*
 * Builds Universal Image Loader display options for the app. One base builder sets caching and
 * decoding. getImageLoaderOptionsExif adds an ExifProcessor as pre-processor, which passes each
 * decoded bitmap and the given file path to BitmapUtils.applyExifRotation and logs the size of the
 * result.
 */
package com.lorreria.vidgrid.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ImageLoaderUtils {
	
	private static FileLogger logger = new FileLogger();
	
	public static DisplayImageOptions getDefaultImageLoaderOptions() {
		return getDefaultImageLoaderOptionsBuilder().build();
	}
	

	
	public static DisplayImageOptions getImageLoaderOptionsExif(String exifPath) {
		DisplayImageOptions options = getDefaultImageLoaderOptionsBuilder()
				.preProcessor(new ExifProcessor(exifPath))
				.build();
		
		
		return options;
	}
	
	private static DisplayImageOptions.Builder getDefaultImageLoaderOptionsBuilder() {
		// Each call makes a new builder, so a caller can add options without affecting others.
		// Images are cached in memory but not on disc, downsampled by powers of two and decoded as
		// ARGB_8888.
		final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888);
		return builder;
	}
	
	public static class ExifProcessor implements BitmapProcessor {
		/**
		 * File path handed to applyExifRotation for every bitmap this processor handles.
		 */
		private final String exifPath;

		public ExifProcessor(String exifPath) {
			this.exifPath = exifPath;
		}

		@Override
		public Bitmap process(Bitmap bitmap) {
			Bitmap res = BitmapUtils.applyExifRotation(bitmap, exifPath);

			int w = res.getWidth();
			int h = res.getHeight();
			String text = String.format("Exif process: w=%d, h=%d", w, h);
			logger.write(text);

			return res;
		}
	}



}
