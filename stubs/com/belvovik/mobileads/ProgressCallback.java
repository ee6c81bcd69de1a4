/*
 * Stands in for the playback progress callback of the belvovik mobile-ads SDK, which is not
 * rebuilt: the player reports the seconds played to onProgress.
 */
package com.belvovik.mobileads;

public abstract class ProgressCallback {

    public abstract void onProgress(int seconds);
}
