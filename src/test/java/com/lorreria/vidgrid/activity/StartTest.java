/*
 * Launches the app from its launcher intent on a folder holding two JPEGs and a one-second ffmpeg
 * test clip, and checks that it reaches the main screen with all three items. The splash is polled
 * until it finishes, and the intent it started must name the main activity. That intent then
 * builds the main screen, whose grid adapter is polled until it holds three items.
 */
package com.lorreria.vidgrid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgridfree.R;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    @Test
    public void launcherReachesMainScreenWithTheFolderMedia() throws Exception {
        for (int i = 0; i < 2; i++) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Each picture gets its own colour: red for the first, blue for the second.
            picture.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(new File(media.getRoot(), "picture" + i + ".jpg"))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // A real clip from ffmpeg's test source, 1 s at 10 fps, so ffprobe can report its length
        // to the media player.
        Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1",
                "-pix_fmt", "yuv420p", new File(media.getRoot(), "clip.mp4").getPath());
        // Registered only after all three files exist, since mediaStore lists the folder and reads
        // the durations at the moment it is called.
        Phone.mediaStore(RuntimeEnvironment.getApplication(), media.getRoot());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity is looked up by class name from the launch intent, so it is whatever
        // the manifest launches.
        final Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        }, 30000);

        Intent next = Shadow.<ShadowActivity>extract(splash).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity_.class, next).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.mediaGrid);
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid fills after setup, so its count is polled. A count of 3 means both
                // pictures plus the clip.
                return grid.getAdapter().getItemCount() == 3;
            }
        }, 30000);
        // Rows must also be laid out as views, not only counted by the adapter.
        assertTrue(grid.getChildCount() > 0);
    }
}
