/*
 * Queues photo or video uploads for Facebook and sends them one at a time through the Facebook SDK
 * session held in `facebook`. Each post is queued, then either uploaded at once when the session
 * is open and idle, or held until startFacebookLogin's status callback sees the session open and
 * calls startFacebookPost. The fbRequestPending flag is shared by login and upload. It is set
 * while either is in flight and cleared by the login callback or by handleResponse, which then
 * takes the next queued post. Progress and errors go to the FileLogger, and the listener hears
 * start and completion.
 */
package com.lorreria.vidgrid.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.lorreria.vidgrid.utils.FileLogger;
import com.lorreria.vidgridfree.R;

import java.io.FileNotFoundException;
import java.util.Arrays;

public class FacebookPoster extends SocialPoster {

    /**
     * Publish permission is requested just before each upload, on top of the read permission asked
     * for at login.
     */
    private static final String FB_PERMISSIONS = "publish_stream";

    /**
     * Session from configureFacebook; it can be null if that setup threw, which every check here
     * guards against.
     */
    private Session facebook;
    /**
     * True while a login or an upload is in progress, so a second upload cannot start until it is
     * cleared.
     */
    private boolean fbRequestPending;
    private FileLogger logger = new FileLogger();

    public FacebookPoster(Activity activity, Listener listener) {

        init(activity, listener);

        // Must follow init because configureFacebook reads the app id through activity.
        facebook = configureFacebook();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded to the SDK's active session; configureFacebook either returned
        // that session or made its new one active.
        if (facebook != null)
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void post(String collagePath, boolean isVideo) {
        post(new Post(collagePath, isVideo));
    }

    /**
     * Post a photo update to facebook
     * 
     * @param post
     */
    private void post(Post post) {

        listener.onPostingStarted();
        queue.add(post);

        // Ready needs an open session and nothing pending; for example, after a login has set
        // fbRequestPending, the post only waits in the queue.
        if (isFacebookReady()) {
            try {
                startFacebookPost();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                logger.write("post(): " + e.getMessage());
            }
        }

        // If the session is not open, login starts and its callback uploads the queued post once
        // the session opens. If the session is open but busy, neither branch runs and
        // handleResponse picks the post up later.
        if (!isFacebookLoggedIn())
            startFacebookLogin();
    }

    @Override
    public void login() {
        startFacebookLogin();
    }

    /**
     * Make the facebook share request
     *
     * @throws FileNotFoundException
     */
    private void startFacebookPost() throws FileNotFoundException {
        // The head is peeked first so a login-only entry can be recognised; only real posts are
        // removed before upload.
        Post post = queue.peek();
        if (post != null) {

            if (post.loginOnly)
                listener.onPostingCompleted();
            else {
                queue.remove(post);

                logger.write("Start fb post");
                executeFacebookRequest(post);
            }
        }

    }

    /**
     * Wrapper function for the facebook request execution
     *
     * @param post
     * @throws FileNotFoundException
     */
    private void executeFacebookRequest(Post post) throws FileNotFoundException {
        // Callers check or clear fbRequestPending before getting here, so this normally passes;
        // setting it holds off further uploads until handleResponse.
        if (!fbRequestPending) {
            fbRequestPending = true;

            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                    activity, Arrays.asList(FB_PERMISSIONS));
            facebook.requestNewPublishPermissions(newPermissionsRequest);

            // The isVideo flag captured when the Post was made picks a video or photo upload, and
            // both use handleResponse as the callback.
            Request request;
            if (post.isVideo)
                request = Request.newUploadVideoRequest(facebook, post.getPostFile(),
                        new Request.Callback() {

                            @Override
                            public void onCompleted(Response response) {
                                handleResponse(response);
                            }
                        });
            else
                request = Request.newUploadPhotoRequest(facebook, post.getPostFile(),
                        new Request.Callback() {

                            @Override
                            public void onCompleted(Response response) {
                                handleResponse(response);
                            }
                        });

            Bundle parameters = request.getParameters();
            // The caption text from resources is sent as the "message" parameter of the upload.
            parameters.putString("message", activity.getString(R.string.share_fb));
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Handle the response
     *
     * @param response
     */
    private void handleResponse(Response response) {
        // The success text is the default and is replaced by the SDK error message whenever the
        // response carries an error.
        String msg = activity.getString(R.string.post_success);
        if (response.getError() != null)
            msg = response.getError().getErrorMessage();
        else if (response.getError() != null) {
            if (response.getError().getException() instanceof FacebookOperationCanceledException) {
                msg = null; // Don't show a toast since the user cancelled the
                // dialog
            }
        }
        if (msg != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        listener.onPostingCompleted();

        // Cleared before draining so isFacebookReady can pass and the next queued post, if any,
        // goes out by the same path.
        fbRequestPending = false;
        logger.write("Fb posting completed");

        if (isFacebookReady()) {
            try {
                startFacebookPost();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void startFacebookLogin() {
        Session.StatusCallback statusCallback = new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // A cancelled login shows no toast. Any other failure rebuilds the session and
                // reports completion so the caller stops waiting.
                if (exception != null && !(exception instanceof FacebookOperationCanceledException)) {
                    Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();

                    // Something went wrong, so reset the session and call it
                    // quits
                    facebook = configureFacebook();
                    listener.onPostingCompleted();
                }
                // User is logged in to facebook, so continue
                if (state.isOpened()) {
                    // Clearing the flag set before opening lets startFacebookPost upload the
                    // queued head.
                    fbRequestPending = false;
                    try {
                        startFacebookPost();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Set before opening, so post calls made during login only queue their items.
        fbRequestPending = true;
        try {
            logger.write("Start fb login");
            // Login asks only for "basic_info"; publish rights are requested later, for each
            // upload. Exceptions are only logged and leave fbRequestPending set.
            facebook.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback)
                    .setPermissions(Arrays.asList("basic_info")));
        } catch (Exception e) {
            logger.write("startFacebookLogin(): " + e.getMessage());
        }
    }

    /**
     * Check if facebook is logged in and there isn't a request pending
     * 
     * @return true or false
     */
    private boolean isFacebookReady() {
        return facebook != null && facebook.isOpened() && !fbRequestPending;
    }

    /**
     * Check if facebook is logged in
     *
     * @return true or false
     */
    private boolean isFacebookLoggedIn() {
        return facebook != null && facebook.isOpened();
    }

    /**
     * Configure facebook
     * 
     * @return active session
     */
    private Session configureFacebook() {

        Session activeSession = null;

        try {
            activeSession = Session.getActiveSession();
            // An existing session is reused unless it is missing or closed. Otherwise a new one is
            // built with the app id resource and made the SDK-wide active session.
            if (activeSession == null || activeSession.getState().isClosed()) {
                activeSession = new Session.Builder(activity)
                        .setApplicationId(activity.getString(R.string.facebook_app_id)).build();

                Session.setActiveSession(activeSession);
            }
        } catch (Exception e) {
            // On failure the error is logged and whatever session was obtained so far, possibly
            // null, is returned.
            logger.write("configureFacebook(): " + e.getMessage());
        }

        return activeSession;
    }

}
