/*
 * Renders a collage either to a JPEG still or to an MP4 video. buildLayout lays the collage's
 * cells out in an off-screen square view, which createBitmap draws cell by cell and saves as an
 * image. For video, createVideo first reads each media item's rotation, duration and frame size
 * and the audio overlay's duration. startConversion then saves the layout as a background image
 * and builds an ffmpeg command that overlays every media item on it through buildFilterGraph's
 * filter graph. createVideo blocks until the callback reports a return code.
 */
package com.lorreria.vidgrid.ffmpeg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.utils.BitmapUtils;
import com.lorreria.vidgrid.utils.MatrixUtils;
import com.lorreria.vidgrid.view.collageview.CollageCellView;
import com.lorreria.vidgrid.view.collageview.CollageLayout;
import com.lorreria.vidgridfree.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CollageMaker {
    /**
     * Side in pixels of the square layout used for stills.
     */
    private static final int PHOTO_SIZE = 1500;
    private static final int PHOTO_SIZE_2x = 800;
    /**
     * At Integer.MAX_VALUE seconds, the length limits below take effect only for extreme
     * timelines.
     */
    private static final int MAX_VIDEO_LENGTH = Integer.MAX_VALUE;
    private static final int VIDEO_SIZE = 800;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Receives the progress values that the ffmpeg callback forwards.
     */
    public interface Listener {
        void onProgress(int cur);
    }

    private Context context;

    public CollageMaker(Context context) {
        this.context = context;
    }

    public String createBitmap(Collage collage) {
        String path = TheApp.getApp().getPrefs().getStorageDir() + "/VidGrid_" + sdf.format(new Date()) + ".jpg";
        return createBitmap(collage, buildLayout(collage, PHOTO_SIZE), path);
    }

    /**
     * Each cell hides its play indicator and is drawn synchronously, since the layout was built
     * with auto processing off and would otherwise capture empty cells.
     */
    private String createBitmap(Collage collage, CollageLayout layout, String path) {
        for (int i = 0; i < layout.getChildCount(); i ++) {
            ((CollageCellView) layout.getChildAt(i)).showVideoPlay(false);
            ((CollageCellView) layout.getChildAt(i)).processAndDisplaySync();;
        }
        Bitmap bitmap = BitmapUtils.getViewBitmap(layout);
        try {
            // A null path, used for the ffmpeg background image, saves to a temporary file instead
            // of the storage dir.
            if(path!=null){
                 path = BitmapUtils.saveBitmap(bitmap, path);
            }else{
                path = BitmapUtils.saveTempBitmap(bitmap);
            }
            // Bitmap and layout are recycled once the file is written, so a layout passed in is
            // not reusable afterwards.
            bitmap.recycle();
            layout.recycle();
           
            return path;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String createVideo(final Collage collage, final Listener listener, boolean withoutAudio) throws InterruptedException, IOException {
        final long startTime = System.currentTimeMillis();
        final String outPath = TheApp.getApp().getPrefs().getStorageDir() + "/VidGrid_" + sdf.format(new Date()) + ".mp4";        
        // The rotation, duration and intrinsic size set here are read later: size and rotation by
        // buildFilterGraph's scaling, duration by untrimmed items' timeline length.
        for(CollageItem item:collage.getItems()){
        	if(item instanceof MediaCollageItem){
	        	IExecutorCallback.VideoProps props= VideoUtils.getVideoParams(context, item.getSrcPath());
	        	((MediaCollageItem)item).setRotation(props.rotation);
	    		((MediaCollageItem)item).setDuration(props.duration);
	    		item.setIntrinsicImageSize(new Point(props.width, props.height));
        	}
        }
        //get props of audio overlay
        if(collage.getAudioOverlay()!=null){
	        // The overlay's duration lets startConversion lengthen the output to the full track.
	        IExecutorCallback.VideoProps props= VideoUtils.getVideoParams(context, collage.getAudioOverlay().getPath());
	        collage.getAudioOverlay().setDuration(props.duration);
        }
        // onFinish runs on the executor's thread. The one-element array lets the callback hand
        // back its code while this thread waits on sync. done records the finish, so one that
        // comes before the wait is not missed and a wakeup without one is not taken for it.
        final int res[] = new int[1];
        final boolean done[] = new boolean[1];
        final Object sync = new Object();
        // The returned task is kept so an interrupt while waiting can cancel the running
        // conversion.
        ExecuteFfmpeg exec = startConversion(collage, new IExecutorCallback() {
            @Override
            public void onProgress(int value) {
                if(listener!=null){
                    listener.onProgress(value);
                }
            }

            @Override
            public void onGetProperties(VideoProps props) {

            }

            @Override
            public void onFinish(int retCode) {
		Log.e("LOG_TAG","onFinish: " + (System.currentTimeMillis() - startTime));
                res[0] = retCode;
                synchronized (sync) {
                    done[0] = true;
                    sync.notify();
                }
            }
        }, outPath,withoutAudio);
        try {
            synchronized (sync) {
                while (!done[0]) {
                    sync.wait();
                }
            }
        } catch (InterruptedException e) {
            // Cancelled before rethrowing, so ffmpeg does not keep writing after the caller has
            // given up.
            exec.cancel();
            throw e;
        }
        // Return code -4 reruns with withoutAudio set, which drops the audio options, and returns what
        // the rerun made. Both sizes used are 800 px.
        if (res[0] != 0) {
            if(res[0]==-4){
                Log.v("Execute_Tag", "create video again");
                return createVideo(collage, listener, true);
            }
            // Any other nonzero code becomes an IOException carrying the app's localized error
            // string.
            throw new IOException(context.getResources().getString(R.string.err));            
        }
        return outPath;
    }

    @SuppressLint("NewApi")
    public ExecuteFfmpeg startConversion(Collage collage, IExecutorCallback callback, String outPath, boolean withoutAudio){

        List<MediaCollageItem> videoItems = getVideoItems(collage);
        CollageLayout layout = buildLayout(collage, (withoutAudio ? PHOTO_SIZE_2x : VIDEO_SIZE));

        List<String> params = new ArrayList<String>();
        // The executable path comes first, so the array is a full command line.
        params.add(ExecuteFfmpeg.getExecPath(context));
        params.add("-y");		
        // The layout, with every cell drawn, becomes input 0; -loop 1 repeats the still for the
        // whole output, and media items become inputs 1 to n in sorted order, matching the [i+1:v]
        // labels in the graph.
        String path = createBitmap(collage, layout, null);
        params.add("-f");
        params.add("image2");        
        params.add("-loop");
        params.add("1");
        params.add("-thread_queue_size");
        params.add("32");
        params.add("-i");
        params.add(path);
        // Running end of the timeline, in seconds. Sequential items (order > 0) are offset one
        // after another. For example, trims of 4 s and 6 s get offsets 0 and 4, so the total is
        // 10. Items played all at once (order 0) all start at 0, so the longest sets the total.
        double duration=0;
        if(videoItems.size()>0){
	    	Iterator<MediaCollageItem> iter = videoItems.iterator();
	        while(iter.hasNext()){
	        	MediaCollageItem item = iter.next();
	        	// Current timeline position, where this item starts. It is passed as -itsoffset
	        	// only for items after the first in order, so the trim window below finds its start.
	        	double itemOffset = duration;
	        	// True only once an earlier item has added length, so the first item never gets an
	        	// offset.
	        	if(Math.abs(itemOffset)>0){
	        		if(itemOffset>=MAX_VIDEO_LENGTH){
	        			// Removed from the list itself, so a dropped item gets no input, no
	        			// overlay and no audio in the graph.
	        			iter.remove();
	        			continue;
	        		}
	        		if(item.getOrder()>1){
                            params.add("-itsoffset");
                            params.add(String.valueOf(itemOffset));
	        		}
	        	}
	        	// The offset recorded here is the start of the trim and atrim windows in
	        	// buildFilterGraph.
	        	item.setOffset(duration);
                if(item.getStart()!=0){
                    // Placed before its -i, so it seeks that input; start is in milliseconds, so
                    // 2500 becomes 2.5.
                    params.add("-ss");
                    params.add(String.valueOf(item.getStart()/1000.0));
                }
	        	params.add("-i");
	        	params.add(item.getSrcPath());
	        	if(item.getOrder()>0){
	        		// With start and end both 0 the item is untrimmed and adds its full duration;
	        		// otherwise it adds end minus start, for example 7000 and 1000 give 6 s.
	        		if(item.getEnd()==0&&item.getStart()==0){
	        			duration=duration+item.getDuration()/1000.0;
	        		}else{
	        			duration=duration+(item.getEnd()-item.getStart())/1000.0;
	        		}
	        	}else{
	        		// For order 0, every item starts at offset 0 and the longest trimmed (or, when
	        		// untrimmed, full) length is the total.
	        		item.setOffset(0);
	        		duration = Math.max(duration, item.getEnd()==0 ? item.getDuration()/1000.0 : (item.getEnd()-item.getStart())/1000.0);
	        	}
	        }
        }
        
        
        if (collage.getAudioOverlay()!=null&&!withoutAudio) {
            params.add("-i");
            params.add(collage.getAudioOverlay().getPath());
            params.add("-map");
            // The overlay is the input after the image and the n items; with two items this maps
            // stream 3:a.
            params.add(((videoItems.size()+1) + ":a"));
            double audioOverlayDuration = collage.getAudioOverlay().getDuration()/1000.0;
            // A longer overlay extends the output only for a final video, not a preview.
            if(audioOverlayDuration>duration&&!collage.isPreviewVideo()){
            	duration = audioOverlayDuration;
            }
        }

        if (videoItems.size() > 0) {
            params.add("-filter_complex");
            params.add(buildFilterGraph(collage, videoItems, layout,withoutAudio));

            // Without an overlay and with audio kept, several items map the mixed [audio] label
            // and a single item maps its own [a1].
            if (collage.getAudioOverlay()==null&&!withoutAudio) {    // audio overlay has higher priority
                if (videoItems.size() > 1) {
                    params.add("-map");
                    params.add("[audio]");
                } else {
                    params.add("-map");
                    params.add("[a1]");
                }
            }
            params.add("-map");
            // The last overlay label carries the finished video.
            params.add("[o" + videoItems.size() + "]");
        }else{
            params.add("-map");
            // With no media items the video stream is the looped background image alone.
            params.add("0:v");
        }
        if(duration > MAX_VIDEO_LENGTH){
        	duration = MAX_VIDEO_LENGTH;
        }
        // -t cuts the output at the computed length; with no length, -vframes 2 writes just two
        // frames of the still.
        if(duration>0){
        	params.add("-t");
        	params.add(String.valueOf(duration));
        }
        else{
        	params.add("-vframes");
        	params.add("2"); 
        }
        
        params.add("-fs");
        // 10485760 bytes is 10 × 1024 × 1024; ffmpeg stops writing once the output reaches that
        // size.
        params.add("10485760"); // 10mb
        
        
        // Mono AAC at 16 kHz and 32 kbit/s; the 25 fps -r option sits in this block too, so runs
        // without audio do not set it.
        if(!withoutAudio){
        	params.add("-acodec");
    		params.add("aac");
    		params.add("-ac");
    		params.add("1");
    		params.add("-ar");
    		params.add("16000");
    		params.add("-r");
    		params.add("25");
    		params.add("-ab");
    		params.add("32000");
        }
        params.add("-vcodec");
        params.add("libx264");
		params.add("-crf");
		params.add("27");

		params.add("-b:v");
		params.add("2048k");
		params.add("-threads");
		params.add("5");
		params.add("-preset");
		params.add("ultrafast");
		params.add("-strict");
		params.add("-2");
        params.add(outPath);
		String[] array_params = params.toArray(new String[params.size()]);

		// Length in milliseconds handed to ExecuteFfmpeg, for example 10 s gives 10000; 80 is used
		// when there is no length.
		long videoDuration=80;
		if(duration>0){
        	videoDuration = Math.round(duration*1000);
        }
        ExecuteFfmpeg executor = new ExecuteFfmpeg(callback, context, videoDuration, true);
        // THREAD_POOL_EXECUTOR runs the task on AsyncTask's parallel pool instead of the default
        // serial one.
        executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array_params);
        
        return executor;
    }

    /**
     * Measured and laid out twice: the first pass gives the width the frame percentage applies to,
     * and the second applies the resulting border, for example 0.02 of 800 px giving 16 px.
     */
    private CollageLayout buildLayout(Collage collage, int widthHeight) {
        CollageLayout layout = new CollageLayout(context);
        layout.build(collage.getFrameOrDefault().getXmlPath());
        layout.setCollage(collage);
        layout.setAutoProcessAndDisplay(false);
        layout.setVisualOptimized(false);

        layout.measure(View.MeasureSpec.makeMeasureSpec(widthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(widthHeight,
                View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        layout.setFrameWidth((int) (collage.getFramePercent() * layout.getWidth()));
        layout.measure(View.MeasureSpec.makeMeasureSpec(widthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(widthHeight,
                View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        return layout;
    }

    /**
     * Sorted by ascending order, and this list order fixes each item's ffmpeg input number.
     */
    private List<MediaCollageItem> getVideoItems(Collage collage) {
        List<MediaCollageItem> videoItems = new ArrayList<MediaCollageItem>();
        for (CollageItem item : collage.getItems()) {
            if (item instanceof MediaCollageItem) {
            	videoItems.add((MediaCollageItem)item);
            }
        }
        Collections.sort(videoItems, new Comparator<MediaCollageItem>() {
            @Override
            public int compare(MediaCollageItem lhs, MediaCollageItem rhs) {
                return lhs.getOrder() - rhs.getOrder();
            }
        });
        return videoItems;
    }

    /**
     * Builds one chain per item: input [i+1:v] is trimmed, rotated, scaled, padded and cropped to
     * its cell as [s i+1], then overlaid on the previous result, starting from [0:v], as [o i+1].
     */
    private String buildFilterGraph(Collage collage, List<MediaCollageItem> videoItems, CollageLayout layout,boolean withoutAudio) {
        String result = "";
        String prevOverlay = "[0:v]";

        for (int i = 0; i < videoItems.size(); i++) {
            MediaCollageItem item = videoItems.get(i);
            int viewIndex=collage.getItemIndex(item);
            // An item the collage does not index gets no filters and no labels.
            if(viewIndex==-1){
            	continue;
            }
            Point p = item.getIntrinsicImageSize();
            View v = layout.getChildAt(viewIndex);
            // The matrix fits the video into a cell of the view's size; its scale and translation
            // drive the scale and pad filters.
            Matrix m = item.getMatrixForVideo(v.getWidth(), v.getHeight());
            PointF scale = MatrixUtils.getScale(m);
            PointF trans = MatrixUtils.getTranslation(m);

            // overlay
            if (result.length() > 0) {
                result += ";";
            }
            result += String.format(Locale.US, "[%1$d:v]", i + 1);
            
            if(item.getEnd()!=0){
            	// Window in seconds from the item's timeline offset; offset 4 with start 1000 and
            	// end 7000 gives trim=4.000000:10.000000, and Locale.US keeps the decimal point.
            	result += String.format(Locale.US, "trim=%1$f:%2$f,", item.getOffset(),item.getOffset() + (item.getEnd()-item.getStart())/1000.0);
            }

            // 90 uses transpose=1 (clockwise), 270 uses transpose=2 (counter-clockwise), 180 flips
            // both ways, and other remainders add nothing.
            switch(item.getAddedRotation() % 360) {
                case 90:
                    result += "transpose=1,";
                    break;
                case 270:
                    result += "transpose=2,";
                    break;
                case 180:
                    result += "hflip,vflip,";
                    break;
            }

            // scale
            Point size = new Point();
            // Rounded to the nearest pixel, so a 0.5 scale of a 1920 px frame gives 960.
            size.x = (int) (scale.x * p.x + 0.5);
            size.y = (int) (scale.y * p.y + 0.5);

            result += String.format(Locale.US, "scale=%1$d:%2$d", size.x, size.y);

            // pad
            int xPad = 0;
            int yPad = 0;
            
            // Padding grows the frame by twice the translation plus one, plus any shortfall to the
            // cell size, filled with the frame colour's low 24 bits as RRGGBB. Example: cell 400
            // wide, video scaled to 360, trans.x 10 give xPad 40, width iw+61 (421) and x 20+19 =
            // 39.
            if (Math.abs(trans.x) > 0 || Math.abs(trans.y) > 0) {
            	// pad
            	if (v.getWidth() > item.getIntrinsicImageSize().x * scale.x) {
	        		xPad = Math.round(v.getWidth() - item.getIntrinsicImageSize().x * scale.x);
	        	}
	        	if(v.getHeight() > item.getIntrinsicImageSize().y * scale.y){
	        		yPad = Math.round(v.getHeight() - item.getIntrinsicImageSize().y * scale.y);
	        	}
	            result += String.format(Locale.US, ",pad=iw+%1$d:ih+%2$d:%3$d:%4$d:#%5$06X"
	                    , Math.round(Math.abs(trans.x * 2)) + 1 + xPad, Math.round(Math.abs(trans.y * 2)) + 1 + yPad
	                    , xPad / 2 + (trans.x > 0 ? Math.round(trans.x * 2 - 1) : 0), yPad / 2 + (trans.y > 0 ? Math.round(trans.y * 2 - 1) : 0)
	                    , collage.getFrameColor() & 0xFFFFFF);// hex
            }

            // crop
            result += String.format(Locale.US, ",crop=%1$d:%2$d", v.getWidth(), v.getHeight());
            result += String.format(Locale.US, "[s%1$d]", i + 1);

            // overlay on top
            result += ";" + prevOverlay + String.format(Locale.US, "[s%3$d]overlay=%1$d:%2$d[o%3$d]", v.getLeft(), v.getTop(), i + 1);
            prevOverlay = "[o" + (i + 1) + "]";
            
            //audio
            if(((collage.getAudioOverlay()==null&&videoItems.get(0).getOrder()>0)&&!withoutAudio)
            		||(collage.getAudioOverlay()==null&&videoItems.size()==1&&!withoutAudio)){
            	result += String.format(Locale.US, ";[%1$d:a]", i + 1);
            	if(item.getEnd()!=0){
                	result += String.format(Locale.US, "atrim=%1$f:%2$f", item.getOffset(),item.getOffset() + (item.getEnd()-item.getStart())/1000.0);
            	}else{
            		result += String.format(Locale.US, "atrim=%1$f:%2$f", item.getOffset(), (item.getOffset() + item.getDuration()/1000.0));
            	}
            	// Shifting timestamps back by the offset makes each trimmed piece start at zero so
            	// concat can join them end to end.
            	if(Math.abs(item.getOffset())>0.0){
            		result += String.format(Locale.US, ",asetpts=PTS-%1$f/TB", item.getOffset());
            	}            	
            	result += String.format(Locale.US, "[a%1$d]", i + 1);
            }
            
        }
        
        // Several items are joined into [audio]: sequential ones are concatenated in order from
        // their trimmed [a] labels, and simultaneous ones are mixed from their raw audio streams.
        if (videoItems.size() > 1 && collage.getAudioOverlay()==null&&!withoutAudio){// audio overlay has higher priority
    		result += ";";
    		for(int i=0; i<videoItems.size(); i++){
    			if(videoItems.get(0).getOrder()>0){
	    			result += String.format(Locale.US, "[a%1$d]", i + 1);
    			}else{
    				result += String.format(Locale.US, "[%1$d:a]", i + 1, i + 1);
    			}
    		}
    		if(videoItems.get(0).getOrder()>0){
    			result += String.format(Locale.US, "concat=n=%1$d:v=0:a=1[audio]", videoItems.size());    			
    		}else{
    			result += String.format(Locale.US, "amix=inputs=%1$d[audio]", videoItems.size());
    		}
    	}
        return result;
    }
}
