package com.belveno.dev.common.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

public class TaskUtils {
	/**
	 * Runs the task on the shared thread pool, so it does not wait behind other tasks.
	 */
	@SuppressLint("NewApi")
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
