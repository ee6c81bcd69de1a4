/*
 * Drives the splash screen and the main gallery screen against a temporary folder served as the
 * media store. Before every test the folder holds two JPEGs of different ages. openMain runs the
 * splash until it finishes, then builds the main activity from the intent the splash started, and
 * later tests build on that. The tests cover the splash logo and progress, pressing back during
 * loading, a picture added while the screen is stopped, and the walk from gallery to editor to
 * sharing and back. Each one polls the main looper through Phone.loopUntil.
 */
package com.lorreria.vidgrid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.fragment.CreateFragment;
import com.lorreria.vidgrid.fragment.GalleryFragment;
import com.lorreria.vidgrid.fragment.ShareFragment;
import com.lorreria.vidgrid.view.ProgressView;
import com.lorreria.vidgrid.view.collageview.CollageCellView;
import com.lorreria.vidgridfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    /**
     * Runs before every test, so the media store already lists old.jpg (200 s ago) and older.jpg
     * (300 s ago) when the splash loads.
     */
    @Before
    public void twoPictures() throws Exception {
        picture(media.getRoot(), "old.jpg", 200);
        picture(media.getRoot(), "older.jpg", 300);
        Phone.mediaStore(RuntimeEnvironment.getApplication(), media.getRoot());
    }

    /**
     * A small picture in the folder, added to the phone secondsAgo.
     */
    public static File picture(File folder, String name, int secondsAgo) throws Exception {
        Bitmap picture = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The age is set through the modification time. Multiplying by 1000L keeps the product a
        // long, so a large secondsAgo does not overflow int.
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
        return file;
    }

    /**
     * Runs the splash until it has opened the main screen, and starts that.
     */
    public static ActivityController<MainActivity_> openMain() throws Exception {
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        // Waits up to 30 s for the splash to finish itself, so that the intent it started is there
        // to read.
        Phone.loopUntil(splash::isFinishing, 30000);
        Intent next = Shadow.<ShadowActivity>extract(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity_.class, next).setup();
    }

    @Test
    public void splashShowsFreeLogoAndProgressThenOpensMain() throws Exception {
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        Bitmap logo = ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.logo)).getDrawable()).getBitmap();
        // Compares pixels rather than drawable identity, so the shown logo must decode to the same
        // bitmap as splash_logo.
        assertTrue(logo.sameAs(BitmapFactory.decodeResource(splash.getResources(), R.drawable.splash_logo)));

        Phone.loopUntil(splash::isFinishing, 30000);
        // Checked after the splash finishes: the progress view must have reached 100 before the
        // main screen opens.
        assertEquals(100, ((ProgressView) splash.findViewById(R.id.progress)).getCurrentProgressPercent());
        Intent next = Shadow.<ShadowActivity>extract(splash).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backOnSplashWhileLoadingOpensNothing() throws Exception {
        List<Runnable> load = new ArrayList<>();
        // Background tasks are queued in load instead of run, so back can be pressed while loading
        // is still pending.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        splash.onBackPressed();
        // Loading then completes after back. The splash must end without having started any next
        // screen.
        load.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
        assertNull(Shadow.<ShadowActivity>extract(splash).getNextStartedActivity());
    }

    @Test
    public void photoAddedWhileAwayShowsAtTopOnReturn() throws Exception {
        ActivityController<MainActivity_> main = openMain();
        RecyclerView grid = (RecyclerView) main.get().findViewById(R.id.mediaGrid);
        // Stopping and later restarting the activity stands for leaving the app; new.jpg is
        // written with age 0 in between.
        main.pause().stop();
        File added = picture(media.getRoot(), "new.jpg", 0);

        main.restart().resume();
        // Three rows mean the reload picked up the new file. Being the newest, it must come first
        // in the loader's list.
        Phone.loopUntil(() -> grid.getChildCount() == 3, 30000);
        assertEquals(added.getPath(), TheApp.getApp().getMediaPagingLoader().getMediaItems().get(0).getSrcPath());
    }

    @Test
    public void nextGoesToEditorWithPicksThenSharingAndBackReturns() throws Exception {
        MainActivity_ main = openMain().get();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.mediaGrid);
        // Selects the first two grid cells in order. The item selected second must end up as
        // collage cell 1.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        View next = main.findViewById(R.id.btnNext);

        next.performClick();
        // Steps are told apart by the fragment in the container, which is polled because the
        // switch does not happen at once.
        Phone.loopUntil(() -> step(main) instanceof CreateFragment, 10000);
        ViewGroup cells = (ViewGroup) main.findViewById(R.id.collageLayout);
        assertEquals(2, cells.getChildCount());
        assertEquals(TheApp.getApp().getMediaPagingLoader().getMediaItems().get(1),
                ((CollageCellView) cells.getChildAt(1)).getCollageItem());

        next.performClick();
        Phone.loopUntil(() -> step(main) instanceof ShareFragment, 10000);
        // On the sharing step the Next button is hidden; going back to the editor must show it
        // again.
        assertEquals(View.GONE, next.getVisibility());

        main.onBackPressed();
        Phone.loopUntil(() -> step(main) instanceof CreateFragment, 10000);
        assertEquals(View.VISIBLE, next.getVisibility());
        main.onBackPressed();
        Phone.loopUntil(() -> step(main) instanceof GalleryFragment, 10000);
        // Back in the gallery, both selections must still show in the selected-media strip.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.selctedMedia)).getChildCount());
    }

    /**
     * The current step of the main screen is whichever fragment sits in the container.
     */
    private static Fragment step(MainActivity_ main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
