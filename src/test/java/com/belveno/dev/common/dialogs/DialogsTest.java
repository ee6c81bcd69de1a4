/*
 * Shows ErrorDialog and PromptDialog through the activity's support fragment manager under a tag,
 * then checks their texts and buttons. shown() idles the main looper so the pending fragment
 * commit runs before the dialog is looked up and checked to be showing.
 */
package com.belveno.dev.common.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.belveno.dev.common.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void errorDialogShowsItsMessage() {
        new ErrorDialog().message("Disk full").show(activity.getSupportFragmentManager(), "error");
        Dialog dialog = shown("error");
        // The title is always the app name.
        assertEquals(activity.getString(R.string.app_name), text(dialog, R.id.title));
        assertEquals("Disk full", text(dialog, R.id.message));
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        // one shown with no message (or recreated, which loses it) shows none
        new ErrorDialog().show(activity.getSupportFragmentManager(), "blank");
        // With no message set, the message view is empty.
        assertEquals("", text(shown("blank"), R.id.message));
    }

    @Test
    public void promptDialogGivesBackWhatWasTyped() {
        final List<String> typed = new ArrayList<>();
        final PromptDialog prompt = new PromptDialog();
        // The listener reads the typed text through getPrompt at click time.
        prompt.prompt(R.string.common_please_wait, v -> typed.add(prompt.getPrompt()))
                .show(activity.getSupportFragmentManager(), "prompt");
        Dialog dialog = shown("prompt");
        assertEquals(activity.getString(R.string.common_please_wait), text(dialog, R.id.message));
        EditText edit = (EditText) dialog.findViewById(R.id.promptEdit);
        // True means the field takes text input.
        assertTrue(edit.onCheckIsTextEditor());
        edit.setText("My collage");
        dialog.findViewById(R.id.buttonOk).performClick();
        assertEquals("[My collage]", typed.toString());
        // OK only calls the listener and leaves the prompt open; Cancel is what closes it.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    private Dialog shown(String tag) {
        // show() commits asynchronously, so the dialog exists only after the looper runs.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
