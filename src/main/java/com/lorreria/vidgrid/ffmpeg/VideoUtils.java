/*
 * Probes media through ffmpeg and derives collage durations from the results. startGetVideoParams
 * launches ffmpeg with only an input file on the thread pool. getVideoParams wraps that in a
 * blocking call, which copies whatever properties the callback reports and waits for onFinish.
 * getCollageDuration runs those probes inside a VoidTask and passes the result to a listener.
 */
package com.lorreria.vidgrid.ffmpeg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.belveno.dev.common.tasks.VoidTask;

import java.util.ArrayList;
import java.util.List;

public class VideoUtils {

    @SuppressLint("NewApi")
    private static ExecuteFfmpeg startGetVideoParams(Context context, String srcPath, IExecutorCallback callback) {
        List<String> params = new ArrayList<String>();
        params.add(ExecuteFfmpeg.getExecPath(context));
        params.add("-i");
        params.add(srcPath);

        ExecuteFfmpeg executor = new ExecuteFfmpeg(callback, context, 1000L, false);
        String[] array_params = params.toArray(new String[params.size()]);

        executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array_params);
        return executor;
    }

    public static IExecutorCallback.VideoProps getVideoParams(Context context, String srcPath) throws InterruptedException{
        // Starts with the -1 defaults, so if onGetProperties never fires, the caller sees an
        // unknown duration and size.
        final IExecutorCallback.VideoProps result = new IExecutorCallback.VideoProps();
        // A fresh monitor per call has a single waiter, so notify is enough here.
        final Object sync = new Object();
        final boolean[] done = new boolean[1];

        startGetVideoParams(context, srcPath, new IExecutorCallback() {
            @Override
            public void onProgress(int value) {

            }

            @Override
            public void onGetProperties(IExecutorCallback.VideoProps props) {
                result.assign(props);
            }

            @Override
            public void onFinish(int resultCode) {
                synchronized (sync){
                    done[0] = true;
                    sync.notify();
                }
            }
        });

        synchronized (sync){
            while (!done[0]) {
                sync.wait();
            }
        }

        return result;
    }

    public static interface OnGetDurationListener{
        public void onGetDuration(long duration);
    }

    public static void getCollageDuration(final Context context, final Collage collage, final OnGetDurationListener listener) throws InterruptedException{

        VoidTask task = new VoidTask(context) {
            @Override
            protected void wrappedAction() throws Exception {                long res = 0;
                // In a preview collage the longest media item wins, using its trimmed span when an
                // end is set and its full probed length otherwise; e.g. a clip trimmed from 2000
                // to 7000 and an untrimmed one probed at 8000 give 8000.
                if (collage.isPreviewVideo()) {
                    for (CollageItem item : collage.getItems()) {
                        if(item instanceof MediaCollageItem) {
                            MediaCollageItem mediaItem = (MediaCollageItem)item;
                            if(mediaItem.getEnd() > 0){
                                res = Math.max(res, mediaItem.getEnd() - mediaItem.getStart());
                            }else{
                                IExecutorCallback.VideoProps props = VideoUtils.getVideoParams(context, item.getSrcPath());
                                res = Math.max(res, props.duration);
                            }
                        }
                    }
                } else {
                    // Otherwise the result is the length of the audio overlay, or 0 when there is
                    // none; each probe blocks this action until ffmpeg finishes.
                    if (collage.getAudioOverlay() != null) {
                        IExecutorCallback.VideoProps props = VideoUtils.getVideoParams(context, collage.getAudioOverlay().getPath());
                        res = props.duration;
                    }
                }
                if(listener != null){
                    listener.onGetDuration(res);
                }
            }
        };
        task.go();
    }


}
