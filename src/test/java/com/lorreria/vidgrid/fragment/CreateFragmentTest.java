/*
 * Drives the collage editor through its real screens in Robolectric with native graphics, checking
 * results by reading pixels from a bitmap of the collage layout. Each test first gets the media
 * written by makeMedia, then calls open, which waits for the gallery grid, clicks the named files
 * in the given order and presses Next. The tests then tap, drag and click views and read colours,
 * sizes and model values. open sets the shared fields main and layout, so it must run before any
 * helper that reads them. Timing is kept by idle and settle, which run the main looper and wait
 * for AsyncTask's pool to drain, and by waitFor, which polls for a colour.
 */
package com.lorreria.vidgrid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorreria.vidgrid.Phone;
import com.lorreria.vidgrid.activity.MainScreenTest;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.Frame;
import com.lorreria.vidgrid.utils.BitmapUtils;
import com.lorreria.vidgrid.utils.FilterUtils.FilterType;
import com.lorreria.vidgrid.utils.MatrixUtils;
import com.lorreria.vidgrid.view.collageview.CollageCellView;
import com.lorreria.vidgrid.view.collageview.CollageLayout;
import com.lorreria.vidgridfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The editor as the app opens it, on the gallery's picks and Next: a wide red photo, a square
 * green photo, a blue video and a yellow photo turned by its EXIF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateFragmentTest {

    /**
     * Gives each test a fresh folder, so the media files and their scan start over for every test.
     */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    /**
     * Set by open and read by every helper that finds views or sends clicks.
     */
    private Activity main;
    /**
     * The editor's collage view, found after Next; cell(i) is its i-th child.
     */
    private CollageLayout layout;

    /**
     * Runs before each test and makes four files: a 96x48 red photo, a 48x48 green photo, a 64x32
     * yellow photo with a rotate-90 EXIF tag, and a one-second blue video. The app's ffmpeg is
     * installed and the folder is handed to Phone.mediaStore only after every file exists.
     */
    @Before
    public void makeMedia() throws Exception {
        photo("red.jpg", 96, 48, Color.RED);
        photo("green.jpg", 48, 48, Color.GREEN);
        // a phone's photo taken upright: stored wide, its EXIF says turn it 90 degrees
        photo("upright.jpg", 64, 32, Color.YELLOW);
        // The EXIF tag is written into the JPEG after it is saved, because photo writes plain
        // pixels only.
        ExifInterface exif = new ExifInterface(new File(media.getRoot(), "upright.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Runs ffmpeg as a separate process: the lavfi colour source gives a 160x120 solid blue
        // clip at 10 frames a second, cut to one second, in yuv420p.
        Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=blue:size=160x120:rate=10", "-t", "1",
                "-pix_fmt", "yuv420p", new File(media.getRoot(), "blue.mp4").getPath());
        Phone.installFfmpeg(RuntimeEnvironment.getApplication());
        Phone.mediaStore(RuntimeEnvironment.getApplication(), media.getRoot());
    }

    @Test
    public void opensOnThePickedItemsInTheDefaultFrame() throws Exception {
        open("red.jpg", "green.jpg", "blue.mp4", "upright.jpg");
        // Opening picks the first frame in the collage's list, compared by its XML path.
        assertEquals(collage().getFrames().get(0).getXmlPath(), collage().getFrame().getXmlPath());
        assertEquals(4, collage().getFrame().getCellCount());
        assertEquals(4, layout.getChildCount());
        assertColor(Color.RED, cellColor(0));
        assertColor(Color.GREEN, cellColor(1));
        assertColor(Color.BLUE, cellColor(2));
        assertColor(Color.YELLOW, cellColor(3));
        // The yellow photo is stored 64 wide and 32 high, so a drawable 64 high shows that the
        // EXIF turn was applied.
        assertEquals(64, cell(3).getDrawable().getIntrinsicHeight());
        // the frame's default gap is white
        assertColor(Color.WHITE, shot().getPixel(cell(1).getLeft() - 1, layout.getHeight() / 2));
    }

    @Test
    public void tapSelectsAndDeselectsDragPansPinchZooms() throws Exception {
        // Cell coordinates below are relative to cell 0; touch shifts them into layout
        // coordinates.
        open("red.jpg", "green.jpg");
        tapCell(1);
        assertSame(cell(1), layout.getSelectedView());
        assertTrue(cell(1).isSelected());
        tapCell(1);
        assertNull(layout.getSelectedView());
        assertFalse(cell(1).isSelected());
        // Cell 0 is tapped before the gestures, and the pan and pinch below are read from its
        // item's matrix.
        tapCell(0);

        CollageItem item = cell(0).getCollageItem();
        float x = MatrixUtils.getTranslation(item.getMatrix()).x;
        float scale = MatrixUtils.getScale(item.getMatrix()).x;
        float cx = cell(0).getWidth() / 2f, cy = cell(0).getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + 30, cy);
        touch(MotionEvent.ACTION_UP, cx + 30, cy);
        // A 30 px drag to the right moves the item's translation by 30, within half a pixel.
        assertEquals(x + 30, MatrixUtils.getTranslation(item.getMatrix()).x, 0.5f);

        touch(MotionEvent.ACTION_DOWN, cx - 20, cy);
        // The second finger's index, 1, is packed into the action's pointer-index bits. It lands
        // 40 px from the first finger.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 20, cy, cx + 20, cy);
        // The fingers spread from 40 px to 60 px apart, a ratio of 60 / 40 = 1.5, which the scale
        // check expects.
        touch(MotionEvent.ACTION_MOVE, cx - 30, cy, cx + 30, cy);
        assertEquals(scale * 1.5f, MatrixUtils.getScale(item.getMatrix()).x, 0.01f);
        // zoom stops at three times the picture's fit
        touch(MotionEvent.ACTION_MOVE, cx - 400, cy, cx + 400, cy);
        assertEquals(3 * MatrixUtils.getScale(item.getCropMatrix()).x, MatrixUtils.getScale(item.getMatrix()).x, 0.01f);
    }

    @Test
    public void framesChangeLayoutBorderAndColour() throws Exception {
        open("red.jpg", "green.jpg", "blue.mp4");
        click(R.id.toolbarFrames);
        ViewGroup frames = (ViewGroup) main.findViewById(R.id.framesLayout);
        View other = null;
        // The loop runs from the last child down and overwrites other at each match, so it keeps
        // the lowest-index three-cell frame that is not the current one.
        for (int i = frames.getChildCount() - 1; i >= 0; i--) {
            Frame f = (Frame) frames.getChildAt(i).getTag();
            if (f.getCellCount() == 3 && f.getId() != collage().getFrame().getId()) {
                other = frames.getChildAt(i);
            }
        }
        other.performClick();
        idle();
        // Each frame thumbnail carries its Frame as its tag, so the collage must now hold that
        // same object.
        assertSame(other.getTag(), collage().getFrame());
        waitForCells();
        // frame_3_b: the first cell spans the top row
        assertEquals(layout.getWidth() - 4, cell(0).getWidth());
        assertColor(Color.RED, cellColor(0));

        click(R.id.tab2);
        View thickness = main.findViewById(R.id.seekThickness);
        // A tap in the middle of the thickness bar. The check below needs a border wider than 10
        // px, with cell 0 starting exactly at that border.
        tap(thickness, thickness.getWidth() / 2f, thickness.getHeight() / 2f);
        int border = layout.getFrameWidth();
        assertTrue(border > 10);
        assertEquals(border, cell(0).getLeft());

        click(R.id.tab3);
        // Robolectric's ShadowApplication records the latest popup window. The colour tab shows
        // its picker there.
        PopupWindow popup = Shadow.<ShadowApplication>extract(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View picker = popup.getContentView().findViewById(R.id.colorPicker);
        // a third of the way along the hue bar is blue
        tap(picker, picker.getWidth() / 3f, picker.getHeight() / 2f);
        // Samples the middle of the border strip at mid height, where only the border colour is
        // drawn.
        int gap = shot().getPixel(border / 2, layout.getHeight() / 2);
        assertTrue(Color.blue(gap) > 200 && Color.red(gap) < 60);
        // up the line the blue darkens, down it pales
        tap(picker, picker.getWidth() / 3f, picker.getHeight() / 5f);
        gap = shot().getPixel(border / 2, layout.getHeight() / 2);
        assertTrue(Color.blue(gap) < 160 && Color.red(gap) < 30);
        tap(picker, picker.getWidth() / 3f, picker.getHeight() * 4 / 5f);
        gap = shot().getPixel(border / 2, layout.getHeight() / 2);
        assertTrue(Color.blue(gap) > 240 && Color.red(gap) > 180);
        // Greyscale is confirmed by equal red, green and blue in the gap.
        popup.getContentView().findViewById(R.id.btnGrayscale).performClick();
        idle();
        gap = shot().getPixel(border / 2, layout.getHeight() / 2);
        assertTrue(Color.red(gap) == Color.blue(gap) && Color.red(gap) == Color.green(gap));
        // Apply copies the border width and greyscale mode onto the collage model.
        click(R.id.buttonApply);
        assertEquals(border, collage().getFrameWidth());
        assertTrue(collage().isGrayscaleMode());
    }

    @Test
    public void editAdjustsTheSelectedPhotoOrAllAndResets() throws Exception {
        open("red.jpg", "green.jpg", "blue.mp4");
        // The green cell is selected first, so the brightness change goes to that item only.
        tapCell(1);
        click(R.id.toolbarEdit);
        // beside the thumb, which a tap does not move: brightness 0.4
        tapBar(R.id.seekBrightness, 2 / 3f);
        // A brightness of 0.4 lifts the zero channels of green to 0.4 × 255 = 102, giving (102,
        // 255, 102).
        waitFor(1, Color.rgb(102, 255, 102), true);
        // The unselected red cell stays as it was.
        assertColor(Color.RED, cellColor(0));
        click(R.id.btnResetBrightness);
        waitFor(1, Color.GREEN, true);

        // A second tap clears the selection, so the contrast change below reaches both photos.
        tapCell(1);
        tapBar(R.id.seekContrast, 0.05f);
        waitFor(0, Color.GRAY, true);
        waitFor(1, Color.GRAY, true);
        click(R.id.btnResetContrast);
        waitFor(0, Color.RED, true);
        waitFor(1, Color.GREEN, true);

        click(R.id.tab2);
        tapBar(R.id.seekHue, 0.5f);
        // Hue is only required to move the colour away from red, not to reach any particular
        // colour.
        waitFor(0, Color.RED, false);
        click(R.id.btnResetHue);
        waitFor(0, Color.RED, true);
        tapBar(R.id.seekSaturation, 1);
        waitFor(0, Color.rgb(54, 54, 54), true);
        click(R.id.btnResetSaturation);
        waitFor(0, Color.RED, true);
        // The video cell stays blue through all the photo edits.
        assertColor(Color.BLUE, cellColor(2));
    }

    @Test
    public void aResetHoldsWhenAnotherBarMovesRightAfter() throws Exception {
        open("red.jpg", "green.jpg", "blue.mp4");
        click(R.id.toolbarEdit);
        tapBar(R.id.seekBrightness, 2 / 3f);
        // The reset is clicked without click's two-second idle. Only 300 ms of looper time passes
        // before the next bar is tapped, so the reset and the new change follow close together.
        main.findViewById(R.id.btnResetBrightness).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        settle();
        tapBar(R.id.seekContrast, 0.05f);
        waitFor(1, Color.GRAY, true);

        click(R.id.btnResetContrast);
        click(R.id.tab2);
        tapBar(R.id.seekSaturation, 1);
        waitFor(0, Color.rgb(54, 54, 54), true);
        main.findViewById(R.id.btnResetSaturation).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        settle();
        tapBar(R.id.seekHue, 0.6f);
        // turned, but in full colour
        Phone.loopUntil(() -> {
            int c = cellColor(0);
            // Besides leaving red, the largest of red and green must exceed blue by more than 80,
            // which a grey or washed-out result fails.
            return !near(Color.RED, c) && Math.max(Color.red(c), Color.green(c)) - Color.blue(c) > 80;
        }, 10000);
    }

    @Test
    public void editWithoutPhotosSaysSo() throws Exception {
        // Only the video is picked, so the editor has no photo to adjust.
        open("blue.mp4");
        click(R.id.toolbarEdit);
        assertMessage(R.string.alert_no_photos);
    }

    @Test
    public void effectsSetAFilterAndNoFilterClearsAll() throws Exception {
        open("red.jpg", "green.jpg");
        click(R.id.toolbarEffects);
        ((ViewGroup) main.findViewById(R.id.framesLayout)).getChildAt(1).performClick();
        for (int i = 0; i < 2; i++) {
            assertNotNull(cell(i).getCollageItem().findFilterByType(FilterType.DUBAI));
        }
        click(R.id.buttonApply);
        // After Apply, cell 0 is selected. The filter it already carries shows as a disabled
        // child.
        tapCell(0);
        click(R.id.toolbarEffects);
        ViewGroup filters = (ViewGroup) main.findViewById(R.id.framesLayout);
        assertFalse(filters.getChildAt(1).isEnabled());
        // Choosing another filter replaces the old one on the selected item, and the enabled
        // states swap.
        filters.getChildAt(2).performClick();
        assertNotNull(cell(0).getCollageItem().findFilterByType(FilterType.HONGKONG));
        assertNull(cell(0).getCollageItem().findFilterByType(FilterType.DUBAI));
        assertFalse(filters.getChildAt(2).isEnabled());
        assertTrue(filters.getChildAt(1).isEnabled());
        // Deselecting cell 0 before choosing child 0 makes No Filter clear the filters of every
        // item.
        tapCell(0);
        filters.getChildAt(0).performClick();
        for (int i = 0; i < 2; i++) {
            assertTrue(cell(i).getCollageItem().getFilters().isEmpty());
        }
    }

    @Test
    public void swapExchangesTwoTappedCells() throws Exception {
        open("red.jpg", "green.jpg");
        click(R.id.toolbarSwap);
        tapCell(0);
        tapCell(1);
        waitFor(0, Color.GREEN, true);
        waitFor(1, Color.RED, true);
        // The swap reorders the collage's item list as well as the cells' pictures.
        assertTrue(collage().getItems().get(0).getSrcPath().endsWith("green.jpg"));
    }

    @Test
    public void rotateTurnsTheSelectedPhoto() throws Exception {
        open("red.jpg", "green.jpg");
        click(R.id.toolbarRotate);
        // With no cell selected, Rotate only shows the alert.
        assertMessage(R.string.alert_select_photo_video);
        tapCell(0);
        click(R.id.toolbarRotate);
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The 96x48 red photo turned a quarter gives a 48x96 drawable, polled for up to
                // ten seconds.
                return cell(0).getDrawable().getIntrinsicHeight() == 96;
            }
        }, 10000);
        assertEquals(48, cell(0).getDrawable().getIntrinsicWidth());
        assertEquals(90, cell(0).getCollageItem().getAddedRotation());
    }

    @Test
    public void colourPickerFollowsTheFingerAndReopensOnItsColour() throws Exception {
        open("red.jpg", "green.jpg");
        click(R.id.toolbarFrames);
        click(R.id.tab3);
        // The popup may be rebuilt when the tab reopens, so the picker is fetched again after tab
        // 3 is clicked.
        View picker = picker();
        float w = picker.getWidth() / 2f, h = picker.getHeight();
        // the middle of the hue bar is hue 180
        tap(picker, w, h / 2);
        assertEquals(180, collage().getCurrentHsv()[0], 0.5f);
        // as far down the line as up it, as pale as dark
        tap(picker, w, h * 3 / 4);
        // The taps a quarter below and a quarter above the middle set saturation and value, which
        // must come out equal.
        float saturation = collage().getCurrentHsv()[1];
        tap(picker, w, h / 4);
        float value = collage().getCurrentHsv()[2];
        assertEquals(saturation, value, 0.01f);
        // reopened on that dark colour, the hue bar keeps it as dark
        click(R.id.tab2);
        click(R.id.tab3);
        picker = picker();
        tap(picker, w, h / 2);
        // A tap on the hue line must keep the value set by the earlier tap a quarter from the top.
        assertEquals(value, collage().getCurrentHsv()[2], 0.01f);
    }

    @Test
    public void aTurnedFilteredPhotoTakesANewBrightnessOnce() throws Exception {
        open("red.jpg", "green.jpg");
        tapCell(0);
        click(R.id.toolbarEffects);
        ((ViewGroup) main.findViewById(R.id.framesLayout)).getChildAt(1).performClick();
        click(R.id.buttonApply);
        click(R.id.toolbarEdit);
        tapBar(R.id.seekBrightness, 2 / 3f);
        // Waits only for the filtered, brightened cell to leave red.
        waitFor(0, Color.RED, false);
        click(R.id.buttonApply);
        click(R.id.toolbarRotate);
        Phone.loopUntil(() -> cell(0).getDrawable().getIntrinsicHeight() == 96, 10000);
        click(R.id.toolbarEdit);
        click(R.id.btnResetBrightness);
        waitFor(0, Color.RED, true);
        // After the reset, the cell is back to red and still turned, 96 px high.
        assertEquals(96, cell(0).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void aPreviewCellMadeTwiceIsAdjustedOnce() throws Exception {
        // Builds a preview cell directly, outside the editor screen, with brightness 0.4 on the
        // green photo.
        CollageItem item = new CollageItem();
        item.setSrcPath(new File(media.getRoot(), "green.jpg").getPath());
        item.setCurrentBrightness(0.4f);
        CollageCellView v = new CollageCellView(RuntimeEnvironment.getApplication());
        v.setPreview(true);
        v.setCollageItem(item);
        v.setIsBeforeProcessing(false);
        // An exact 48 px measure gives the cell its size without a layout pass.
        int spec = View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY);
        v.measure(spec, spec);
        v.processAndDisplaySync();
        v.processAndDisplaySync();
        // Processing twice must still give one brightness step, (102, 255, 102), at the centre of
        // the 48 px picture.
        assertColor(Color.rgb(102, 255, 102), ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(24, 24));
    }

    @Test
    public void borderTabColourBarAndGreyButtonColourTheGaps() throws Exception {
        open("red.jpg", "green.jpg");
        click(R.id.toolbarFrames);
        click(R.id.tab2);
        // the bar runs from red through blue to green and back to red
        tapBar(R.id.seekColor, 0.55f);
        // One pixel left of cell 1 lies in the gap between the two cells.
        int gap = shot().getPixel(cell(1).getLeft() - 1, layout.getHeight() / 2);
        assertTrue(Color.green(gap) > 200 && Color.red(gap) < 60);
        click(R.id.btnGrayscale);
        gap = shot().getPixel(cell(1).getLeft() - 1, layout.getHeight() / 2);
        assertTrue(Color.red(gap) == Color.blue(gap) && Color.red(gap) == Color.green(gap));
    }

    @Test
    public void cancelDropsABarDragStillQueued() throws Exception {
        open("red.jpg", "green.jpg", "blue.mp4");
        click(R.id.toolbarEdit);
        // Contrast is changed first. Then drag leaves a brightness drag in progress with the
        // finger still down.
        tapBar(R.id.seekContrast, 0.05f);
        drag(R.id.seekBrightness);
        click(R.id.buttonCancel);
        // Cancel keeps the first item's stored brightness at 0 and brings its picture back to red.
        assertEquals(0, collage().getItems().get(0).getCurrentBrightness(), 0);
        waitFor(0, Color.RED, true);
    }

    @Test
    public void backWhileABarDragIsQueuedLeavesTheEditor() throws Exception {
        open("red.jpg", "green.jpg");
        click(R.id.toolbarEdit);
        drag(R.id.seekBrightness);
        // Back is pressed with the drag still in progress. The gallery grid being present shows
        // the editor was left.
        main.onBackPressed();
        idle();
        assertNotNull(main.findViewById(R.id.mediaGrid));
    }

    /** The finger takes the bar's thumb in the middle, moves right and stays down. */
    private void drag(int id) {
        View bar = main.findViewById(id);
        // The bar is drawn once before it is touched, as tap does.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE }) {
            // Down at half the width and a move to 80 %, with no up event, so the drag stays open.
            float x = action == MotionEvent.ACTION_DOWN ? bar.getWidth() / 2f : bar.getWidth() * 0.8f;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
    }

    @Test
    public void nextTakesTheColourPopupAway() throws Exception {
        open("red.jpg", "green.jpg");
        click(R.id.toolbarFrames);
        click(R.id.tab3);
        PopupWindow popup = Shadow.<ShadowApplication>extract(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The colour popup is showing when tab 3 is open and is gone after Next.
        assertTrue(popup.isShowing());
        click(R.id.btnNext);
        assertFalse(popup.isShowing());
    }

    // The user's part: the gallery's picks, taps, clicks and looks.

    private void open(String... names) throws Exception {
        // Waits until the grid shows four tiles, the media from makeMedia.
        main = MainScreenTest.openMain().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.mediaGrid);
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 4;
            }
        }, 30000);
        // Each name is matched by file-name suffix against the paging loader's items. The grid
        // holder at that position is clicked, so the cells follow the order of the names. A name
        // with no match clicks nothing.
        List<CollageItem> items = TheApp.getApp().getMediaPagingLoader().getMediaItems();
        for (String name : names) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getSrcPath().endsWith(name)) {
                    grid.findViewHolderForAdapterPosition(i).itemView.performClick();
                }
            }
        }
        click(R.id.btnNext);
        layout = (CollageLayout) main.findViewById(R.id.collageLayout);
        // Returns only after every cell has a drawable.
        waitForCells();
    }

    private Collage collage() {
        return TheApp.getApp().getCollage();
    }

    /**
     * Polls until every child of layout has a drawable, for up to 30 seconds. An empty layout
     * passes at once.
     */
    private void waitForCells() throws Exception {
        Phone.loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < layout.getChildCount(); i++) {
                    if (cell(i).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        }, 30000);
    }

    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        idle();
    }

    /** The user looks for two seconds before the next touch. */
    private void idle() throws Exception {
        // Advances the main looper's clock by two seconds, running anything posted in that time,
        // then waits for the background work.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settle();
    }

    /** The cells' pictures are made before the next touch, as a user waits to see them. */
    private void settle() throws Exception {
        // Waits until AsyncTask's shared pool has no running task and an empty queue, for up to
        // ten seconds.
        final ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Phone.loopUntil(() -> workers.getActiveCount() == 0 && workers.getQueue().isEmpty(), 10000);
    }

    private View picker() {
        PopupWindow popup = Shadow.<ShadowApplication>extract(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.colorPicker);
    }

    private CollageCellView cell(int i) {
        return (CollageCellView) layout.getChildAt(i);
    }

    /**
     * Taps the middle of cell i, in layout coordinates.
     */
    private void tapCell(int i) throws Exception {
        tap(layout, cell(i).getLeft() + cell(i).getWidth() / 2f, cell(i).getTop() + cell(i).getHeight() / 2f);
    }

    private void tapBar(int id, float along) throws Exception {
        View bar = main.findViewById(id);
        // The x position is capped at width − 1, so along = 1 still lands inside the bar: for a
        // width of 200, x is 199.
        tap(bar, Math.min(bar.getWidth() * along, bar.getWidth() - 1), bar.getHeight() / 2f);
    }

    private void tap(View v, float x, float y) throws Exception {
        // the screen shows the view before a finger meets it
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same spot and time make a tap, not a drag. Each event is recycled
        // after dispatch.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** A one- or two-finger event on the layout, at points of cell 0. */
    private void touch(int action, float... xy) {
        // xy holds x, y pairs, so 2 values give one pointer and 4 give two. Pointer ids are 0 and
        // 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Offsets by cell 0's position, because the event goes to the layout.
            coords[i].x = xy[2 * i] + cell(0).getLeft();
            coords[i].y = xy[2 * i + 1] + cell(0).getTop();
        }
        long now = SystemClock.uptimeMillis();
        // After the pointers come meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        layout.dispatchTouchEvent(e);
        e.recycle();
    }

    private Bitmap shot() {
        // Colours are read from a bitmap of the whole layout, so every sample position uses layout
        // coordinates.
        return BitmapUtils.getViewBitmap(layout);
    }

    /** A point of the cell away from its middle, where a video's play sign is drawn. */
    private int cellColor(int i) {
        // Samples one fifth of the width and height in from the cell's top-left corner: for a
        // 100x80 cell at (0, 0) that is pixel (20, 16).
        return shot().getPixel(cell(i).getLeft() + cell(i).getWidth() / 5, cell(i).getTop() + cell(i).getHeight() / 5);
    }

    /** Waits for the cell to show (or, with near false, to leave) the colour. */
    private void waitFor(final int i, final int color, final boolean near) throws Exception {
        try {
            Phone.loopUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Passes when near(color, cellColor(i)) equals the wanted near, so false waits
                    // for the colour to go away.
                    return near(color, cellColor(i)) == near;
                }
            }, 10000);
        } catch (AssertionError e) {
            // On timeout, assertColor fails with the actual colour in its message. For near false,
            // it is given the bitwise complement of the colour.
            assertColor(near ? color : ~color, cellColor(i));
        }
    }

    private void assertMessage(int id) {
        // Reads the message view of the last alert dialog that Robolectric recorded.
        TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(id), message.getText().toString());
    }

    /**
     * Each of red, green and blue must differ by less than 40, and alpha is ignored: 102 against
     * 141 passes, against 142 fails.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    private static void assertColor(int expected, int actual) {
        // The alpha byte is masked off, so the message shows six hex digits.
        assertTrue(String.format("expected #%06x, was #%06x", expected & 0xffffff, actual & 0xffffff),
                near(expected, actual));
    }

    private void photo(String name, int w, int h, int color) throws Exception {
        // The whole bitmap is filled with one colour, so any sampled point shows that colour,
        // apart from JPEG loss at quality 95.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(media.getRoot(), name))) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }
}
