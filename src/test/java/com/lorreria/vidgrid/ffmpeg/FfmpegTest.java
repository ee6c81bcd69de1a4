/*
 * Runs the app's ffmpeg-backed code on a system ffmpeg linked into place and a temporary storage
 * folder set in the prefs. That code is CollageMaker for JPEGs and videos, GifMaker, VideoUtils,
 * ThumbnailExtractor and FfmpegConverter. Inputs are built here: photo makes a solid-colour JPEG,
 * clip a three-colour ffmpeg clip, and collage numbers the items, picks a frame layout by XML name
 * and sets a 20 px gray border. Outputs are checked through ffprobe in streams and through single
 * decoded frames, whose pixels assertColors compares within a tolerance. Long work goes through
 * Phone.offMainThread, so the main looper keeps serving the app's callbacks meanwhile.
 */
package com.lorreria.vidgrid.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.AudioOverlay;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.Frame;
import com.lorreria.vidgrid.model.MediaCollageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Pictures, videos and GIFs made by the app's ffmpeg code from media made here. Clip X shows red,
 * lime, blue and clip Y yellow, cyan, magenta, one second each, so a pixel tells what plays when.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FfmpegTest {

    /**
     * Border colour of every collage here. A pixel near it means the point lies on the frame, not
     * inside a cell.
     */
    private static final int GRAY = 0xFF808080;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must run before any maker so the app's ffmpeg path exists. Storage then points at a
        // fresh folder, so the outputs can be found and counted.
        Phone.installFfmpeg(app);
        storage = tmp.newFolder("storage");
        TheApp.getApp().getPrefs().setStorageDir(storage.getPath());
    }

    @Test
    public void photosOnlyAreSavedAsAJpegLaidOutByTheFrame() throws Exception {
        // frame_2_a holds two cells side by side; the checks below expect red on the left and blue
        // on the right.
        Collage c = collage("frame_2_a", photo(Color.RED), photo(Color.BLUE));
        String path = new CollageMaker(app).createBitmap(c);

        // Photos alone give a still picture: a JPEG saved in storage.
        assertEquals(storage, new File(path).getParentFile());
        assertTrue(path.endsWith(".jpg"));
        // 1500 px wide, a 37 px frame (the editor's share of the width): cells 37..731 and 768..1462
        Bitmap b = BitmapFactory.decodeFile(path);
        // The output is square at 1500 px, even though the inputs are 160x120.
        assertEquals("1500x1500", b.getWidth() + "x" + b.getHeight());
        // The points are the two cell centres, the gap between cells at 750,750, the top border at
        // y 30 (under 37) and the right border at x 1492 (past 1462).
        assertColors(b, Color.RED, 375, 750, Color.BLUE, 1125, 750, GRAY, 750, 750, GRAY, 375, 30, GRAY, 1492, 750);
    }

    /** Two photos and two trimmed clips played in their order, then its GIF. */
    @Test
    public void clipsInOrderPlayTheirTrimsInTurnAndMakeAGif() throws Exception {
        // Both clips carry a tone, so the video keeps an audio stream.
        MediaCollageItem x = clip("x", "red", "lime", "blue", true);
        MediaCollageItem y = clip("y", "yellow", "cyan", "magenta", true);
        // X plays 1 to 2 s of its source in turn 1, and Y plays 1 to 3 s in turn 2.
        trim(x, 1000, 2000, 1);
        trim(y, 1000, 3000, 2);
        // frame_4_a is a 2x2 grid. The checked points place the items top-left, top-right,
        // bottom-left and bottom-right.
        Collage c = collage("frame_4_a", photo(Color.WHITE), x, y, photo(Color.BLACK));
        final List<Integer> progress = new ArrayList<>();
        String video = createVideo(c, progress);

        assertEquals(storage, new File(video).getParentFile());
        // The last progress report must be 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // X's 1 s plus Y's 2 s gives the 3.0 s that both streams must last.
        assertEquals("audio 3.0 video 3.0", streams(video));
        // cells of 370 px in a 20 px frame: photo, X / Y, photo; X holds its last frame after its turn
        double[] times = { 0.5, 1.5, 2.5 };
        int[] ys = { Color.YELLOW, Color.CYAN, Color.MAGENTA };
        for (int i = 0; i < times.length; i++) {
            // Y's cell reads yellow, cyan and magenta at 0.5, 1.5 and 2.5 s, while X's cell stays
            // lime and both photos and the centre gap stay fixed.
            assertColors(frame(video, times[i]), Color.WHITE, 200, 200, Color.GREEN, 600, 200, ys[i], 200, 600,
                    Color.BLACK, 600, 600, GRAY, 400, 400);
        }

        // process runs off the main thread and returns a folder and a base name for the extracted
        // frames. makeGif then writes base.gif into that folder.
        final GifMaker gif = new GifMaker(app, video);
        final String[] frames = Phone.offMainThread(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                return gif.process();
            }
        }, 60000);
        gif.makeGif(frames[0], frames[1]);

        String path = new File(frames[0], frames[1] + ".gif").getPath();
        String[] facts = Phone.run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=width,height,nb_read_frames", "-of", "csv=p=0", path).split(",");
        // The GIF is 400x400 and holds 31 frames, give or take 2, for the 3 s video.
        assertEquals("400,400", facts[0] + "," + facts[1]);
        assertEquals(31, Integer.parseInt(facts[2]), 2);
        // At half the video's size, Y's cell centre 200,600 becomes 100,300, which must be magenta
        // at 2.5 s.
        assertColors(frame(path, 2.5), Color.MAGENTA, 100, 300);
        // Storage must then hold only the GIF and the video.
        String[] left = storage.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList(frames[1] + ".gif", new File(video).getName()), Arrays.asList(left));
    }

    /** Clips played all at once last as long as the longest, each from its trim, under the audio overlay. */
    @Test
    public void clipsAllAtOnceLastAsLongAsTheLongestUnderTheAudioOverlay() throws Exception {
        MediaCollageItem x = clip("x", "red", "lime", "blue", false);
        MediaCollageItem y = clip("y", "yellow", "cyan", "magenta", false);
        // Only Y is trimmed, to 1 to 2 s. Order 0 leaves both clips playing at once, and neither
        // has sound of its own.
        trim(y, 1000, 2000, 0);
        final Collage c = collage("frame_4_a", photo(Color.WHITE), x, y, photo(Color.BLACK));
        File sound = tmp.newFile("sound.m4a");
        Phone.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=d=5", sound.getPath());
        c.setAudioOverlay(new AudioOverlay(sound.getPath()));
        String video = createVideo(c, null);

        // The overlay's 5 s tone is cut to 3 s, the length of untrimmed X, which is the longest
        // clip.
        assertEquals("audio 3.0 video 3.0", streams(video));
        int[] xs = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < 3; i++) {
            // X's cell at 600,200 plays red, lime and blue in turn, while Y's cell at 200,600
            // shows cyan in every second.
            assertColors(frame(video, i + 0.5), xs[i], 600, 200, Color.CYAN, 200, 600);
        }
        final long[] duration = { -1 };
        // The duration arrives through a listener, so the -1 placeholder is polled until it is
        // replaced.
        VideoUtils.getCollageDuration(app, c, new VideoUtils.OnGetDurationListener() {
            @Override
            public void onGetDuration(long d) {
                duration[0] = d;
            }
        });
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return duration[0] >= 0;
            }
        }, 30000);
        // Must be within 100 ms of the 3 s the video actually got.
        assertEquals(3000, duration[0], 100);
    }

    @Test
    public void aClipWithoutSoundStillGivesAVideo() throws Exception {
        Collage c = collage("frame_2_a", photo(Color.WHITE), clip("x", "red", "lime", "blue", false));
        // A silent clip and no overlay give a video stream only.
        assertEquals("video 3.0", streams(createVideo(c, null)));
    }

    @Test
    @Config(qualifiers = "ar")
    public void aVideoIsMadeUnderALocaleWithOtherDigits() throws Exception {
        Collage c = collage("frame_2_a", photo(Color.WHITE), clip("x", "red", "lime", "blue", true));
        assertEquals("audio 3.0 video 3.0", streams(createVideo(c, null)));
    }

    /** Each ffmpeg run here is over before its caller waits for it; the callers still go on. */
    @Test
    public void runsOverBeforeTheirCallerWaitsStillGoOn() throws Exception {
        // Every AsyncTask body runs at once on the thread that starts it, and then 500 ms pass, so
        // each ffmpeg run is over before its caller starts waiting.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable run) {
                run.run();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        Collage c = collage("frame_2_a", photo(Color.WHITE), clip("x", "red", "lime", "blue", true));
        String video = createVideo(c, null);
        assertEquals("audio 3.0 video 3.0", streams(video));
        final GifMaker gif = new GifMaker(app, video);
        String[] frames = Phone.offMainThread(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                return gif.process();
            }
        }, 30000);
        // The first extracted frame, numbered 0001, must exist even though its run ended before
        // the wait.
        assertTrue(new File(frames[0], frames[1] + "0001.jpeg").exists());
    }

    @Test
    public void thumbnailAndFactsOfAVideo() throws Exception {
        final MediaCollageItem x = clip("x", "red", "lime", "blue", true);
        // Duration, size and rotation of the clip as the app reads them: 3000 ms, 160x120 and 0.
        IExecutorCallback.VideoProps props = Phone.offMainThread(new Callable<IExecutorCallback.VideoProps>() {
            @Override
            public IExecutorCallback.VideoProps call() throws Exception {
                return VideoUtils.getVideoParams(app, x.getSrcPath());
            }
        }, 30000);
        assertEquals("3000 160x120 0", props.duration + " " + props.width + "x" + props.height + " " + props.rotation);

        String thumb = Phone.offMainThread(new Callable<String>() {
            @Override
            public String call() {
                // Asked for 1500, the 160x120 clip gives a 512x384 thumbnail in the same 4:3
                // shape, and its centre shows lime.
                return new ThumbnailExtractor(Uri.fromFile(new File(x.getSrcPath())), app).getThumbnailPath(1500);
            }
        }, 30000);
        Bitmap b = BitmapFactory.decodeFile(thumb);
        assertEquals("512x384", b.getWidth() + "x" + b.getHeight());
        assertColors(b, Color.GREEN, 256, 192);
    }

    @Test
    public void converterCutsAndShrinksTheIntentsVideoIntoTheCache() throws Exception {
        MediaCollageItem x = clip("x", "red", "lime", "blue", true);
        // The source is 3000 ms at 160x120, cut from 1000 ms for 1000 ms.
        Intent intent = new Intent()
                .putExtra(FfmpegConverter.EXTRA_VIDEO_PATH, Uri.fromFile(new File(x.getSrcPath())))
                .putExtra(FfmpegConverter.EXTRA_VIDEO_WIDTH, 160).putExtra(FfmpegConverter.EXTRA_VIDEO_HEIGHT, 120)
                .putExtra(FfmpegConverter.EXTRA_VIDEO_DURATION, 3000L).putExtra(FfmpegConverter.EXTRA_VIDEO_ROTATION, 0)
                .putExtra(FfmpegConverter.EXTRA_VIDEO_START, 1000L).putExtra(FfmpegConverter.EXTRA_VIDEO_LENGTH, 1000L);
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        FfmpegConverter converter = new FfmpegConverter(activity);
        // The parameters are read from the activity's intent, and this input is expected to need
        // conversion.
        converter.extractParameters();
        assertTrue(converter.isNeedConvert());

        // 1 stands for not finished yet. onFinish replaces it with the run's code, which must be
        // 0.
        final int[] result = { 1 };
        converter.startConversion(converter.getVideoStart(), converter.getVideoLength(), new IExecutorCallback() {
            @Override
            public void onProgress(int value) {
            }

            @Override
            public void onGetProperties(VideoProps props) {
            }

            @Override
            public void onFinish(int code) {
                result[0] = code;
            }
        });
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != 1;
            }
        }, 30000);
        String out = converter.getVideoOutput();
        assertEquals(0, result[0]);
        assertTrue(out.startsWith(activity.getCacheDir().getPath()));
        assertEquals("audio 1.0 video 1.0", streams(out));
        // The output shrinks to 96x64 and lasts 1 s. At 0.5 s its centre is lime, the colour of
        // the source's second second.
        assertEquals("96,64", Phone.run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", out));
        assertColors(frame(out, 0.5), Color.GREEN, 48, 32);
    }

    /**
     * Runs createVideo off the main thread with a 60 s limit. A null progress list passes a null
     * listener.
     */
    private String createVideo(final Collage c, final List<Integer> progress) throws Exception {
        return Phone.offMainThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return new CollageMaker(app).createVideo(c, progress == null ? null : new CollageMaker.Listener() {
                    @Override
                    public void onProgress(int value) {
                        progress.add(value);
                    }
                }, false);
            }
        }, 60000);
    }

    private Collage collage(String frame, CollageItem... items) throws Exception {
        Collage c = new Collage();
        for (CollageItem item : items) {
            // Ids start at 1 and follow the order in which the items are given.
            item.setId(c.getItems().size() + 1);
            c.addItem(item);
        }
        for (Frame f : c.getFrames()) {
            // Frames are matched on the end of their XML path; when none matches, the collage's
            // frame is left as it was.
            if (f.getXmlPath().endsWith(frame + ".xml")) {
                c.setFrame(f);
            }
        }
        c.setFrameWidth(20);
        // as the editor leaves it: 20 px of an 800 px wide collage
        c.setFramePercent(0.025f);
        c.setFrameColor(GRAY);
        return c;
    }

    /**
     * A solid 160x120 JPEG in a fresh temporary file, wrapped as a photo item.
     */
    private CollageItem photo(int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CollageItem item = new CollageItem();
        item.setSrcPath(f.getPath());
        return item;
    }

    /** A 160x120 clip of three one-second colours, with a tone or silent. */
    private MediaCollageItem clip(String name, String c0, String c1, String c2, boolean sound) throws Exception {
        String path = new File(tmp.getRoot(), name + ".mp4").getPath();
        // Three one-second colour sources at 10 fps are concatenated into a 3 s, 30-frame video.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "color=" + c0 + ":160x120:r=10:d=1[a];color=" + c1 + ":160x120:r=10:d=1[b];color=" + c2
                        + ":160x120:r=10:d=1[c];[a][b][c]concat=n=3"));
        if (sound) {
            // A 3 s sine input adds an audio stream of the same length.
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=d=3"));
        }
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", path));
        Phone.run(cmd.toArray(new String[0]));
        MediaCollageItem item = new MediaCollageItem();
        item.setSrcPath(path);
        return item;
    }

    /**
     * Start and end are milliseconds of the source. Orders 1 and 2 above give turns, and 0 leaves
     * the clips playing together.
     */
    private static void trim(MediaCollageItem item, int start, int end, int order) {
        item.setStart(start);
        item.setEnd(end);
        item.setOrder(order);
    }

    /** Each stream's type and length to a tenth of a second, as ffprobe reads them. */
    private static String streams(String path) throws Exception {
        List<String> out = new ArrayList<>();
        for (String line : Phone.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
                "-of", "csv=p=0", path).split("\n")) {
            String[] f = line.split(",");
            // Each line is type,duration. Rounding to a tenth turns 2.9667 into 3.0, and sorting
            // puts audio before video.
            out.add(f[0] + " " + Math.round(Double.parseDouble(f[1]) * 10) / 10.0);
        }
        Collections.sort(out);
        return TextUtils.join(" ", out);
    }

    /** The picture, or the video's frame at the given time, as ffmpeg decodes it. */
    private Bitmap frame(String path, double time) throws Exception {
        File png = new File(tmp.getRoot(), "frame.png");
        // With -ss after -i, ffmpeg decodes up to that time, so the frame comes from there. -y
        // overwrites the shared frame.png on each call.
        Phone.run("ffmpeg", "-y", "-v", "error", "-i", path, "-ss", String.valueOf(time), "-frames:v", "1", png.getPath());
        return BitmapFactory.decodeFile(png.getPath());
    }

    /** Colour, x, y triples: the bitmap's pixel at x, y is near the colour. */
    private static void assertColors(Bitmap b, int... colorXY) {
        for (int i = 0; i < colorXY.length; i += 3) {
            int expected = colorXY[i];
            int actual = b.getPixel(colorXY[i + 1], colorXY[i + 2]);
            // Each channel may differ by up to 59, which allows for JPEG and video compression.
            boolean near = Math.abs(Color.red(expected) - Color.red(actual)) < 60
                    && Math.abs(Color.green(expected) - Color.green(actual)) < 60
                    && Math.abs(Color.blue(expected) - Color.blue(actual)) < 60;
            assertTrue(String.format("at %d,%d expected #%06X, got #%06X", colorXY[i + 1], colorXY[i + 2],
                    expected & 0xFFFFFF, actual & 0xFFFFFF), near);
        }
    }
}
