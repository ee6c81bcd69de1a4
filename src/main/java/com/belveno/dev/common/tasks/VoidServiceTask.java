/*
 * Web-service task that takes no parameters: subclasses put their call in wrappedAction and get
 * WebServiceTask's network check and result handling.
 */
package com.belveno.dev.common.tasks;

import android.content.Context;

import com.belveno.dev.common.network.result.SimpleResult;

public abstract class VoidServiceTask<R extends SimpleResult> extends WebServiceTask<Void, Void, R> {	
	public VoidServiceTask(Context context) {
		super(context);
	}

	protected abstract R wrappedAction() throws Exception;
	
	// ------------------------

	@Override
	protected final R wrappedDoInBackground(Void... params) throws Exception {
		return wrappedAction();
	}

}
