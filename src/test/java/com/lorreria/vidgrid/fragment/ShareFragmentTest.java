/*
 * Drives the app's share screen end to end under Robolectric, using ffmpeg and ffprobe through
 * Phone to make and check real media. shareScreen builds a collage of a red JPEG photo and, when
 * asked, a generated clip, adds them to the app-wide collage and presses Next twice. It also sets
 * main and shadow, which tap, waitForStart, installApp, chooseOther and pick all read, so it has
 * to run first. Tests then tap listShare rows by position and check the alert, toast or started
 * intent each row gives, along with the file named by EXTRA_STREAM. The last test builds a bare
 * activity and drives TwitterPoster directly.
 */
package com.lorreria.vidgrid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;

import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgrid.activity.MainActivity_;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.utils.social.SocialPoster;
import com.lorreria.vidgrid.utils.social.TwitterLoginActivity_;
import com.lorreria.vidgrid.utils.social.TwitterPoster;
import com.lorreria.vidgridfree.R;
import com.lamerman.FileDialog;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFragmentTest {

    /**
     * Holds one test's photo, clip and thumbnail; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    /**
     * Set by shareScreen and null until it runs.
     */
    private MainActivity_ main;
    /**
     * Records the activities main started; each getNextStartedActivity call takes the next one
     * off, so every check consumes what it reads.
     */
    private ShadowActivity shadow;

    /** The share screen as the app reaches it: main screen, items in the collage, Next, Next. */
    private void shareScreen(int videoSeconds) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Called before the activity is built and before any ffmpeg run in this method.
        Phone.installFfmpeg(app);
        File picture = new File(media.getRoot(), "picture.jpg");
        // The photo item needs a real file that decodes, so a 64x48 all-red bitmap is written as a
        // JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // setup() takes the activity through create, start and resume; the items are then added
        // straight to TheApp's collage, not through the media grid.
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        shadow = Shadow.extract(main);
        CollageItem photo = new CollageItem();
        photo.setSrcPath(picture.getPath());
        photo.setThumbPath(picture.getPath());
        photo.setNumber(1);
        TheApp.getApp().getCollage().getItems().add(photo);
        // A videoSeconds of 0 gives a still-only collage; a positive value adds a clip of that
        // length, such as 2, or 61 to go one second past the limit row 2 checks.
        if (videoSeconds > 0) {
            File clip = new File(media.getRoot(), "clip.mp4");
            File thumb = new File(media.getRoot(), "clip.jpg");
            // A 160x120 test pattern at 10 frames a second plus a 440 Hz tone, both cut to
            // videoSeconds by -t and encoded as yuv420p.
            Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi",
                    "-i", "sine=frequency=440", "-t", String.valueOf(videoSeconds), "-pix_fmt", "yuv420p",
                    clip.getPath());
            // The clip's first frame becomes its thumbnail.
            Phone.run("ffmpeg", "-v", "error", "-i", clip.getPath(), "-frames:v", "1", thumb.getPath());
            Phone.mediaPlayer(app, clip);
            MediaCollageItem video = new MediaCollageItem();
            video.setSrcPath(clip.getPath());
            video.setThumbPath(thumb.getPath());
            video.setNumber(2);
            TheApp.getApp().getCollage().getItems().add(video);
        }
        // Each Next is followed by an idle of the main looper so whatever it posted runs before
        // the next click; after the second click the share list is on screen.
        main.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the row's view from the adapter with no view to reuse and clicks it with id equal to
     * position, then idles so any dialog or toast the tap posts shows before the caller checks.
     */
    private void tap(int row) {
        ListView list = (ListView) main.findViewById(R.id.listShare);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls for up to 60000 ms until main has started an activity; the one-element array lets the
     * anonymous Callable hand that intent out.
     */
    private Intent waitForStart() throws Exception {
        final Intent[] started = new Intent[1];
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadow.getNextStartedActivity();
                return started[0] != null;
            }
        }, 60000);
        return started[0];
    }

    /** Taps name in the file dialog the request started and hands its result back. */
    private void pick(ShadowActivity.IntentForResult request, String name) {
        // Built from the request's own intent so START_PATH and the other extras apply; onCreate
        // sets RESULT_CANCELED, so if no row matches name, a canceled result is what goes back.
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        ListView list = dialog.getListView();
        // File rows show the bare name while folder rows end in "/", so name can only match a
        // file; the view may be null because onListItemClick never reads it.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowActivity result = Shadow.extract(dialog);
        // Hands the dialog's result code and intent to main as the answer to request.intent, as
        // the framework would on return.
        shadow.receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
    }

    private File streamFile(Intent share) {
        // EXTRA_STREAM holds a file Uri whose path names the rendered collage; a non-zero length
        // shows the render wrote to it.
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.length() > 0);
        return file;
    }

    private void installApp(String pkg) throws Exception {
        ShadowPackageManager pm = Shadow.extract(main.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName share = new ComponentName(pkg, pkg + ".Share");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addDataType("video/*");
        pm.addIntentFilterForActivity(share, filter);
    }

    /**
     * Returns the latest alert of the whole test, so it can still be an earlier one if the last
     * tap showed none.
     */
    private CharSequence message() {
        return Shadow.<ShadowAlertDialog>extract(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /** Picks pkg in the Select destination list and gives back what was started. */
    private Intent chooseOther(String pkg) throws Exception {
        // Row 4 opens the Select destination chooser, whose items are ResolveInfo objects; every
        // row of pkg is clicked, and the started intent must go to pkg.
        tap(4);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select destination", Shadow.<ShadowAlertDialog>extract(chooser).getTitle());
        ListView list = chooser.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((ResolveInfo) list.getItemAtPosition(i)).activityInfo.packageName.equals(pkg)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent sent = waitForStart();
        assertEquals(pkg, sent.getComponent().getPackageName());
        return sent;
    }

    @Test
    public void stillCollageGoesToEveryTarget() throws Exception {
        shareScreen(0);
        ListView list = (ListView) main.findViewById(R.id.listShare);
        // Eight share rows, tapped below by position.
        assertEquals(8, list.getAdapter().getCount());

        // Row 2 is Instagram, which is not installed yet; row 6 makes a GIF, which a still collage
        // cannot.
        tap(2);
        assertEquals(main.getString(R.string.alert_instagram_not_installed), message());
        tap(6);
        assertEquals(main.getString(R.string.alert_cant_gif_static), message());

        installApp("com.example.viewer");
        // Row 4 renders a still collage to a .jpg in the storage folder named in prefs.
        File rendered = streamFile(chooseOther("com.example.viewer"));
        assertTrue(rendered.getName().endsWith(".jpg"));
        assertEquals(TheApp.getApp().getPrefs().getStorageDir(), rendered.getParent());

        // Row 5 only saves, and reports it with a toast.
        tap(5);
        assertEquals(main.getString(R.string.collave_saved), ShadowToast.getTextOfLatestToast());

        tap(3);
        Intent email = waitForStart().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("image/*", email.getType());
        assertEquals(rendered, streamFile(email));

        tap(7);
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        assertEquals(rendered.getParent(), dialog.intent.getStringExtra("START_PATH"));
        pick(dialog, rendered.getName());
        Intent open = waitForStart().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(rendered), open.getData());
        assertEquals("image/*", open.getType());
    }

    @Test
    public void videoCollageGoesToOtherInstagramAndGif() throws Exception {
        // With a clip in the collage, row 4 renders an .mp4 in which ffprobe finds a video stream.
        shareScreen(2);
        installApp("com.instagram.android");
        installApp("com.example.viewer");
        File rendered = streamFile(chooseOther("com.example.viewer"));
        assertTrue(rendered.getName().endsWith(".mp4"));
        assertTrue(Phone.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                rendered.getPath()).contains("video"));

        tap(2);
        Intent instagram = waitForStart();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("video/*", instagram.getType());
        assertEquals(rendered, streamFile(instagram));

        // Row 6 writes the GIF beside the .mp4 under the same name; the wait, up to 120000 ms,
        // ends once the GIF exists and the folder holds just those two files.
        tap(6);
        final File gif = new File(rendered.getPath().replace(".mp4", ".gif"));
        final File folder = rendered.getParentFile();
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gif.exists() && folder.list().length == 2;
            }
        }, 120000);
        // ffprobe prints codec, width and height, which must show a 400x400 GIF.
        assertEquals("gif,400,400", Phone.run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,width,height", "-of", "csv=p=0", gif.getPath()));
    }

    @Test
    public void instagramWarnsOfVideoOverSixtySecondsUntilToldNotTo() throws Exception {
        shareScreen(61);
        installApp("com.instagram.android");
        // Row 2's warning for the 61-second clip shows only after a wait, so the message is polled
        // for up to 60000 ms.
        tap(2);
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.alert_video_too_long_for_instagram).equals(message());
            }
        }, 60000);
        // The neutral button turns the duration check off in prefs, and the share still goes on to
        // Instagram with the .mp4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(TheApp.getApp().getPrefs().isCheckInstagramDuration());
        Intent instagram = waitForStart();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertTrue(streamFile(instagram).getName().endsWith(".mp4"));
    }

    @Test
    public void facebookAndTwitterRenderAndAskForLogin() throws Exception {
        shareScreen(0);
        // Row 0 renders a .jpg into the storage folder and starts the Facebook login for a result;
        // cancelling that leaves the active session CLOSED_LOGIN_FAILED.
        tap(0);
        final ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                login[0] = shadow.getNextStartedActivityForResult();
                return login[0] != null;
            }
        }, 60000);
        assertEquals("com.facebook.LoginActivity", login[0].intent.getComponent().getClassName());
        assertTrue(new File(TheApp.getApp().getPrefs().getStorageDir()).list()[0].endsWith(".jpg"));
        shadow.receiveResult(login[0].intent, Activity.RESULT_CANCELED, null);
        assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());

        // Row 1 starts TwitterLoginActivity_ with request code 1001.
        tap(1);
        ShadowActivity.IntentForResult twitter = shadow.getNextStartedActivityForResult();
        assertEquals(TwitterLoginActivity_.class.getName(), twitter.intent.getComponent().getClassName());
        assertEquals(1001, twitter.requestCode);
        // Signed in but no token saved: the poster, handed the result, asks again.
        shadow.receiveResult(twitter.intent, Activity.RESULT_OK, null);
        assertEquals(TwitterLoginActivity_.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void twitterPostAfterLoginIsSentAndAFailedUploadEnds() throws Exception {
        // No share screen here, just a bare activity and a TwitterPoster whose listener counts
        // onPostingCompleted calls in ended.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stores token "t" and secret "s" under this preferences name and these keys, after which
        // login() completes at once and ended becomes 1.
        activity.getSharedPreferences("com.twitter.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY", 0).edit()
                .putString("cachedToken", "t").putString("cachedTokenSecret", "s").commit();
        final int[] ended = new int[1];
        TwitterPoster poster = new TwitterPoster(activity, new SocialPoster.Listener() {
            @Override
            public void onPostingStarted() {
            }

            @Override
            public void onPostingCompleted() {
                ended[0]++;
            }
        });
        poster.login();
        assertEquals(1, ended[0]);
        // Twitpic is out of reach: its connection is refused.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        // An empty file is posted; the failed upload still ends with a second onPostingCompleted
        // and a post_failed toast.
        poster.post(media.newFile("c.jpg").getPath(), false);
        // Waits up to 10000 ms for that second completion.
        Phone.loopUntil(() -> ended[0] == 2, 10000);
        System.clearProperty("https.proxyHost");
        assertEquals(activity.getString(R.string.post_failed), ShadowToast.getTextOfLatestToast());
    }
}
