/*
 * Template AsyncTask that wraps background work in a wait dialog, an optional network check and an
 * error alert. onPreExecute runs the network check and shows the dialog, doInBackground calls
 * wrappedDoInBackground and keeps any exception in error, and onPostExecute dismisses the dialog,
 * reports the error and then calls the after-hooks. The with-methods set these options and must be
 * called before the task starts, since onPreExecute reads them. go runs the task on the shared
 * thread pool.
 */
package com.belveno.dev.common.tasks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belveno.dev.common.R;

public abstract class ComboAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String LOG_TAG = ComboAsyncTask.class.getSimpleName();

    // Default properties
    // --------------------------------------------------

    protected static final int DEFAULT_WAIT_MSG = R.string.common_please_wait;

    /**
     * Needed for every dialog and for the network check; it may be null only when all three are
     * off, as after silent().
     */
    private Context context;
	private int waitMessageId = DEFAULT_WAIT_MSG;
    private boolean useWaitDialog = true;
	private boolean determinateProgress = false;
    private boolean checkNetworkConnection = false;
    private boolean reportErrors = true;
    protected ProgressDialog waitDialog;
    private String errorLogMessage;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the task;
     * setProgress relies on that being the UI thread.
     */
    private Handler handler;

	// ----------------------------
	
    public void beforePreExecute() {}
    public void afterPostExecute(Result result) {}
    public void afterPostExecuteSuccess(Result result) {}
    /**
     * Any exception thrown here is caught by doInBackground, so subclasses can throw freely; the
     * task then ends with a null result and getError() set.
     */
    protected abstract Result wrappedDoInBackground(Params... params) throws Exception;

    /**
     * Set on the background thread and read in onPostExecute; once set, afterPostExecuteSuccess is
     * skipped.
     */
    private Exception error;


    // Constructor
    // ------------------------------------------------------

    public ComboAsyncTask(Context context) {
        this(context, DEFAULT_WAIT_MSG);
    }

    /**
     * Passing 0 as waitMsgId turns the wait dialog off, through withWaitDialog(int).
     */
    public ComboAsyncTask(Context context, int waitMsgId) {
        this(context, waitMsgId, false);
    }

    public ComboAsyncTask(Context context, int waitMsgId, boolean checkNetworkConnection) {
        this(context, waitMsgId, checkNetworkConnection, null);
    }

    public ComboAsyncTask(Context context, int waitMsgId, boolean checkNetworkConnection, String logErrorMsg) {
        this.context = context;

        withWaitDialog(waitMsgId);
        this.checkNetworkConnection = checkNetworkConnection;
        this.errorLogMessage = logErrorMsg;

        this.handler = new Handler();
    }

    
    // Public API
    // --------------------------------------------------
    
    public final Exception getError() {
    	return error;
    }
    
    /**
     * Turns off all three UI features, which also lets the task run with a null context.
     */
    public final void silent() {
    	withWaitDialog(false);
    	withErrorReporting(false);
    	withNetworkConnectionCheck(false);
    }
    
    public final void withWaitDialog(int messageId) {
        if(messageId != 0) {
            useWaitDialog = true;
            this.waitMessageId = messageId;
        } else {
            useWaitDialog = false;
        }
    }
    
	public final void withWaitDialog(boolean yesno) {
		this.useWaitDialog = yesno;
	}
	
	public final void withWaitDialog(boolean yesno, boolean determinate) {
		this.useWaitDialog = yesno;
		this.determinateProgress = determinate;
	}
    
    public final void withNetworkConnectionCheck(boolean yesno) {
        this.checkNetworkConnection = yesno;
    }
    
    public final void withErrorReporting(boolean yesno) {
        this.reportErrors = yesno;
    }

    public final void withErrorLogMessage(String message) {
        this.errorLogMessage = message;
    }
    
    @SuppressLint("NewApi")
    public final AsyncTask<Params, Progress, Result> go(Params... params) {
    	// Runs on the shared thread pool instead of the serial executor used by execute(), so
    	// several of these tasks can run at once.
    	return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    
    // Internal functions
    // ---------------------------------------------------
    
	protected final Context getContext() {
		return this.context;
	}
	
    @SuppressLint("NewApi")
	@Override
    protected final void onPreExecute() {
    	// Called before any check, so a subclass may still change the options or set the context
    	// here.
    	beforePreExecute();
    	
    	// This throw happens inside execute() or go(), on the calling thread, before any
    	// background work starts.
    	if(this.context == null && (reportErrors || checkNetworkConnection || useWaitDialog)) {
    		throw new RuntimeException("context not set");
    	} else  if (checkNetworkConnection && !isNetworkConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setMessage(R.string.common_network_not_connected);
            builder.show();
            // Cancelling here means doInBackground does not run its work and onPostExecute is
            // never called, so no after-hooks fire after the network alert.
            cancel(true);
    	} else if (useWaitDialog) {
            waitDialog = new ProgressDialog(this.context);
            // A null format hides the count text, so a determinate bar shows only the percentage.
            waitDialog.setProgressNumberFormat(null);
            waitDialog.setMessage(this.context.getString(this.waitMessageId));
            waitDialog.setCancelable(true);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Backing out of the dialog cancels the task, which under AsyncTask rules also
					// skips onPostExecute and its hooks.
					ComboAsyncTask.this.cancel(true);
				}
			});
            if(determinateProgress) {
            	waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            waitDialog.show();
        }
    }

	@Override
    protected final Result doInBackground(Params... params) {
        Result output = null;
        try {
        	output = wrappedDoInBackground(params);
        } catch(Exception e) {
        	this.error = e;
            // Uses the configured log message if set, or else the exception's own message.
            Log.e(LOG_TAG, errorLogMessage != null ? errorLogMessage : e.getMessage(), e);
        }
		return output;
    }

    @Override
    protected final void onPostExecute(Result result) {
        // Null when the dialog was never shown, for example with useWaitDialog off.
        if (waitDialog != null) {
        	waitDialog.dismiss();
        }
        
        if(reportErrors && error != null) {
	        String message = error.getLocalizedMessage();
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
	    	builder.setTitle(R.string.app_name);
	        // Falls back to toString() when the exception has no localized message, so the alert
	        // is never empty.
	        builder.setMessage(message != null ? message : error.toString());
	        builder.setPositiveButton(android.R.string.ok, null);
	        builder.create().show();
        }
        
        // afterPostExecute runs for every finished task, while afterPostExecuteSuccess runs only
        // when no exception was caught.
        afterPostExecute(result);
        if(error == null) {
        	afterPostExecuteSuccess(result);
        }
    }
    
    protected void setProgress(final int value) {
    	// Does nothing unless a determinate wait dialog is showing; posting through handler lets
    	// the background thread call this safely.
    	if(waitDialog != null && determinateProgress) {
    		handler.post(new Runnable() {
				
				@Override
				public void run() {
					waitDialog.setProgress(value);
				}
			});
    	}
    }

    // -----------------------------------------------------------

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // False when there is no active network at all, so airplane mode counts as disconnected.
        return (ni != null) && ni.isConnected();
    }
}
