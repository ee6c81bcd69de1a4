/*
 * Holds an audio track for a collage: its file path, its duration and whether it was recorded.
 * Collage copies it with the copy constructor, and Collage.isVideo reports a video whenever one is
 * set.
 */
package com.lorreria.vidgrid.model;

public class AudioOverlay {
	
	private boolean isRecorded;
	private long duration;
	private String path;

	public AudioOverlay() {
		
	}
	
	public AudioOverlay(String path) {
		// A path-only overlay counts as not recorded and has duration 0.
		this(path, false);
	}
	
	public AudioOverlay(String path, boolean isRecorded) {
		this.path = path;
		this.isRecorded = isRecorded;
	}

	/**
	 * Copies all three fields; a null argument throws NullPointerException.
	 */
	public AudioOverlay(AudioOverlay item) {
		this.path = item.path;
		this.duration = item.duration;
		this.isRecorded = item.isRecorded;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setRecorded(boolean isRecorded) {
		this.isRecorded = isRecorded;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isRecorded() {
		return isRecorded;
	}
}
