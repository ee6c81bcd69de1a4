/*
 * Tests the gallery screen in Robolectric. open writes numbered pictures through
 * MainScreenTest.picture and, if asked, a one-second ffmpeg test-pattern clip whose modified time
 * is set 50 seconds back. It then hands the folder to Phone.mediaStore, opens the main screen and
 * keeps its grid. The tests check adapter counts, the badges on grid tiles, the gallery fragment's
 * collage and the dialogs and toasts that Robolectric records. open sets main and grid, so each
 * test calls it first.
 */
package com.lorreria.vidgrid.fragment;

import static com.lorreria.vidgrid.activity.MainScreenTest.openMain;
import static com.lorreria.vidgrid.activity.MainScreenTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgrid.activity.MainActivity_;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgridfree.R;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFragmentTest {

    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    private MainActivity_ main;
    private RecyclerView grid;

    private void open(int pictures, boolean video) throws Exception {
        for (int i = 0; i < pictures; i++) {
            picture(media.getRoot(), "picture" + i + ".jpg", 100 + i);
        }
        if (video) {
            File clip = new File(media.getRoot(), "clip.mp4");
            Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1",
                    "-pix_fmt", "yuv420p", clip.getPath());
            clip.setLastModified(System.currentTimeMillis() - 50000);
        }
        Phone.mediaStore(RuntimeEnvironment.getApplication(), media.getRoot());
        main = openMain().get();
        grid = (RecyclerView) main.findViewById(R.id.mediaGrid);
    }

    private GalleryFragment gallery() {
        // The gallery is the fragment currently in the container view.
        return (GalleryFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private int shown(int position, int id) throws Exception {
        // Waits until no layout is pending, so the holder at that position is bound before its
        // badge is read.
        Phone.loopUntil(() -> !grid.isLayoutRequested(), 5000);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id).getVisibility();
    }

    @Test
    public void gridShowsNewestFirstWithVideosMarkedAndLoadsNextPageAtTheEnd() throws Exception {
        open(22, true);
        List<CollageItem> items = TheApp.getApp().getMediaPagingLoader().getMediaItems();
        // 22 pictures and a clip make 23 items, but the first page holds 21.
        assertEquals(21, grid.getAdapter().getItemCount());
        assertTrue(items.get(0) instanceof MediaCollageItem);
        assertEquals(View.VISIBLE, shown(0, R.id.videoImage));
        assertEquals(View.GONE, shown(1, R.id.videoImage));

        grid.scrollBy(0, 5000);
        // Scrolling to the end loads the next page, bringing the count to all 23.
        Phone.loopUntil(() -> grid.getAdapter().getItemCount() == 23, 30000);
        for (int i = 1; i < items.size(); i++) {
            // Dates must strictly decrease, so no two items share a date.
            assertTrue(items.get(i - 1).getDate() > items.get(i).getDate());
        }
        assertEquals(new File(media.getRoot(), "picture21.jpg").getPath(), items.get(22).getSrcPath());
        Phone.loopUntil(() -> !grid.isLayoutRequested(), 5000);
        // Scrolls again so that a holder exists for the last position, 22.
        grid.scrollBy(0, 5000);
        assertEquals(View.GONE, shown(22, R.id.videoImage));
    }

    @Test
    public void emptyPhoneShowsTheEmptyView() throws Exception {
        open(0, false);
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void tapAddsCopiesAndStripDeleteUnchecksWhenNoCopyLeft() throws Exception {
        open(2, false);
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.selctedMedia);
        Collage collage = gallery().getCollage();
        // Two clicks on the same tile add two entries to the strip and the collage.
        grid.getChildAt(0).performClick();
        grid.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, shown(0, R.id.checkedImage));
        assertEquals(2, strip.getChildCount());
        assertEquals(2, collage.getItems().size());
        assertEquals(TheApp.getApp().getMediaPagingLoader().getMediaItems().get(0), collage.getItems().get(0));
        // Each entry is equal to the grid's item but is a separate object.
        assertNotSame(TheApp.getApp().getMediaPagingLoader().getMediaItems().get(0), collage.getItems().get(0));

        strip.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        assertEquals(1, strip.getChildCount());
        assertEquals(1, collage.getItems().size());
        // One copy remains, so the tile stays checked. Deleting that copy unchecks it.
        assertEquals(View.VISIBLE, shown(0, R.id.checkedImage));
        strip.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        assertEquals(0, collage.getItems().size());
        assertEquals(View.GONE, shown(0, R.id.checkedImage));
    }

    @Test
    public void freeUsersSecondVideoGetsBuyDialogAndTheLargestFrameSetsTheLimit() throws Exception {
        open(1, true);
        Collage collage = gallery().getCollage();
        View video = grid.getChildAt(0);
        video.performClick();
        // The second click on the same video brings up the buy dialog.
        video.performClick();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_buy_full_vudeo),
                Shadow.<ShadowAlertDialog>extract(buy).getMessage().toString());
        // The negative button starts a purchase, which here ends in an error toast. The user stays
        // on the free version with one item.
        buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.loopUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertFalse(TheApp.getApp().isPremium());
        assertEquals(1, collage.getItems().size());

        // Six more clicks on the picture would make seven items. The collage stops at six, and the
        // dialog names that limit.
        for (int i = 0; i < 6; i++) {
            grid.getChildAt(1).performClick();
        }
        assertEquals(6, collage.getItems().size());
        assertEquals(String.format(main.getString(R.string.alert_max_items_selected), 6),
                Shadow.<ShadowAlertDialog>extract(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
