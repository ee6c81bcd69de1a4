package com.lorreria.vidgrid.video;

import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.MediaCollageItem;

import java.io.File;

public class FrameExtractor {
	private MediaCollageItem collageItem;
	private int videoNumber;

	public FrameExtractor(MediaCollageItem collageItem, int videoNumber) {
		super();
		this.collageItem = collageItem;
		this.videoNumber = videoNumber;
	}
	
	public void extractFrames(){
		createOutputDir();
		
		
	}

	/**
	 * The folder is named after the video number under the storage directory. An existing entry at
	 * that path, with the files in it, is deleted before mkdirs recreates it.
	 */
	private File createOutputDir() {
		File outputDir = new File(TheApp.getApp().getPrefs().getStorageDir(),String.valueOf(this.videoNumber));
		if (outputDir.exists()){
			File[] old = outputDir.listFiles();
			for (int i = 0; old != null && i < old.length; i++) {
				old[i].delete();
			}
			outputDir.delete();
		}
		outputDir.mkdirs();
		
		return outputDir;
	}
	
}
