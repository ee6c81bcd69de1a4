/*
 * Keeps the collage it is built with, alongside codec and format fields, and declares a listener
 * interface that reports through a boolean whether preparation succeeded.
 */
package com.lorreria.vidgrid.video;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.lorreria.vidgrid.model.Collage;

@SuppressLint("NewApi")
public class VideoMaker {
	private MediaCodec codec;
	private MediaFormat format;
	private Collage collage;
	
	public VideoMaker(Collage collage) {
		this.collage = collage;
	}
	
	public void prepare(OnPrepareListener listener){
		
	}
	
	public static interface OnPrepareListener{
		public void onPrepared(boolean success);
	}
}
