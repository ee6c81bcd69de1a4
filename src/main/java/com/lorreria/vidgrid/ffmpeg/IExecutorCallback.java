/*
 * Callback contract for an ffmpeg run: progress values, probed video properties and a final result
 * code.
 */
package com.lorreria.vidgrid.ffmpeg;

public interface IExecutorCallback {
    void onProgress(int progress);
    void onGetProperties(VideoProps props);
	void onFinish(int resultCode);

    class VideoProps{
        /**
         * Minus one marks a size or duration not yet known; assign copies all five fields.
         */
        public long duration = -1;
        public int width = -1;
        public int height = -1;
        public int rotation = 0;
        public String vcodec = "";

        public VideoProps(){}

        public void assign(VideoProps src){
            this.duration = src.duration;
            this.height = src.height;
            this.width = src.width;
            this.rotation = src.rotation;
            this.vcodec = src.vcodec;
        }
    }
}
