/*
 * Checks LoginWithFacebook's login, cancel and relogin against the Facebook SDK's static active
 * Session under Robolectric. The app id comes from an overridden getAppId. Login is expected to
 * start the SDK's LoginActivity for a result, and that result is handed back through
 * login.onActivityResult as the hosting activity would pass it.
 */
package com.belveno.dev.common.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginWithFacebookTest {

    @Test
    public void loginStartsFacebookLoginActivityForTheAppsSession() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Overrides getAppId so the session's id is known and can be checked.
        LoginWithFacebook login = new LoginWithFacebook(activity) {
            @Override
            protected String getAppId(Context context) {
                return "1234567890";
            }
        };
        // Any user data here fails the test, since no answer from Facebook ever arrives.
        login.loginAndGetUserData((user, response) -> {
            throw new AssertionError("no user without Facebook's answer");
        });

        // Robolectric records the intent started for a result instead of launching it.
        ShadowActivity.IntentForResult started = Shadow.<ShadowActivity>extract(activity)
                .getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // onActivityResult must recognise this request code to handle the answer.
        assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, started.requestCode);
        Session session = Session.getActiveSession();
        assertEquals("1234567890", session.getApplicationId());
        assertEquals(SessionState.OPENING, session.getState());

        // the user backs out of Facebook's screen: the session closes, and no error is shown
        assertTrue(login.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null));
        // Runs session callbacks posted to the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(SessionState.CLOSED_LOGIN_FAILED, session.getState());
        // A login error would show a dialog fragment tagged "dialog".
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        // logging out and in again opens a new session
        login.logout();
        login.loginAndGetUserData((user, response) -> { });
        assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
        // The active session is static and outlives this test.
        login.logout(); // no session stays opening for the tests that follow
    }
}
