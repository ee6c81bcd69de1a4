/*
 * Decides whether a video needs re-encoding for the app and, if so, runs ffmpeg on it through
 * ExecuteFfmpeg. The constructor sets up output paths in the best available cache directory.
 * extractParameters then loads the source path, size, duration, rotation and trim range from the
 * Activity's intent, and putParameters copies them onto another Intent. isNeedConvert,
 * isVideoOverSize, isTooBig and startConversion read these fields, so extractParameters must run
 * first. startConversion builds the ffmpeg argument list from them and returns the task it
 * started.
 */
package com.lorreria.vidgrid.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.lorreria.vidgrid.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FfmpegConverter {
    public static final String EXTRA_VIDEO_PATH     = "extra.videopath";
    public static final String EXTRA_VIDEO_WIDTH    = "extra.videowidth";
    public static final String EXTRA_VIDEO_HEIGHT   = "extra.videoheight";
    public static final String EXTRA_VIDEO_DURATION = "extra.videoduration";
    public static final String EXTRA_VIDEO_ROTATION = "extra.videorotation";
    public static final String EXTRA_VIDEO_START    = "extra.videostart";
    public static final String EXTRA_VIDEO_LENGTH   = "extra.videolength";

    private static final String OUT_DIR = "23snaps";
    private static final String OUT_FILE = "prepare.mp4";
    private static final String THUMBS_DIR = "thmb";

    private Activity mActivity;

    private String mVideoPath;
    private String mVideoOutput;
    private String mThumbsOutput;

    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Start, duration and length are in milliseconds, which is how formatDuration and isTooBig
     * treat them.
     */
    private long mVideoStart;
    private long mVideoDuration;
    private int mVideoRotation;
    private long mVideoLength;

    public FfmpegConverter(Activity activity) {
        mActivity = activity;
        setPathOptions();
    }

    /**
     * With no video Uri every field is reset to empty or zero. Otherwise the extras fill the
     * fields. A missing or zero length falls back to min(duration, MAX_VIDEO_DURATION).
     */
    public void extractParameters() {
        Bundle extras = mActivity.getIntent().getExtras();
        Uri videoUri = mActivity.getIntent().getParcelableExtra(EXTRA_VIDEO_PATH);
        if (videoUri == null) {
            mVideoPath = "";
            mVideoWidth = 0;
            mVideoHeight = 0;
            mVideoDuration = 0;
            mVideoRotation = 0;
            mVideoStart = 0;
            mVideoLength = 0;
        } else {
            mVideoPath = FileUtils.getRealPathFromURI(mActivity, videoUri);
            mVideoWidth = extras.getInt(EXTRA_VIDEO_WIDTH);
            mVideoHeight = extras.getInt(EXTRA_VIDEO_HEIGHT);
            mVideoDuration = extras.getLong(EXTRA_VIDEO_DURATION);
            mVideoRotation = extras.getInt(EXTRA_VIDEO_ROTATION);
            mVideoStart = extras.getLong(EXTRA_VIDEO_START);
            mVideoLength = extras.getLong(EXTRA_VIDEO_LENGTH);
            if (mVideoLength == 0) {
                mVideoLength = Math.min(mVideoDuration, VideoConstants.MAX_VIDEO_DURATION);
            }
        }
    }

    public void putParameters(Intent intent) {

        intent.putExtra(EXTRA_VIDEO_WIDTH, mVideoWidth);
        intent.putExtra(EXTRA_VIDEO_HEIGHT, mVideoHeight);
        intent.putExtra(EXTRA_VIDEO_DURATION, mVideoDuration);
        intent.putExtra(EXTRA_VIDEO_ROTATION, mVideoRotation);
        intent.putExtra(EXTRA_VIDEO_START, mVideoStart);
        intent.putExtra(EXTRA_VIDEO_LENGTH, mVideoLength);
    }

    public String getFormattedDuration() {
        return formatDuration(mVideoDuration);
    }

    public Long getDuration() {
        return mVideoDuration;
    }
    /**
     * True when the file must be shrunk, or when the chosen range is not the whole clip: a nonzero
     * start, or a length that differs from the duration.
     */
    public boolean isNeedConvert() {
        return isVideoOverSize() || mVideoStart != 0 || mVideoLength != mVideoDuration;
    }

    /**
     * Over size when width exceeds max_width, height exceeds MAX_VIDEO_HEIGHT, or the file exceeds
     * MAX_VIDEO_FILE_LENGTH bytes. File.length() gives 0 for a path that doesn't exist, which
     * leaves only the dimensions to decide.
     */
    public boolean isVideoOverSize() {
        long fileSize = getVideoFileSize();
        boolean isPortrait = mVideoWidth < mVideoHeight;
        Log.e("VIDEO_TAG", "startConversion: portrait is "+isPortrait+" 273");
        int max_width = isPortrait ? 100 : 100;
        return mVideoWidth > max_width || mVideoHeight > VideoConstants.MAX_VIDEO_HEIGHT || fileSize > VideoConstants.MAX_VIDEO_FILE_LENGTH;
    }

    private long getVideoFileSize(){
        File file= new File(mVideoPath);
        return file.length();
    }

    /**
     * Scales the longer side to 100 and rounds both sides down to a multiple of 16 by clearing the
     * low four bits. Example: 640x480 gives scale 0.15625, so width 100 becomes 96 and height 75
     * becomes 64. When the video is not over size the requested side is returned unchanged.
     */
    private int fixVideoSize(int width, int height, boolean isWidth) {
        if (!isVideoOverSize()){
            Log.e("VIDEO_TAG", "startConversion: video is oversize130");
            return isWidth ? width : height;
        }
        boolean isPortrait = width < height;
        double scale = 100.0 / (isPortrait ? height : width);

        return isWidth ? (((int)(width * scale)) & 0xFFFFFFF0) : (((int)(height * scale)) & 0xFFFFFFF0);
    }

    /**
     * Builds dirPath/prepare.mp4 for the converted video and dirPath/thmb for thumbnails.
     * createNoMediaFile creates each directory through mkdirs, so the later mkdir calls find them
     * already there. deleteOnExit marks the output file for removal when the VM exits.
     */
    private void setPathOptions() {
        String dirPath = getBestStorage() + File.separator + OUT_DIR;
        String filePath = dirPath + File.separator + OUT_FILE;
        String thmPath = dirPath + File.separator + THUMBS_DIR;

        createNoMediaFile(dirPath);
        createNoMediaFile(thmPath);

        File dir = new File(dirPath);
        dir.mkdir();

        File tdir = new File(thmPath);
        if (!tdir.exists()) {
            tdir.mkdir();
        }

        // Deletes every entry listed in the thumbnail directory, so files from an earlier run are
        // gone before new ones are written.
        for (String fname : tdir.list()) {
            File f = new File(thmPath + File.separator + fname);
            f.delete();
        }

        File file = new File(filePath);
        file.deleteOnExit();

        mVideoOutput = filePath;
        mThumbsOutput = thmPath;
    }

    /**
     * A .nomedia file tells the Android media scanner to skip the directory. If it can't be
     * created, the error is only printed.
     */
    private void createNoMediaFile(String dirPath){
        File file = new File(dirPath, ".nomedia");
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders milliseconds as HH:MM:SS.hh for ffmpeg's -ss and -t. Using UTC keeps a time-zone
     * offset out of the hour. Example: 83450 ms gives 00:01:23.45. The hour field is hour of day,
     * so 24 hours or more wraps around.
     */
    public String formatDuration(long duration) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(duration);
        Integer h, m, s, ms;
        h = calendar.get(Calendar.HOUR_OF_DAY);
        m = calendar.get(Calendar.MINUTE);
        s = calendar.get(Calendar.SECOND);
        ms = calendar.get(Calendar.MILLISECOND);
        return String.format(Locale.US, "%02d:%02d:%02d.%02d", h, m, s, ms / 10);
    }

    /**
     * Uses the app's external cache only when external storage is mounted writable. Read-only or
     * absent storage falls back to the internal cache directory.
     */
    private String getBestStorage() {

        String state = Environment.getExternalStorageState();
        boolean isAvailable = false;
        boolean isWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isAvailable = isWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            isAvailable = true;
            isWriteable = false;
        } else {
            isAvailable = isWriteable = false;
        }

        if (isAvailable && isWriteable) {
            File ext = mActivity.getExternalCacheDir();
            return ext.getAbsolutePath();
        } else {
            return mActivity.getCacheDir().getAbsolutePath();
        }
    }

    /**
     * Arguments follow ffmpeg's order: -ss before -i so the input is seeked to the start, then the
     * input, then output options, with the output path last. The executor gets videoLength as its
     * target, so progress is measured against the trimmed length.
     */
    @SuppressLint("NewApi")
    public ExecuteFfmpeg startConversion(long videoStart, long videoLength, IExecutorCallback callback) {

        // Both sizes are computed here but used only when the video is over size.
        Integer width = fixVideoSize(mVideoWidth, mVideoHeight, true), height = fixVideoSize(mVideoWidth, mVideoHeight, false);


        List<String> params = new ArrayList<String>();
        params.add(ExecuteFfmpeg.getExecPath(mActivity));
        params.add("-y"); // overwrite
        params.add("-ss"); // starting position
        params.add(formatDuration(videoStart));
        params.add("-i"); // input file
        params.add(mVideoPath);
        params.add("-t"); // duration
        params.add(formatDuration(videoLength));
        // -fs caps the output file size in bytes at the given value.
        params.add("-fs");
        params.add("10485760");
        params.add("-acodec"); // audio codec
        params.add("aac");
        params.add("-ac");
        params.add("1");
        params.add("-ar");
        params.add("16000");
        params.add("-r"); // fps
        params.add("25");
        params.add("-ab"); // audio bit rate
        params.add("32000");
        params.add("-vcodec"); // video codec
        params.add("mpeg4");
        params.add("-b:v"); // video bit rate
        params.add("1024k");
        params.add("-strict");
        params.add("-2");

        if (isVideoOverSize()) {
            Log.e("VIDEO_TAG", "startConversion: video is oversize276");
            params.add("-s"); // size
            params.add(width.toString() + "x" + height.toString());
        }

        // Rotation 90 turns the picture with transpose=1 (clockwise), 270 with transpose=2
        // (counter-clockwise). Other values, including 180, add no filter.
        switch (mVideoRotation) {
            case 90:
                params.add("-vf");
                params.add("transpose=1");
                break;
            case 270:
                params.add("-vf");
                params.add("transpose=2");
                break;
        }

        params.add(mVideoOutput);

        ExecuteFfmpeg executor = new ExecuteFfmpeg(callback, mActivity, videoLength, true);
        String[] array_params = params.toArray(new String[params.size()]);

        // executeOnExecutor exists only from Honeycomb on, where plain execute() runs tasks one at
        // a time. The thread-pool executor keeps the conversion from queuing behind other
        // AsyncTasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            executor.execute(array_params);
        } else {
            executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array_params);
        }

        return  executor;
    }

    /**
     * Limit in milliseconds: 5 minutes for a video that needs downscaling, 15 minutes otherwise.
     */
    public boolean isTooBig() {
        return mVideoDuration > (isVideoOverSize() ? 5*60*1000 : 15*60*1000);
    }

    public String getThumbsOutput() {
        return mThumbsOutput;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public String getVideoOutput() {
        return mVideoOutput;
    }

    public void setVideoStart(Long start) {
        mVideoStart = start;
    }

    public void setVideoLength(Long length) {
        mVideoLength = length;
    }

    public long getVideoStart() {
        return mVideoStart;
    }

    public long getVideoLength() {
        return mVideoLength;
    }
    public int getVideoRotation(){ return mVideoRotation;}
    public int getVideoWidth(){return mVideoWidth;}
    public int getVideoHeight(){return mVideoHeight;}

}
