/*
 * Turns a video into an animated GIF in two stages. process runs ffmpeg to dump the input as
 * numbered JPEG frames, 10 per second, beside the source file, blocks until ffmpeg finishes, and
 * returns the folder and base name. makeGif then encodes the matching JPEGs in name order into
 * folder/base.gif and deletes them. A listener gets progress from both stages, and a volatile
 * cancel flag, settable from another thread, stops the encoding early.
 */
package com.lorreria.vidgrid.ffmpeg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.lorreria.vidgrid.gifencoder.AnimatedGifEncoder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GifMaker {

	private static final int GIF_FRAME_DELAY = 100;
	private static final int GIF_FRAME_RATE = 10;
	private static final int GIF_QUALITY = 10;
    private static final int GIF_FRAME_SIZE = 400;

	/**
	 * Static, so every GifMaker instance waits and notifies on the same monitor; notifyAll wakes
	 * all waiters, and each one sleeps again until its own done flag is set.
	 */
	private static final Object sync = new Object();

	private GifListener gifListener;
	private volatile boolean canceled;
	private Context context;
	private List<File> filesToDelete;
	private String collagePath;

	public GifMaker(Context context, String collagePath){
		this.context = context;
        this.collagePath = collagePath;
	}

	@SuppressLint("NewApi")
	public String[] process() throws InterruptedException{
        File collageFile = new File(collagePath);
        // Keeps the part before the first dot, e.g. /sdcard/clip.mp4 gives base clip and output
        // pattern /sdcard/clip%4d.jpeg; dir is null for a bare file name, and makeGif treats a
        // null folder as the root.
        String baseName = collageFile.getName().split("\\.")[0];
        String dir = collageFile.getParent();
        String  outPath;
        if(dir != null){
            outPath = dir + "/" + baseName;
        }else{
            outPath = baseName;
        }
        List<String> params = new ArrayList<String>();
        params.add(ExecuteFfmpeg.getExecPath(context));
        params.add("-i");
        params.add(collagePath);
        params.add("-r");
        params.add(String.valueOf(GIF_FRAME_RATE));
        params.add(String.format("%s%%4d.jpeg", outPath));
        String[] array_params = params.toArray(new String[params.size()]);
        // A one-element array lets the anonymous callback set a flag the waiting thread reads,
        // always under sync.
        final boolean[] done = new boolean[1];
        ExecuteFfmpeg executor = new ExecuteFfmpeg(new IExecutorCallback() {
            @Override
            public void onProgress(int value) {
                if(gifListener != null){
                    gifListener.onFrameCapture(value);
                }
            }

            @Override
            public void onGetProperties(VideoProps props) {
            }

            @Override
            public void onFinish(int ret) {
                synchronized (sync){
                    done[0] = true;
                    sync.notifyAll();
                }
            }
        }, context, 15*1000L, false);
        executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array_params);

        // Blocks the caller until onFinish runs, whatever ffmpeg's return code; the loop guards
        // against spurious wakeups and wakeups meant for another instance.
        synchronized (sync){
            while (!done[0]) {
                sync.wait();
            }
        }

        return new String[]{dir, baseName};
	}


	public class FramesResult {
        String dir;
        String nameTemplate;
    }

    public void makeGif(String folder, final String nameTemplate) throws IOException{
        if(folder == null){
            folder = "/";
        }
        File dir = new File(folder);
        if(!dir.exists()){
            return;
        }

        File[] contents = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().contains(nameTemplate) && pathname.getName().endsWith("jpeg");
            }
        });

        if(contents == null || contents.length == 0){
            return;
        }

        // String order decides frame order, which equals numeric order only while the numbers
        // share a width, since 10 sorts before 9.
        Arrays.sort(contents, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        FileOutputStream fos = null;
        AnimatedGifEncoder encoder = null;
        filesToDelete = new ArrayList<File>(Arrays.asList(contents));
        try {
            // create new AnimatedGifEncoder
            encoder = new AnimatedGifEncoder();
            encoder.setDelay(GIF_FRAME_DELAY);
            encoder.setQuality(GIF_QUALITY);

            // init encoder
            File file = new File(folder, nameTemplate + ".gif");
            fos = new FileOutputStream(file);

            encoder.start(fos);
            // Progress is reported before each frame is added, with a zero-based index, so for 20
            // frames the calls run from (0, 20) to (19, 20).
            for (int i = 0; i < contents.length; i++) {
                Log.d("GIF ENCODER", String.format("Add frame: %s", contents[i].getName()));

                if(gifListener != null){
                    gifListener.onFrameProcessed(i, contents.length);
                }

                // Cancel is checked once per frame; the frames are deleted at once, and the
                // finally block still finishes the GIF with the frames added so far.
                if(canceled){
                    onCanceled();
                    break;
                }
                // Each frame is stretched to 400 by 400 regardless of aspect ratio, without
                // bilinear filtering.
                encoder.addFrame(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(contents[i].getAbsolutePath()), GIF_FRAME_SIZE, GIF_FRAME_SIZE, false));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            encoder.finish();
            if(fos != null){
                fos.flush();
                fos.close();
            }

            removeTempFiles();
        }
    }

	public void onCanceled(){
		removeTempFiles();
	}

	public void setGifListener(GifListener gifListener) {
		this.gifListener = gifListener;
	}

    private void removeTempFiles() {
        if(filesToDelete != null){
            for(File f : filesToDelete){
                f.delete();
            }
        }
    }

    public static interface GifListener {
		public void onFrameProcessed(int current, int max);
		public void onFrameCapture(int current);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
