/*
 * Wraps a Facebook SDK Session so an activity can log in with the email read permission, fetch the
 * current user, log out and read the access token. The constructor reuses the active session or
 * builds a new one, and startFacebookLogin rebuilds it if it has closed before opening it.
 * loginAndGetUserData chains login to a /me request, showing an error dialog or a wait dialog on
 * the way. The host activity must pass its results to onActivityResult for the login flow to
 * finish.
 */
package com.belveno.dev.common.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.belveno.dev.common.R;
import com.belveno.dev.common.dialogs.ErrorDialog;

/**
 * Subclasses supply only the app id; every other step is shared.
 */
public abstract class LoginWithFacebook {
	private static final String FB_PERMISSIONS = "email";
	
	// -----------------------------------------------
	
	private FragmentActivity activity;
	/**
	 * Replaced by configureFacebook whenever the current session has closed, so other methods
	 * always read it through this field.
	 */
	private Session facebook;

	// -----------------------------------------------
	
	public LoginWithFacebook(FragmentActivity activity) {
		this.activity = activity;
		this.facebook = configureFacebook();
	}

	// -----------------------------------------------

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns the session's own answer, so the caller can tell whether the result belonged to
		// the login flow.
		return this.facebook.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	public void startFacebookLogin(Session.StatusCallback callback) {
		// A closed session cannot be opened again, so a fresh one is built before openForRead.
		if (facebook.isClosed()) {
			facebook = configureFacebook();
		}
		facebook.openForRead(new Session.OpenRequest(activity)
	            .setCallback(callback)
	            .setPermissions(FB_PERMISSIONS));
	}
	
    public void loginAndGetUserData(final Request.GraphUserCallback callerCallback) {
    	Session.StatusCallback loginCallback = new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// A user cancel raises FacebookOperationCanceledException and is dropped without a
				// dialog; because the state is then not opened, callerCallback is never called in
				// that case.
				if (exception != null && !(exception instanceof FacebookOperationCanceledException)) {
                    new ErrorDialog()
							.message(exception.getLocalizedMessage())
							.show(activity.getSupportFragmentManager(), "dialog");
                } else if (state.isOpened()) {
                	// Shown on the activity before the request and dismissed in the wrapper
                	// callback, so it stays up only while /me is in flight.
                	final ProgressDialog waitDialog = new ProgressDialog(activity);
                    waitDialog.setMessage(activity.getString(R.string.common_please_wait));
                    waitDialog.show();

                    Request.GraphUserCallback wrapperCallback = new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
							waitDialog.dismiss();
							// The dialog is dismissed first, so the caller's callback runs with
							// the dialog already gone.
							callerCallback.onCompleted(user, response);
						}
					};
					Request.newMeRequest(facebook, wrapperCallback)
                            .executeAsync();
                }
			}
		};
		
		startFacebookLogin(loginCallback);
    }
    
	public boolean isLoggedIn() {
		return this.facebook.isOpened();
	}

	public void logout() {
		// Rebuilds the session if the field is null, so closeAndClearTokenInformation always has a
		// session to clear.
		if(this.facebook == null) {
			this.facebook = configureFacebook();
		}
		
		this.facebook.closeAndClearTokenInformation();
	}

	public String getAccessToken() {
		return this.facebook.getAccessToken();
	}
	
	// ---------------------------------------------------

	protected abstract String getAppId(Context context);
	
	// --------------------------------------------------

	private Session configureFacebook() {
	    Session session = Session.getActiveSession();
        // Reuses the SDK's active session unless there is none or it has closed; otherwise builds
        // one with the subclass's app id and makes it the active session for later calls.
        if ((session == null) || session.getState().isClosed()) {
        	session = new Session.Builder(activity).setApplicationId(getAppId(activity)).build();
        	Session.setActiveSession(session);
        }
        return session;
	}
}
