/*
 * Runs an ffmpeg command line as a child process on an AsyncTask worker thread and turns its
 * console output into progress and video-property callbacks. doInBackground starts the process and
 * reads its output line by line, handing each line to parseLine. parseLine recognises duration,
 * stream, rotation and time= lines, fills the shared VideoProps and publishes percentages.
 * onPreExecute, onProgressUpdate and onPostExecute pass these to the IExecutorCallback on the UI
 * thread, ending with 100 and then the result code. cancel() only clears the running flag, which
 * the read loop checks between lines.
 */
package com.lorreria.vidgrid.ffmpeg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecuteFfmpeg extends AsyncTask<String, Integer, Integer> {

    private static final String LOG_TAG = ExecuteFfmpeg.class.getSimpleName();

    Calendar startTime;
    Calendar endTime;

    /**
     * Volatile because cancel() writes it from another thread while the read loop in
     * doInBackground reads it.
     */
    private volatile boolean running = true;
    private IExecutorCallback callback;
    private Context context;
    private boolean canceled;
    private long desiredDuration;

    private int progress_status;

    /**
     * parseLine fills this one instance a piece at a time as ffmpeg prints header lines, and
     * passes it to every onGetProperties call, so it builds up duration, size, the stream line and
     * rotation.
     */
    private IExecutorCallback.VideoProps videoProps = new IExecutorCallback.VideoProps();

    private boolean log;
    /**
     * Collects every output line, but only while log is true; onPostExecute clears it.
     */
    private String logContent = "";

    private class VideoSize {
        public int width;
        public int height;

        public VideoSize(int w, int h) {
            this.width = w;
            this.height = h;
        }
    }

    public ExecuteFfmpeg(IExecutorCallback callback, Context context, long desiredDuration, boolean log) {
        this.callback = callback;
        this.context = context;
        this.desiredDuration = desiredDuration;
        this.log = log;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        canceled = false;

        progress_status = 0;
        // Start stamp for the elapsed time that onPostExecute logs.
        startTime = Calendar.getInstance();

        if (callback != null) {
            callback.onProgress(progress_status);
        }
    }

    /**
     * Returns the process exit code, or one of these: -1 when canceled or on IOException, -2 when
     * interrupted while waiting, -3 for any other exception, and -4 when a line says "matches no
     * streams" (that check sits inside the log branch). waitFor runs only after the output reaches
     * end of stream.
     */
    @Override
    protected Integer doInBackground(String... params) {
        Process process = null;
        try {
            createLogFile();

            // Joined only for logging; the process receives params as separate array elements, so
            // an argument containing spaces stays one argument.
            String cmd = "";
            for(String s : params) {
                if (cmd.length() > 0) {
                    cmd += " ";
                }
                cmd += s;
            }

            saveToLog("Parameters: " + cmd);

            if (log) {
                Log.d(LOG_TAG, "start process with params '" + cmd + "'");
            }

            ProcessBuilder pb = new ProcessBuilder();
            // Merging stderr into stdout lets one reader see ffmpeg's stream info and time=
            // progress lines, which ffmpeg writes to stderr.
            process = pb.command(params).redirectErrorStream(true).start();

            // 5 marks a started process; parseLine raises it to 10 at "Stream mapping" and above
            // 10 from time= lines.
            this.publishProgress(5);

            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));

            // running is tested only between reads, so a cancel takes effect after the next line
            // arrives or the stream ends.
            for (String line = ""; running;) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }

                if (log) {
                    Log.d(LOG_TAG, line);
                    logContent += line;
                    logContent += "\n";
                    if (line.contains("matches no streams")) {
                        return -4;
                    }
                }

                parseLine(line);
            }

            // On cancel the child is destroyed before the reader is closed, and the task returns
            // -1 without reading an exit code.
            if (!running) {
                if (log) {
                    Log.d(LOG_TAG, "process execution canceled");
                }
                process.destroy();
            }

            bufferedReader.close();

            if (running) {
                int res = process.waitFor();
                saveToLog("Return code: " + Integer.toString(res));
                if (log) {
                    Log.d(LOG_TAG, "finish process with code " + Integer.toString(res));
                }
                return res;
            } else {
                return -1;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
            return -1;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, e.toString());
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        } finally {
            // Ends the process and closes its pipes, which the -4 return and the catches would
            // leave open.
            if (process != null) {
                process.destroy();
            }
        }
    }

    private List<String> parseCmdLine(String line) {
        ArrayList<String> arglist = new ArrayList<String>();
        String rx = "(((\\\\\\s)|[\\S&&[^\"]])+|\".+\")";
        Pattern p = Pattern.compile(rx);
        Matcher m = p.matcher(line);
        while (m.find()) {
            arglist.add(m.group(1));
        }
        return arglist;
    }

    /**
     * Tests the line against its patterns in a fixed order and acts on the first match only;
     * doInBackground ignores the returned 0. The onGetProperties callbacks run here on the worker
     * thread, not the UI thread.
     */
    private Integer parseLine(String line) {

        saveToLog(line);

        // The length guard keeps the fixed substring(21, 23) in parseDuration inside the string.
        if (line.length() >= 23 && line.startsWith("  Duration:")) {
            long duration = parseDuration(line);
            videoProps.duration = duration;
            if (callback != null) {
                callback.onGetProperties(videoProps);
            }
        } else if (line.contains("Stream mapping")) {
            this.publishProgress(10);
        } else if (line.contains(" time=")) {
            long time = parseTime(line);
            long duration = this.desiredDuration;
            float proc = 0;
            if (duration > 0) {
                // Progress is 10 plus the percentage of desiredDuration already encoded, capped at
                // 100. Example: time 56230 ms of a 100000 ms target gives 56.23 + 10 = 66.23,
                // published as 66. With a zero target it stays 0.
                proc = ((float)time)/duration*100;
                proc += 10;
            }
            this.publishProgress((int) (proc > 100 ? 100 : proc));
        } else if (line.contains("Stream #") && line.contains("Video:")) {
            VideoSize vsize = parseFrameSize(line);
            if (vsize != null) {
                videoProps.width = vsize.width;
                videoProps.height = vsize.height;
            }

            // Stores the whole stream description line, not only the codec name.
            videoProps.vcodec = line;

            if (callback != null) {
                callback.onGetProperties(videoProps);
            }
        } else if (line.contains(" rotate ")) {
            videoProps.rotation = parseRotation(line);

            if (callback != null) {
                callback.onGetProperties(videoProps);
            }
        }

        return 0;
    }

    /**
     * Reads the integer after the first colon, so "rotate : 90" gives 90. A line with no colon, or
     * with a non-numeric tail, gives 0.
     */
    private int parseRotation(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            return 0;
        }
        String srotation = line.substring(colon+1).trim();
        int rotation = 0;
        try {
            rotation = Integer.parseInt(srotation);
        } catch (Exception e) {
        }

        return rotation;
    }

    /**
     * Splits on spaces and commas and looks for a token containing "x" whose first two numeric
     * parts are positive, so "1920x1080" gives 1920 by 1080. A non-numeric part ends that token's
     * scan. Returns null when no token yields both values.
     */
    private VideoSize parseFrameSize(String line) {
        StringTokenizer st = new StringTokenizer(line, " ,");
        int width = 0;
        int height = 0;

        while (st.hasMoreElements()) {
            String s = st.nextToken();
            if (s.contains("x")) {
                StringTokenizer stx = new StringTokenizer(s, "x");
                int i = 0;
                while (stx.hasMoreElements()) {
                    String snum = stx.nextToken();

                    try {
                        int n = Integer.parseInt(snum);
                        i++;

                        if (n > 0 && i == 1) {
                            width = n;
                        }
                        if (n > 0 && i == 2) {
                            height = n;
                        }
                    }
                    catch (NumberFormatException e) {
                        break;
                    }
                }

                if (height > 0 && width > 0) {
                    return new VideoSize(width, height);
                }
            }
        }

        return null;
    }

    /**
     * Reads fixed columns of the "  Duration: HH:MM:SS.hh" line into milliseconds. For the sample,
     * 10 s and 04 hundredths give 10 * 1000 + 4 * 10 = 10040. Any non-numeric field leaves 0.
     */
    private long parseDuration(String line) {
        //  Duration: 00:00:10.04, start: 0.000000, bitrate: 4424 kb/s
        long d = 0;
        try {
            int hour = Integer.parseInt(line.substring(12, 14));
            int min = Integer.parseInt(line.substring(15, 17));
            int sec = Integer.parseInt(line.substring(18, 20));
            int hundredths = Integer.parseInt(line.substring(21, 23));

            d = (((hour * 60 * 60) + (min * 60) + sec) * 1000) + (hundredths * 10);
        }catch (NumberFormatException e){
        }

        return d;
    }

    /**
     * Converts the time= value to milliseconds. The colon fields are folded from seconds upward
     * with multipliers 1000, 60000 and 3600000, then the fraction is added as hundredths. For the
     * sample, 56 * 1000 + 23 * 10 = 56230. A value without "." returns 0.
     */
    private long parseTime(String line) {
        //frame= 1358 fps= 29 q=31.0 size=    9472kB time=00:00:56.23 bitrate=1378.8kbits/s dup=0 drop=0 speed= 1.2x

        int timeIndex = line.indexOf(" time=");
        String afterTime = line.substring(timeIndex+6);
        int spaceIndex = afterTime.indexOf(' ');
        String timeText = afterTime.substring(0, spaceIndex);

        long result = 0;
        if (timeText.contains(".")) {
            String[] parts = timeText.split("\\.");
            String p1 = parts[0];
            String p2 = parts[1];

            if (p1.contains(":")) {
                String[] mparts = p1.split(":");
                int j = 1000;
                for (int i=mparts.length-1; i>=0; i--) {
                    int n = Integer.parseInt(mparts[i]);
                    result += n*j;
                    j *= 60;
                }
            } else {
                int n = Integer.parseInt(p1);
                result += n*1000;
            }

            int n = Integer.parseInt(p2);
            result += n*10;
        }

        return result;
    }

    /**
     * Location of the ffmpeg executable, shipped as libffmpeg.so in the lib folder under the app's
     * data directory. FfmpegConverter puts it first in the command.
     */
    public static String getExecPath(Context context) {
        return context.getApplicationInfo().dataDir + "/lib/libffmpeg.so";
    }

    /**
     * Runs on the UI thread; only the first value published is forwarded.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        int val = values[0];

        if (callback != null) {
            callback.onProgress(val);
        }
    }

    /**
     * Runs on the UI thread after doInBackground, also after cancel(), because cancel() here does
     * not call AsyncTask.cancel. A non-null callback gets 100 and then onFinish with the result
     * code.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        endTime = Calendar.getInstance();
        Log.v(".so Lib Time", ""+(endTime.getTimeInMillis() - startTime.getTimeInMillis()));
        logContent = "";

        if (callback != null) {
            callback.onProgress(100);
            callback.onFinish(result);
        }
    }

    /**
     * Package-private and separate from AsyncTask.cancel(boolean): it only sets the flags, and the
     * read loop in doInBackground then stops and destroys the process.
     */
    void cancel() {
        if (log) {
            Log.d(LOG_TAG, "cancel process execution");
        }
        running = false;
        canceled = true;
    }

    private void createLogFile() {
    };

    private void saveToLog(String line) {
    };

}
