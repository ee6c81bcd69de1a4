/*
 * Reads device details: the default display's size in pixels, the app's storage folder and whether
 * a network is connected. The instance methods use the context given to the constructor, while
 * isNetworkConnected uses the BaseApp application, so it needs no instance.
 */
package com.belveno.dev.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.belveno.dev.common.app.BaseApp;

import java.io.File;

public class EnvironmentUtils {
	@SuppressWarnings("deprecation")
	public int getDisplayWidth() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    return display.getWidth();
	}
	
	@SuppressWarnings("deprecation")
	public int getDisplayHeight() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    return display.getHeight();
	}
	
	public EnvironmentUtils(Context context) {
		this.context = context;
	}
	
	public File getCacheDir() {
		boolean DEBUG = false;
		if(!DEBUG) {
			// Returns the app's internal files directory.
			return context.getFilesDir();
		} else {
			File buffer = new File(Environment.getExternalStorageDirectory(), "sayy");
			if(!buffer.exists()) {
				buffer.mkdirs();
			}
			return buffer;
		}
	}
	
	public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)BaseApp.getBaseApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // False when there is no active network, as well as when one exists but is not connected.
        return (ni != null) && ni.isConnected();
    }
	
	// ----------------------------------
	
	private Context context;
}
