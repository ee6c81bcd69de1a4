package com.belveno.dev.common.app;

import android.app.Application;

import com.belveno.dev.common.db.BaseDbHelper;

/**
 * The running application, reachable from anywhere through getBaseApp once onCreate has run.
 */
public abstract class BaseApp extends Application {
	private static BaseApp baseApp;

	public static BaseApp getBaseApp() {
		return baseApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseApp = this;
	}

	public abstract BaseDbHelper getBaseDbHelper();
}
