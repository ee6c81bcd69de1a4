/*
 * Tests the settings screen row by row, plus the policy, coming-soon and test screens. The helpers
 * read a row's text from the list adapter, tap a row and return the intent it started, and drive
 * the FileDialog a row opened for a result, handing its result back. Another helper unwraps a
 * chooser's inner intent. The settings and shadow fields are set by the first test before it calls
 * any helper, and every helper except inner reads them.
 */
package com.lorreria.vidgrid.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.utils.MenuWrapper;
import com.lorreria.vidgridfree.R;
import com.lamerman.FileDialog;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity_ settings;
    private ShadowActivity shadow;

    /**
     * Builds the row's view fresh from the adapter with no recycled view, so the result does not
     * depend on which rows are laid out.
     */
    private CharSequence text(int row, int id) {
        ListView list = (ListView) settings.findViewById(R.id.listSettings);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText();
    }

    private Intent tap(int row) {
        ListView list = (ListView) settings.findViewById(R.id.listSettings);
        // The row is passed as both position and id. The looper is idled so the click's posted
        // work runs before the started intent is read.
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        return shadow.getNextStartedActivity();
    }

    /** Taps the named rows (null: Select) in the file dialog the last row started, hands its result back. */
    private void fileDialog(String... taps) {
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        ListView list = dialog.getListView();
        for (String name : taps) {
            // A null name skips the search and presses Select instead. A name not in the list is
            // passed over without any error.
            for (int i = 0; name != null && i < list.getCount(); i++) {
                if (name.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
            if (name == null) {
                dialog.findViewById(R.id.fdButtonSelect).performClick();
            }
        }
        ShadowActivity result = Shadow.extract(dialog);
        // Feeds the dialog's result code and intent back to the settings activity as if the dialog
        // had returned.
        shadow.receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
    }

    private static Intent inner(Intent chooser) {
        // The share and email rows start a chooser, and the intent under test travels in its
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuOpensSettingsWhoseRowsDoWhatTheySay() throws Exception {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ShadowActivity mainShadow = Shadow.extract(main);
        assertTrue(mainShadow.clickMenuItem(R.id.itemSettings));
        // The settings screen is built from the intent the menu click started, as the app would
        // do.
        settings = Robolectric.buildActivity(SettingsActivity_.class, mainShadow.getNextStartedActivity()).setup().get();
        shadow = Shadow.extract(settings);
        File storage = new File(TheApp.getApp().getPrefs().getStorageDir());
        assertEquals("Upgrade", text(0, R.id.itemTitle));
        assertEquals(storage.getPath(), text(2, R.id.itemSubtitle));

        // Upgrade row: the test expects a purchase error toast and premium to stay off.
        tap(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertFalse(TheApp.getApp().isPremium());

        File saved = new File(storage, "VidGrid_1.mp4");
        assertTrue(saved.createNewFile());
        tap(1);
        // Picking the saved video must start a chooser around a VIEW intent for that file with a
        // video MIME type.
        fileDialog("VidGrid_1.mp4");
        Intent open = inner(shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(saved), open.getData());
        assertEquals("video/*", open.getType());

        File mine = new File(storage, "Mine");
        assertTrue(mine.mkdir());
        tap(2);
        // Opens the Mine folder and then presses Select. Mine becomes the storage folder, and the
        // row's subtitle follows.
        fileDialog("Mine/", null);
        assertEquals(mine.getPath(), TheApp.getApp().getPrefs().getStorageDir());
        assertEquals(mine.getPath(), text(2, R.id.itemSubtitle));
        // A file chosen instead of a folder stands for the folder it is in.
        tap(2);
        // Starting inside Mine, the dialog goes up one level to the old storage folder, picks the
        // saved video there and presses Select.
        fileDialog("..", "VidGrid_1.mp4", null);
        assertEquals(storage.getPath(), text(2, R.id.itemSubtitle));

        // Rows 3 to 6 are the store page, share text, support email and policy link, each checked
        // on the intent the row starts.
        assertEquals(Uri.parse("market://details?id=com.lorreria.vidgridfree"), tap(3).getData());
        assertEquals(settings.getString(R.string.share_text), inner(tap(4)).getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {settings.getString(R.string.app_email)},
                inner(tap(5)).getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.parse(settings.getString(R.string.vestasoft_policy)), tap(6).getData());
    }

    @Test
    public void privacyPolicyComingSoonAndTestScreensOpen() throws Exception {
        PrivacyPolicyActivity_ policy = Robolectric.buildActivity(PrivacyPolicyActivity_.class).setup().get();
        String url = Shadow.<ShadowWebView>extract(policy.findViewById(R.id.webview)).getLastLoadedUrl();
        // The policy page must come from the app's bundled assets, so the asset path after the
        // prefix is opened and searched for its heading.
        assertTrue(url.startsWith("file:///android_asset/"));
        try (InputStream page = policy.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("<h2>Privacy policy</h2>"));
        }

        // Updating the menu on the policy screen is expected to start the coming-soon screen.
        MenuWrapper.update(policy);
        Intent comingSoon = Shadow.<ShadowActivity>extract(policy).getNextStartedActivity();
        assertEquals(policy.getString(R.string.coming_soon_text),
                content(Robolectric.buildActivity(ComingSoonActivity_.class, comingSoon).setup().get()));
        assertEquals(policy.getString(R.string.test_screen_text),
                content(Robolectric.buildActivity(TestActivity_.class).setup().get()));
    }

    private static CharSequence content(android.app.Activity activity) {
        // Both screens are read through the first child of the content frame, which must be a
        // TextView.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) view).getText();
    }
}
