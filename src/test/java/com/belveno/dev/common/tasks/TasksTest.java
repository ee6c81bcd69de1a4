/*
 * Tests the async task wrappers ComboAsyncTask, VoidTask and VoidServiceTask under Robolectric.
 * Each is started with go and runs its wrapped work in the background; the test then checks the
 * dialog it leaves and which after-hook ran. waitFor loops until the task's status is FINISHED.
 * AsyncTask sets that status only after its post-execute or cancel callback, so dialogs and hooks
 * are in place when it returns.
 */
package com.belveno.dev.common.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.belveno.dev.common.R;
import com.belveno.dev.common.network.result.SimpleResult;
import com.belveno.dev.common.utils.JsonParser;
import com.lorreria.vidgrid.Phone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private FragmentActivity activity;
    /**
     * Records hook calls in order across one test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void comboTaskWaitsThenHandsOnItsResultAndVoidTaskReportsItsError() throws Exception {
        ComboAsyncTask<String, Void, String> task = new ComboAsyncTask<String, Void, String>(activity) {
            @Override
            protected String wrappedDoInBackground(String... params) {
                // params[0] is "upload", so the result is "upload done".
                return params[0] + " done";
            }

            @Override
            public void afterPostExecuteSuccess(String result) {
                calls.add(result);
            }
        };
        task.go("upload");
        // A please-wait progress dialog is already showing when go returns.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(activity.getString(R.string.common_please_wait),
                Shadow.<ShadowProgressDialog>extract(wait).getMessage().toString());
        waitFor(task);
        // The wait dialog is dismissed before the result reaches afterPostExecuteSuccess.
        assertFalse(wait.isShowing());
        assertEquals("[upload done]", calls.toString());

        VoidTask failing = new VoidTask(activity) {
            @Override
            protected void wrappedAction() throws Exception {
                // The exception's message becomes the error dialog's text and routes to
                // afterPostExecuteFail.
                throw new IOException("Disk full");
            }

            @Override
            protected void afterPostExecuteSuccess() {
                calls.add("success");
            }

            @Override
            protected void afterPostExecuteFail() {
                calls.add("fail");
            }
        };
        failing.go();
        waitFor(failing);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Disk full", Shadow.<ShadowAlertDialog>extract(error).getMessage().toString());
        // Only "fail" is added, so the success hook was skipped.
        assertEquals("[upload done, fail]", calls.toString());
    }

    @Test
    public void noNetworkTellsSoAndRunsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info reads as no connection.
        Shadow.<ShadowConnectivityManager>extract(cm).setActiveNetworkInfo(null);
        ComboAsyncTask<Void, Void, Void> task = new ComboAsyncTask<Void, Void, Void>(activity,
                R.string.common_please_wait, true) {
            @Override
            protected Void wrappedDoInBackground(Void... params) {
                calls.add("ran");
                return null;
            }
        };
        task.go();
        waitFor(task);
        // The task is cancelled before its background work runs, and a not-connected alert is
        // shown.
        assertTrue(task.isCancelled());
        assertEquals(activity.getString(R.string.common_network_not_connected),
                Shadow.<ShadowAlertDialog>extract(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("[]", calls.toString());
    }

    @Test
    public void failedServiceResultShowsServiceErrorDialog() throws Exception {
        VoidServiceTask<SimpleResult> task = new VoidServiceTask<SimpleResult>(activity) {
            @Override
            protected SimpleResult wrappedAction() {
                // Parses a result with success false and an error of code 7.
                return JsonParser.unmarshall("{\"success\":false,\"error\":{\"code\":7,\"message\":\"Quota over\"}}",
                        SimpleResult.class);
            }

            @Override
            protected void afterWebServiceFailure(SimpleResult result) {
                // Gets the parsed result, so the hook can read the error code.
                calls.add("failure " + result.getError().getCode());
            }
        };
        task.go();
        waitFor(task);
        // The service error is shown as a DialogFragment tagged "dialog", with error.message as
        // its text.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("Quota over", ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
        assertEquals("[failure 7]", calls.toString());
    }

    private static void waitFor(final AsyncTask<?, ?, ?> task) throws Exception {
        Phone.loopUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000);
    }
}
