/*
 * ComboAsyncTask with no parameters or result, which maps its hooks to no-argument versions and
 * adds a failure hook.
 */
package com.belveno.dev.common.tasks;

import android.content.Context;

public abstract class VoidTask extends ComboAsyncTask<Void, Void, Void> {
	public VoidTask(Context context) {
		super(context);
	}
	
	protected abstract void wrappedAction() throws Exception;
	
	// ----------------------------
	
	protected void afterPostExecute() {};
	protected void afterPostExecuteSuccess() {};
	protected void afterPostExecuteFail() {};

	// ----------------------------
	
	@Override
	protected final Void wrappedDoInBackground(Void... params) throws Exception {
		wrappedAction();
		return null;
	}

	@Override
	public final void afterPostExecute(Void result) {
		// The general hook runs first, then afterPostExecuteFail only if an exception was caught;
		// on success the base class then calls afterPostExecuteSuccess.
		afterPostExecute();
		
		if(getError() != null) {
			afterPostExecuteFail();
		}
	}
	
	@Override
	public final void afterPostExecuteSuccess(Void result) {
		afterPostExecuteSuccess();
	}
	
	// ----------------------------

	@SuppressWarnings("unchecked")
	public final void execute() {
		// Both starters take no arguments, so subclasses never pass params.
		super.execute();
	}
	
	@SuppressWarnings("unchecked")
	public final void go() {
		super.go();
	}
}
