/*
 * Grabs one frame of a video as a JPEG by running the bundled ffmpeg binary as a process. The
 * video path is resolved from a content Uri once, in the constructor. The variants without a size
 * first probe the video through VideoUtils for its size and rotation. The full getThumbnailPath
 * writes a temp file in the app cache and returns its path, or null if ffmpeg fails, and the
 * getThumbnail variants decode that file into a Bitmap and delete it.
 */
package com.lorreria.vidgrid.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lorreria.vidgrid.utils.FileUtils;
import com.belveno.dev.common.app.BaseApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailExtractor {
    private String videoPath;
    private Context context;

    public ThumbnailExtractor(Uri videoUri, Context ctx){
        this.context = ctx;
        videoPath = FileUtils.getRealPathFromURI(ctx, videoUri);
    }

    public Bitmap getThumbnail(){
        String path = getThumbnailPath();
        if(path == null){
            return null;
        }
        // The file is deleted once decoded; a null Bitmap from a failed decode is returned as is.
        Bitmap res = BitmapFactory.decodeFile(path);

        File f = new File(path);
        f.delete();
        return res;
    }

    public String getThumbnailPath(){
        return getThumbnailPath(0L);
    }

    public String getThumbnailPath(long startMs){
        try {
            IExecutorCallback.VideoProps props = VideoUtils.getVideoParams(context, videoPath);
            // At 90 or 270 degrees, width and height are swapped so the size passed on describes
            // the upright frame, e.g. a stored 1920x1080 at 90 degrees becomes 1080x1920.
            return (props.rotation == 90 || props.rotation == 270) ?
                    getThumbnailPath(startMs, props.rotation, props.height, props.width) :
                    getThumbnailPath(startMs, props.rotation, props.width, props.height);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public Bitmap getThumbnail(long startMs, int rotation, int iwidth, int iheight){
        String path = getThumbnailPath(startMs, rotation, iwidth, iheight);
        if(null == path){
            return null;
        }
        Bitmap res = BitmapFactory.decodeFile(path);

        File f = new File(path);
        f.delete();
        return res;
    }

    public String getThumbnailPath(long startMs, int rotation, int iwidth, int iheight){
        try{

            // Only the unique name is wanted; the empty file is removed so that ffmpeg creates the
            // output itself.
            File tmp = File.createTempFile("thumb" + System.currentTimeMillis(), ".jpg", BaseApp.getBaseApp().getCacheDir());
            tmp.delete();
            Integer width = fixVideoSize(iwidth, iheight, true);
            Integer height = fixVideoSize(iwidth, iheight, false);

            List<String> params = new ArrayList<String>();
            params.add(getExecPath());
            params.add("-ss");
            // Milliseconds to seconds, e.g. 1500 becomes 1.5.
            params.add(Float.toString(startMs/1000f));
            params.add("-i");
            params.add(videoPath);
            params.add("-vframes");
            params.add("1");
            params.add("-s");
            params.add(width.toString() + "x" + height.toString());
            // transpose=1 turns the frame 90 degrees clockwise and transpose=2 90 degrees
            // counterclockwise; other rotations add no filter.
            switch(rotation){
                case 90:
                    params.add("-vf");
                    params.add("transpose=1");
                    break;
                case 270:
                    params.add("-vf");
                    params.add("transpose=2");
                    break;
            }

            params.add(tmp.getAbsolutePath());

            String[] array_params = params.toArray(new String[params.size()]);
            Process p = Runtime.getRuntime().exec(array_params);
            // ffmpeg prints to stderr: it is read to its end so a full pipe cannot stall the
            // process, and destroy closes the pipes.
            for (byte[] b = new byte[4096]; p.getErrorStream().read(b) != -1; ) {
            }
            int res = p.waitFor();
            p.destroy();
            // A nonzero exit code yields null, and any exception, including an interrupted wait,
            // is rethrown unchecked.
            return (res == 0) ? tmp.getAbsolutePath() : null;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    private String getExecPath(){
        return context.getApplicationInfo().dataDir + "/lib/" + "libffmpeg.so";
    }

    private int fixVideoSize(int width, int height, boolean isWidth){
        boolean isPortrait = width < height;
        // scale the longer side to 512 and round both sides down to a multiple of 16
        double scale = 512d/(isPortrait ? height : width);
        // E.g. 1000x700: scale is 0.512, width 512, and height 358 rounded down to 352; a square
        // frame takes the landscape branch.
        return  (isWidth ? ((int)(width*scale)) & (~0xf) : ((int)(height*scale)) & (~0xf));
    }
}
