/*
 * Checks the upgrade offer from both sides. With no stored purchase, the buy dialogs of the media
 * grid and of the editor's audio tool are answered, end in an "Error purchasing" toast, and leave
 * the app free. With a SKU_PREMIUM purchase set, tapping the first settings row buys, after which
 * the settings rows, the action bar logos and the audio tool change. The @After method clears the
 * static purchase so the next test starts free.
 */
package com.lorreria.vidgrid.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toolbar;

import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgrid.activity.MainActivity_;
import com.lorreria.vidgrid.activity.SettingsActivity_;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.fragment.adjusttoolbar.AudioFragment;
import com.lorreria.vidgridfree.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpgradeTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    @After
    public void storeForgetsThePurchase() {
        IabHelper.storePurchase = null;
    }

    /**
     * Reads the latest alert's message, then presses its negative button, which starts the
     * purchase in these tests, and idles so the outcome toast is posted before the caller checks
     * it.
     */
    private static CharSequence buy() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = Shadow.<ShadowAlertDialog>extract(dialog).getMessage();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /**
     * The action bar is the platform's own action_bar Toolbar, found through getIdentifier with
     * the android package; its logo has to be a BitmapDrawable.
     */
    private static Bitmap logo(Activity activity) {
        Toolbar bar = (Toolbar) activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar", "id", "android"));
        return ((BitmapDrawable) bar.getLogo()).getBitmap();
    }

    @Test
    public void buyDialogsOfGalleryAndEditorLeaveTheAppFree() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i",
                "sine=frequency=440", "-t", "1", "-pix_fmt", "yuv420p", new File(media.getRoot(), "clip.mp4").getPath());
        // After the one-second clip is made, the loader is polled for up to 30000 ms until it
        // lists exactly this one item; only then is the main screen built, so its grid shows the
        // clip.
        Phone.mediaStore(app, media.getRoot());
        TheApp.getApp().getMediaPagingLoader().loadFirstPage(app);
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TheApp.getApp().getMediaPagingLoader().getMediaItems().size() == 1;
            }
        }, 30000);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.mediaGrid);
        // A free collage takes one video; the same clip again asks for the upgrade.
        grid.getChildAt(0).performClick();
        grid.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.alert_buy_full_vudeo), buy());
        // Without a stored purchase the buy fails, so the app stays free.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertFalse(TheApp.getApp().isPremium());

        // Clears the earlier toast so the next check sees only the editor's.
        ShadowToast.reset();
        // Next opens the editor, whose audio tool asks for the full upgrade instead.
        main.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.toolbarAudio).performClick();
        assertEquals(main.getString(R.string.alert_buy_full), buy());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertFalse(TheApp.getApp().isPremium());
    }

    @Test
    public void paidUpgradeBringsPremiumLogoRowsAndTools() throws Exception {
        // A settings screen closed before the purchase is no longer rebuilt by it.
        ActivityController<SettingsActivity_> closed = Robolectric.buildActivity(SettingsActivity_.class).setup();
        ListAdapter closedRows = ((ListView) closed.get().findViewById(R.id.listSettings)).getAdapter();
        closed.destroy();

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ShadowActivity mainShadow = Shadow.extract(main);
        mainShadow.clickMenuItem(R.id.itemSettings);
        SettingsActivity_ settings =
                Robolectric.buildActivity(SettingsActivity_.class, mainShadow.getNextStartedActivity()).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.listSettings);
        // Before buying, row 0, the one tapped below, is enabled and row 7 is not.
        assertTrue(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(7));

        // Setting the purchase just before the tap makes that tap succeed.
        IabHelper.storePurchase = new Purchase(VGIabHelper.SKU_PREMIUM, "");
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(TheApp.getApp().isPremium());
        // The open screen gets a new adapter: row 0 reads Premium and is disabled, row 1 is
        // enabled, and row 7 stays disabled.
        ListAdapter rows = list.getAdapter();
        assertEquals("Premium", rows.getItem(0));
        assertSame(closedRows, ((ListView) closed.get().findViewById(R.id.listSettings)).getAdapter());
        assertFalse(rows.isEnabled(0));
        assertTrue(rows.isEnabled(1));
        assertFalse(rows.isEnabled(7));
        // Both the open settings screen and main now show header_logo_awesome in their action
        // bars, compared pixel by pixel.
        Bitmap awesome = ((BitmapDrawable) main.getDrawable(R.drawable.header_logo_awesome)).getBitmap();
        assertTrue(logo(settings).sameAs(awesome));
        assertTrue(logo(main).sameAs(awesome));

        main.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.toolbarAudio).performClick();
        ShadowLooper.idleMainLooper();
        // The audio tool now opens AudioFragment in toolbarContent with no buy dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.toolbarContent) instanceof AudioFragment);
    }
}
