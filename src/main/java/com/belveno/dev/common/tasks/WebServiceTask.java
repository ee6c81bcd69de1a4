/*
 * ComboAsyncTask for calls that return a SimpleResult, with the network check on by default. A
 * result that reports failure opens a ServiceErrorDialog with its code and message and calls
 * afterWebServiceFailure; otherwise afterWebServiceSuccess runs.
 */
package com.belveno.dev.common.tasks;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.belveno.dev.common.dialogs.ServiceErrorDialog;
import com.belveno.dev.common.network.result.SimpleResult;

public abstract class WebServiceTask<Param, Progress, R extends SimpleResult> extends ComboAsyncTask<Param, Progress, R> {
	public WebServiceTask(Context context) {
		this(context, DEFAULT_WAIT_MSG);
	}

    public WebServiceTask(Context context, int waitMsgId) {
		super(context, waitMsgId, true);
	}
	
	protected void afterWebServiceSuccess(R result) {};
    protected void afterWebServiceFailure(R result) {};
	
	// -----------------------------

	@Override
	public final void afterPostExecute(R result) {
	}
	
	@Override
	public final void afterPostExecuteSuccess(R result) {
		// Runs only when no exception was caught, and expects wrappedDoInBackground to return a
		// non-null result here.
		if(!result.isSuccess()) {
            SimpleResult.InnerError err = result.getError();
            new ServiceErrorDialog().serviceError(err.getCode(), err.getMessage())
                    .show(((FragmentActivity)getContext()).getSupportFragmentManager(), "dialog");
            afterWebServiceFailure(result);
        } else {
        	afterWebServiceSuccess(result);
        }
	}
}
