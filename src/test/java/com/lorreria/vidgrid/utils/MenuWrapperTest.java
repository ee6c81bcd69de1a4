/*
 * Checks how MenuWrapper.onSelectCollageResult handles the path a file dialog returns: only an
 * RC_OPEN_FILE result with RESULT_OK and a RESULT_PATH starts anything, and then only for .jpg,
 * .gif or .mp4.
 */
package com.lorreria.vidgrid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuWrapperTest {

    @Test
    public void aPickedCollageOpensOnlyAsJpgGifOrMp4() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = Shadow.extract(activity);
        // Each case pairs a path with the type expected in the started intent's EXTRA_INTENT, or
        // null for nothing started. The extension match ignores case, so .JPG and .Mp4 open, while
        // .jpeg, .png and paths with no extension, even under a dotted folder, start nothing.
        String[][] cases = {{"/s/VidGrid_1.JPG", "image/*"}, {"/s/a.gif", "image/*"}, {"/s/a.Mp4", "video/*"},
                {"/s/a.jpeg", null}, {"/s/a.png", null}, {"/s.d/a", null}, {"/s/a", null}};
        for (String[] c : cases) {
            MenuWrapper.onSelectCollageResult(activity, MenuWrapper.RC_OPEN_FILE, Activity.RESULT_OK,
                    new Intent().putExtra("RESULT_PATH", c[0]));
            Intent started = shadow.getNextStartedActivity();
            // The path is the failure message, naming the case that broke.
            assertEquals(c[0], c[1],
                    started == null ? null : ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        }
        Intent jpg = new Intent().putExtra("RESULT_PATH", "/s/a.jpg");
        // A wrong request code, a cancelled result and null data each start nothing.
        MenuWrapper.onSelectCollageResult(activity, MenuWrapper.RC_SELECT_DIR, Activity.RESULT_OK, jpg);
        MenuWrapper.onSelectCollageResult(activity, MenuWrapper.RC_OPEN_FILE, Activity.RESULT_CANCELED, jpg);
        MenuWrapper.onSelectCollageResult(activity, MenuWrapper.RC_OPEN_FILE, Activity.RESULT_OK, null);
        assertNull(shadow.getNextStartedActivity());
    }
}
