/*
 * Four public integer constants named as video maxima, each equal to 100.
 */
package com.lorreria.vidgrid.ffmpeg;

public class VideoConstants {
    public static final int MAX_VIDEO_FILE_LENGTH = 100;
    public static final int MAX_VIDEO_WIDTH = 100;
    public static final int MAX_VIDEO_HEIGHT = 100;
    public static final int MAX_VIDEO_DURATION = 100;
}
