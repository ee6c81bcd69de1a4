/*
 * Drives the video editor end to end under Robolectric with native graphics. Setup renders two
 * clips and a tone with ffmpeg, writes two JPEG photos, fills the app's shared collage with photo,
 * clip, photo, clip, and moves to the editor, waiting until the clip cells show their first
 * frames. Each test clicks tool buttons on the main activity, builds by hand any activity the
 * editor starts from its recorded intent, and hands results back through the activity shadow as a
 * device would. The checks read cell pixel colours, collage fields and the premium flag. The
 * static purchase field and the default time zone are shared state, reset after every test.
 */
package com.lorreria.vidgrid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lamerman.FileDialog;
import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgrid.activity.MainActivity_;
import com.lorreria.vidgrid.activity.PreviewActivity_;
import com.lorreria.vidgrid.activity.TrimActivity_;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.inapp.IabHelper;
import com.lorreria.vidgrid.inapp.Purchase;
import com.lorreria.vidgrid.inapp.VGIabHelper;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgridfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The editor's video tools on two photos and two clips, hosted as the app hosts it: Trim, Reorder,
 * Audio, Preview, and Apply/Cancel of the tool panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateFragmentMediaToolsTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    /**
     * Three seconds long, so a range start at two thirds lands at its 2 s mark, where the colour
     * changes.
     */
    private File clipA;
    private File clipB;
    /**
     * A one-second tone, used as the audio overlay.
     */
    private File sound;
    private FragmentActivity main;
    private ShadowActivity shadowMain;
    /**
     * The editor's collage cells: cells 0 and 2 hold photos, cells 1 and 3 hold clips.
     */
    private ViewGroup cells;
    /**
     * Every MediaPlayer created while a test runs, including those made by play(), so the audio
     * test can find the tone's player among them.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void openEditor() throws Exception {
        // Each test gets a fresh temporary folder, so files from one test never reach another.
        File dir = media.getRoot();
        File yellow = photo(dir, Color.YELLOW);
        File magenta = photo(dir, Color.MAGENTA);
        clipA = new File(dir, "a.mp4");
        clipB = new File(dir, "b.mp4");
        sound = new File(dir, "sound.m4a");
        // clip a: red for 1 s, then blue for 2 s; clip b: lime green for 2 s
        Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=160x120:r=10:d=1", "-f", "lavfi", "-i",
                "color=c=blue:s=160x120:r=10:d=2", "-filter_complex", "[0][1]concat", "-pix_fmt", "yuv420p",
                clipA.getPath());
        // Clip b is a single colour, so its first frame is lime, which centre() matches as
        // Color.GREEN.
        Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=lime:s=160x120:r=10:d=2", "-pix_fmt",
                "yuv420p", clipB.getPath());
        Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", sound.getPath());
        Phone.installFfmpeg(RuntimeEnvironment.getApplication());
        Phone.mediaStore(RuntimeEnvironment.getApplication(), dir);
        // Re-registered before each test because the listener lives on the shadow class, not on
        // one player.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });

        // setup() runs the main activity through its start-up lifecycle before the collage is
        // filled.
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        shadowMain = Shadow.extract(main);
        Collage collage = TheApp.getApp().getCollage();
        // Items are numbered 1 to 4 in collage order, with their ids equal to their numbers.
        collage.addItem(item(new CollageItem(), yellow, 1));
        collage.addItem(item(new MediaCollageItem(), clipA, 2));
        collage.addItem(item(new CollageItem(), magenta, 3));
        collage.addItem(item(new MediaCollageItem(), clipB, 4));
        // Next moves from picking to the editor, which lays out one cell per collage item.
        main.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        cells = (ViewGroup) main.findViewById(R.id.collageLayout);
        // Thumbnails are decoded off the main thread, so the loop waits up to 30 s for four cells:
        // cell 1 showing clip a's red first frame and cell 3 showing clip b's lime.
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cells.getChildCount() == 4 && centre(1) == Color.RED && centre(3) == Color.GREEN;
            }
        }, 30000);
    }

    @After
    public void storeHoldsNothing() throws Exception {
        // Clearing the static purchase keeps a purchase made by buy() from leaving the next test
        // premium.
        storePurchase(false);
        // Passing null resets the JVM default zone after the trim test changes it.
        TimeZone.setDefault(null);
    }

    @Test
    public void trimOkShowsTheNewStartAndCancelLeavesTheVideo() throws Exception {
        // Cell 0 is a photo, so Trim shows a "select a video" alert and starts no activity.
        tap(cells, 0);
        main.findViewById(R.id.toolbarTrim).performClick();
        assertEquals(main.getString(R.string.alert_select_video), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowMain.getNextStartedActivity());
        tap(cells, 1);
        // The rotation is applied before trimming so the later check can show that Trim keeps the
        // added rotation.
        main.findViewById(R.id.toolbarRotate).performClick();
        MediaCollageItem clip = (MediaCollageItem) collage().getItems().get(1);
        Activity trim = trimFromTwoThirds();
        trim.findViewById(R.id.btnCancel).performClick();
        // Cancel must hand back no new item: the collage still holds the very same object, and its
        // start is untouched.
        backFrom(trim);
        assertSame(clip, collage().getItems().get(1));
        assertEquals(0, clip.getStart());

        trim = trimFromTwoThirds();
        trim.findViewById(R.id.btnOk).performClick();
        final Activity running = trim;
        // OK finishes the activity only after the trim work is done, so the test waits up to 30 s
        // for it.
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return running.isFinishing();
            }
        }, 30000);
        backFrom(trim);
        MediaCollageItem trimmed = (MediaCollageItem) collage().getItems().get(1);
        // Dragged to two thirds of a 3000 ms clip, the start is about 2000 ms, allowing 100 ms for
        // the bar's pixel steps. The end stays at the clip length.
        assertEquals(2000, trimmed.getStart(), 100);
        assertEquals(3000, trimmed.getEnd());
        assertEquals(90, trimmed.getAddedRotation());
        // The trimmed item keeps the place number 2 it had before.
        assertEquals(2, trimmed.getNumber());
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Clip a turns from red to blue at 2 s, so a new start at 2000 ms makes the cell's
                // thumbnail blue.
                return centre(1) == Color.BLUE;
            }
        }, 30000);
        // Reopened half an hour off UTC, the end still reads as its time into the clip.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Built directly from an intent holding the trimmed item, without the marshalled copy.
        trim = Robolectric.buildActivity(TrimActivity_.class, TrimActivity_.intent(main).collageItem(trimmed).get())
                .setup().get();
        play((VideoView) trim.findViewById(R.id.video));
        assertEquals("00:03:00", ((TextView) trim.findViewById(R.id.textEnd)).getText().toString());
        // Opened with no clip, Play does nothing.
        Robolectric.buildActivity(TrimActivity_.class).setup().get().findViewById(R.id.btnPlay).performClick();
    }

    @Test
    public void reorderIsBoughtThenPlaysInTappedOrderOrAllAtOnce() throws Exception {
        // Reorder is a premium tool, so buy() makes the user premium before the tool can open.
        buy(R.id.toolbarReorder);
        main.findViewById(R.id.toolbarReorder).performClick();
        ShadowLooper.idleMainLooper();
        // In order mode, the order of taps sets each clip's play order: cell 3 is tapped first and
        // gets 1, cell 1 gets 2.
        main.findViewById(R.id.textInOrder).performClick();
        tap(cells, 3);
        tap(cells, 1);
        main.findViewById(R.id.buttonApply).performClick();
        assertEquals(1, order(3));
        assertEquals(2, order(1));

        main.findViewById(R.id.toolbarReorder).performClick();
        ShadowLooper.idleMainLooper();
        // Simultaneously sets every clip's order back to 0, so all play at once.
        main.findViewById(R.id.textSimultaneously).performClick();
        main.findViewById(R.id.buttonApply).performClick();
        assertEquals(0, order(3));
        assertEquals(0, order(1));
    }

    @Test
    public void audioIsBoughtThenPickedRecordedResetAndPreviewedInline() throws Exception {
        buy(R.id.toolbarAudio);
        main.findViewById(R.id.toolbarAudio).performClick();
        ShadowLooper.idleMainLooper();
        // Opening Audio shows the inline collage preview as well as the audio controls.
        View inline = main.findViewById(R.id.collagePreview);
        assertEquals(View.VISIBLE, inline.getVisibility());

        main.findViewById(R.id.btnLibrary).performClick();
        // Without an audio picker on the phone, Library falls back to the file dialog, which
        // returns its choice in the RESULT_PATH extra.
        Intent dialog = shadowMain.getNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), dialog.getComponent().getClassName());
        shadowMain.receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", sound.getPath()));
        assertEquals(sound.getPath(), collage().getAudioOverlay().getPath());
        // A sound picked from a file is not marked as recorded, unlike one from the Record button.
        assertFalse(collage().getAudioOverlay().isRecorded());

        // the inline preview plays the first clip muted under the sound
        inline.findViewById(R.id.btnPlay).performClick();
        ShadowLooper.idleMainLooper();
        // The preview's child 1 is the cell of clip a, the first video. Its VideoView is prepared
        // by hand because the shadow has no real player.
        MediaPlayer video = play((VideoView) ((ViewGroup) inline.findViewById(R.id.preview)).getChildAt(1)
                .findViewById(R.id.video));
        ShadowLooper.idleMainLooper();
        assertTrue(video.isPlaying());
        // Left volume 0 shows the video's own track is muted.
        assertEquals(0f, Shadow.<ShadowMediaPlayer>extract(video).getLeftVolume(), 0f);
        boolean soundPlays = false;
        for (MediaPlayer p : players) {
            // Any playing player other than the video's counts as the overlay sound.
            soundPlays |= p != video && p.isPlaying();
        }
        assertTrue(soundPlays);
        // a tap on the playing preview stops and rebuilds it, letting the sound's player go
        MediaPlayer tune = players.get(0);
        for (MediaPlayer p : players) {
            // Keeps the last playing player other than the video, falling back to the first
            // created, so tune is the sound's player when one plays.
            tune = p != video && p.isPlaying() ? p : tune;
        }
        inline.findViewById(R.id.touchOverlay).performClick();
        // END is the shadow player's state after release, so the tap let the sound's player go.
        assertEquals(ShadowMediaPlayer.State.END, Shadow.<ShadowMediaPlayer>extract(tune).getState());

        TextView record = (TextView) main.findViewById(R.id.btnRecord);
        // The first tap starts recording and the second stops it, leaving a recorded overlay on
        // the collage.
        record.performClick();
        assertEquals(main.getString(R.string.audio_status_recording),
                ((TextView) main.findViewById(R.id.textStatus)).getText().toString());
        record.performClick();
        assertTrue(collage().getAudioOverlay().isRecorded());

        main.findViewById(R.id.btnReset).performClick();
        assertNull(collage().getAudioOverlay());

        // with a picker on the phone, Library asks it for a sound
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
        // A fake activity registered for the GET_CONTENT intent makes the package manager report
        // that a picker exists.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "picker.Pick";
        Shadow.<ShadowPackageManager>extract(main.getPackageManager()).addResolveInfoForIntent(get, picker);
        main.findViewById(R.id.btnLibrary).performClick();
        Intent chooser = shadowMain.getNextStartedActivityForResult().intent;
        // Library wraps the audio request in a chooser, so the intent it started carries the
        // request as EXTRA_INTENT.
        assertTrue(get.filterEquals((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
        // The picker answers with a file URI, which ends up stored as the plain path.
        shadowMain.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
        assertEquals(sound.getPath(), collage().getAudioOverlay().getPath());
    }

    @Test
    public void previewButtonPlaysTheVideosInTheirOrder() throws Exception {
        ((MediaCollageItem) collage().getItems().get(3)).setOrder(1);
        ((MediaCollageItem) collage().getItems().get(1)).setOrder(2);
        main.findViewById(R.id.buttonPreview).performClick();
        Intent intent = shadowMain.getNextStartedActivity();
        assertEquals(PreviewActivity_.class.getName(), intent.getComponent().getClassName());
        Activity preview = Robolectric.buildActivity(PreviewActivity_.class, intent).setup().get();
        preview.findViewById(R.id.btnPlay).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup layout = (ViewGroup) preview.findViewById(R.id.preview);
        VideoView a = (VideoView) layout.getChildAt(1).findViewById(R.id.video);
        VideoView b = (VideoView) layout.getChildAt(3).findViewById(R.id.video);
        // Clip b has order 1, so only it gets a source when Play is pressed, and clip a waits.
        assertNull(Shadow.<ShadowVideoView>extract(a).getVideoPath());
        assertEquals(clipB.getPath(), Shadow.<ShadowVideoView>extract(b).getVideoPath());

        play(b);
        // Clip b lasts 2 s, so three seconds of looper time run past its end, and its completion
        // then starts clip a, the next in order.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(clipA.getPath(), Shadow.<ShadowVideoView>extract(a).getVideoPath());
    }

    @Test
    public void cancelGivesBackTheCollageAndApplyKeepsIt() throws Exception {
        // Frames and Edit changes are applied first, so later cancels can be checked not to undo
        // earlier applies.
        main.findViewById(R.id.toolbarFrames).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tab2).performClick();
        ShadowLooper.idleMainLooper();
        slideToEnd(R.id.seekThickness);
        main.findViewById(R.id.buttonApply).performClick();
        // Any thickness above zero shows the slide reached the bar.
        float border = collage().getFramePercent();
        assertTrue(border > 0);
        tap(cells, 0);
        main.findViewById(R.id.toolbarEdit).performClick();
        ShadowLooper.idleMainLooper();
        slideToEnd(R.id.seekBrightness);
        main.findViewById(R.id.buttonApply).performClick();
        // Brightness slid to the end of its bar reads 1.
        assertEquals(1f, collage().getItems().get(0).getCurrentBrightness(), 0f);
        // Bought here because Audio is premium. After this the test is premium, so Reorder opens
        // without a buy dialog.
        buy(R.id.toolbarAudio);
        main.findViewById(R.id.toolbarAudio).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnLibrary).performClick();
        shadowMain.receiveResult(shadowMain.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_PATH", sound.getPath()));
        main.findViewById(R.id.buttonApply).performClick();
        assertEquals(sound.getPath(), collage().getAudioOverlay().getPath());

        main.findViewById(R.id.toolbarReorder).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.textInOrder).performClick();
        tap(cells, 3);
        tap(cells, 1);
        // Cancel drops the taps on cells 3 and 1, so both orders stay 0 and the overlay applied
        // earlier is kept.
        main.findViewById(R.id.buttonCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, order(3));
        assertEquals(0, order(1));
        assertEquals(sound.getPath(), collage().getAudioOverlay().getPath());

        main.findViewById(R.id.toolbarAudio).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnReset).performClick();
        // Reset cleared the overlay, and Cancel brings back the applied sound. The brightness,
        // place number and frame width applied earlier are all unchanged.
        main.findViewById(R.id.buttonCancel).performClick();
        assertEquals(sound.getPath(), collage().getAudioOverlay().getPath());
        assertEquals(1f, collage().getItems().get(0).getCurrentBrightness(), 0f);
        assertEquals(1, collage().getItems().get(0).getNumber());
        assertEquals(border, collage().getFramePercent(), 0f);
    }

    private Collage collage() {
        return TheApp.getApp().getCollage();
    }

    private int order(int index) {
        return ((MediaCollageItem) collage().getItems().get(index)).getOrder();
    }

    /**
     * Returns the one of five test colours that the pixel at the cell's centre is closest to, or 0
     * if the cell shows no bitmap or nothing is close enough.
     */
    private int centre(int cell) {
        ImageView view = (ImageView) cells.getChildAt(cell);
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // the nearest of the colours used, after JPEG and video coding
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
        // Starting from 0, which has red, green and blue all 0, a colour wins only if it is nearer
        // the pixel than black is.
        int best = 0;
        for (int c : colours) {
            if (distance(c, pixel) < distance(best, pixel)) {
                best = c;
            }
        }
        // For example, a red frame decoded as (250, 10, 5) is 5 + 10 + 5 = 20 from red, under 120,
        // so the cell counts as red.
        return distance(best, pixel) < 120 ? best : 0;
    }

    /**
     * Sum of the absolute differences of the red, green and blue channels, each between 0 and 255,
     * so the result ranges from 0 to 765.
     */
    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    private static CollageItem item(CollageItem item, File file, int number) {
        item.setId(number);
        item.setSrcPath(file.getPath());
        // Photos use their own file as the thumbnail. Clips get an empty thumb path.
        item.setThumbPath(item instanceof MediaCollageItem ? "" : file.getPath());
        item.setNumber(number);
        return item;
    }

    private static File photo(File dir, int colour) throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        // Named by the colour's hex value, so the two photos never share a file.
        File file = new File(dir, "photo" + Integer.toHexString(colour) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Taps the middle of a child of a view.
     */
    private static void tap(ViewGroup parent, int child) {
        View c = parent.getChildAt(child);
        // The finger lifts where it landed, so the gesture is a tap and not a slide.
        touch(parent, c.getLeft() + c.getWidth() / 2f, c.getTop() + c.getHeight() / 2f, c.getLeft()
                + c.getWidth() / 2f);
    }

    /**
     * Puts a finger down at x, slides it to toX and lifts it.
     */
    private static void touch(View view, float x, float y, float toX) {
        // All three events share one down time and event time, so they read as one quick gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
        // Idling lets click handlers that the touch posted run before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Slides a bar of the tool panel to its end, as a finger on the bar's end does.
     */
    private void slideToEnd(int bar) {
        View view = main.findViewById(bar);
        // drawn on the screen before a finger lands on it
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // One pixel inside the right edge, so the touch still lands on the bar.
        touch(view, view.getWidth() - 1, view.getHeight() / 2f, view.getWidth() - 1);
    }

    /**
     * Opens Trim on the selected clip and drags the start of the range bar to two thirds.
     */
    private Activity trimFromTwoThirds() throws Exception {
        main.findViewById(R.id.toolbarTrim).performClick();
        Intent intent = shadowMain.getNextStartedActivityForResult().intent;
        assertEquals(TrimActivity_.class.getName(), intent.getComponent().getClassName());
        // The intent goes through a parcel, so Trim works on a copy of the collage item. That lets
        // Cancel leave the editor's own item as it was.
        Activity trim = Robolectric.buildActivity(TrimActivity_.class, marshalled(intent)).setup().get();
        // The clip is prepared first so Trim knows its duration before the bar is dragged.
        play((VideoView) trim.findViewById(R.id.video));
        ShadowLooper.idleMainLooper();
        View bar = ((ViewGroup) trim.findViewById(R.id.timelineContainer)).getChildAt(0);
        // The finger lands at the left end of the first timeline child and drags it to two thirds
        // of its width.
        touch(bar, 0, bar.getHeight() / 2f, bar.getWidth() * 2 / 3f);
        return trim;
    }

    /**
     * Passes a finished activity's result code and intent back to the main activity, as the system
     * does when that activity closes.
     */
    private void backFrom(Activity finished) {
        ShadowActivity shadow = Shadow.extract(finished);
        assertTrue(finished.isFinishing());
        shadowMain.receiveResult(finished.getIntent(), shadow.getResultCode(),
                shadow.getResultIntent() == null ? null : marshalled(shadow.getResultIntent()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * An intent as another activity gets it on the phone: through a parcel, its extras copies.
     */
    private static Intent marshalled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel so the intent is read back from the beginning.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets the extras unpack MediaCollageItem with the app's class loader when a reader asks
        // for the item.
        copy.setExtrasClassLoader(MediaCollageItem.class.getClassLoader());
        return copy;
    }

    /**
     * The phone's part of a VideoView: once a source is set it prepares a player on it, hands the
     * player to the view's prepared listener and passes the player's completion on to the view's.
     */
    private static MediaPlayer play(VideoView view) throws Exception {
        ShadowVideoView shadow = Shadow.extract(view);
        MediaPlayer player = new MediaPlayer();
        // Uses the path if the view was given one, and the URI string otherwise.
        player.setDataSource(shadow.getVideoPath() != null ? shadow.getVideoPath() : shadow.getVideoURIString());
        player.setOnCompletionListener(shadow.getOnCompletionListener());
        player.prepare();
        // The view then reports the real clip length, which code reading its duration relies on.
        shadow.setDuration(player.getDuration());
        shadow.getOnPreparedListener().onPrepared(player);
        return player;
    }

    /**
     * A free user taps a premium tool, gets the buy dialog and buys, the store holding the purchase.
     */
    private void buy(int tool) throws Exception {
        ShadowLooper.idleMainLooper();
        // The user must start out free, or the buy dialog would not appear.
        assertFalse(TheApp.getApp().isPremium());
        main.findViewById(tool).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_buy_full),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The store reports the premium purchase before the button is pressed, so the app finds it
        // when it checks.
        storePurchase(true);
        // In this dialog the negative button is the one that buys, as the premium check after it
        // shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TheApp.getApp().isPremium());
    }

    /**
     * Sets IabHelper's private static storePurchase field: a premium Purchase made through the
     * private two-string constructor when paid is true, and null when it is false.
     */
    private static void storePurchase(boolean paid) throws Exception {
        Field store = IabHelper.class.getDeclaredField("storePurchase");
        store.setAccessible(true);
        Constructor<Purchase> purchase = Purchase.class.getDeclaredConstructor(String.class, String.class);
        purchase.setAccessible(true);
        store.set(null, paid ? purchase.newInstance(VGIabHelper.SKU_PREMIUM, "") : null);
    }
}
