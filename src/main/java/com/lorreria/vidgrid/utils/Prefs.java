/*
 * Wraps SharedPreferences with typed getters and setters for app settings. Each setter commits at
 * once, and each getter supplies its own default when the key is unset.
 */
package com.lorreria.vidgrid.utils;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class Prefs {

	private static final String KEY_LAST_NEWS = "last.news";
	private static final String KEY_STORAGE_DIR = "storage.dir";
	private static final String KEY_PREMIUM = "premium";
	private static final String KEY_FIRST_TIME_REORDER = "first.time.reorder";
	private static final String KEY_CHECK_INSTAGRAM_DURATION = "check.instagram.duration";
	private static final String DEFAULT_DIR = "VidGrid";
	
	private SharedPreferences prefs;

	public Prefs(SharedPreferences preferences) {
		prefs = preferences;
	}

	public void setCheckInstagramDuration(boolean check) {
		prefs.edit().putBoolean(KEY_CHECK_INSTAGRAM_DURATION, check).commit();
	}

	public boolean isCheckInstagramDuration() {
		return prefs.getBoolean(KEY_CHECK_INSTAGRAM_DURATION, true);
	}

	public void setStorageDir(String dir) {
		prefs.edit().putString(KEY_STORAGE_DIR, dir).commit();
	}

	public String getStorageDir() {
		// If a path is stored and its folder no longer exists, it is recreated with mkdirs. If
		// none is stored, a VidGrid folder under external storage is created and saved, so later
		// calls take the first branch.
		String stored = prefs.getString(KEY_STORAGE_DIR, null);
		if (stored != null) {
			File f = new File(stored);
			if (!f.exists()) {
				f.mkdirs();
			}
		} else {
			File result = new File(Environment.getExternalStorageDirectory(), DEFAULT_DIR);
			// mkdir creates a single level, the VidGrid folder, inside the external storage root.
			result.mkdir();
			setStorageDir(result.getAbsolutePath());
			stored = result.getAbsolutePath();
		}

		return stored;
	}

	public boolean isPremium () {
		return prefs.getBoolean(KEY_PREMIUM, false);
	}

	public void setPremium (boolean isPremium) {
		prefs.edit().putBoolean(KEY_PREMIUM, isPremium).commit();
	}

	public boolean isFirstTimeReorder () {
		return prefs.getBoolean(KEY_FIRST_TIME_REORDER, true);
	}

	public void setFirstTimeReorder (boolean value) {
		prefs.edit().putBoolean(KEY_FIRST_TIME_REORDER, value).commit();
	}

	public void setLastNewsTime (long time) {
		prefs.edit().putLong(KEY_LAST_NEWS, time).commit();
	}

	public long getLastNewsTime () {
		// Returns zero when never set, which is earlier than any stored time.
		return prefs.getLong(KEY_LAST_NEWS, 0);
	}

}
