/*
 * Launches the actions behind the app's menu. Static methods build intents for web pages, email,
 * sharing, store rating and a file browser. selectDir and myCollages start FileDialog for a result
 * under RC_SELECT_DIR or RC_OPEN_FILE, opening at the stored storage directory.
 * onSelectCollageResult takes an activity's result arguments and opens a picked collage file in a
 * viewer app.
 */
package com.lorreria.vidgrid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorreria.vidgrid.activity.ComingSoonActivity_;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgridfree.R;
import com.lamerman.FileDialog;

import java.io.File;

public class MenuWrapper {

	/**
	 * Request codes for the FileDialog results; onSelectCollageResult reacts only to RC_OPEN_FILE.
	 */
	public static final int RC_SELECT_DIR = 201;
	public static final int RC_OPEN_FILE = 5003;

	public static void privacyPolicy(Context context) {
		Intent vestasoftPrivacy = new Intent(Intent.ACTION_VIEW,
				Uri.parse(context.getString(R.string.vestasoft_policy)));
		context.startActivity(vestasoftPrivacy);
	}

	public static void contactUs(Activity context) {
		final Intent iCompose = new Intent(Intent.ACTION_SEND);
		iCompose.setType("text/plain");

		// EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in one.
		iCompose.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.app_email) } );
		iCompose.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.application_feedback));


		context.startActivity(Intent.createChooser(iCompose, "Send email"));
	}

	public static void selectDir(Activity context) {
		Intent intent = new Intent(context, FileDialog.class);
		String startDir = TheApp.getApp().getPrefs().getStorageDir();

		// FileDialog reads these extras by key: START_PATH sets the folder it opens in, and
		// CAN_SELECT_DIR true allows picking a folder.
		intent.putExtra("START_PATH", startDir);

		//can user select directories or not
		intent.putExtra("CAN_SELECT_DIR", true);
		context.startActivityForResult(intent, RC_SELECT_DIR);
	}

	public static void likeUs(Activity context) {
		final Intent iFb = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.facebook_app_page)));
		context.startActivity(iFb);
	}

	public static void followUs(Activity context) {
		final Intent iTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.twitter_app_page)));
		context.startActivity(iTwitter);
	}

	public static void share(Activity activity) {
		final Intent iShare = new Intent(Intent.ACTION_SEND);
		iShare.setType("text/plain");
		iShare.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
		final Intent iChooser = Intent.createChooser(iShare, "");
		activity.startActivity(iChooser);
	}

	public static void update(Activity activity) {
		ComingSoonActivity_.intent(activity).start();
	}


	public static void myCollages(Activity activity) {

		Intent intent = new Intent(activity, FileDialog.class);
		String startDir = TheApp.getApp().getPrefs().getStorageDir();

		intent.putExtra("START_PATH", startDir);

		// Here only files, not folders, may be chosen, and the header icon follows premium status.
		intent.putExtra("SELECT_ON_CLICK", true);
		//can user select directories or not
		intent.putExtra("CAN_SELECT_DIR", false);


		int iconId = TheApp.getApp().isPremium() ?
					 R.drawable.header_logo_awesome : R.drawable.header_logo;
		intent.putExtra("ICON", iconId);

		activity.startActivityForResult(intent, RC_OPEN_FILE);
	}

	public static void rateTheApp(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + activity.getPackageName())));
		}

	public static void onSelectCollageResult(Activity activity, int requestCode, int resultCode, Intent data) {


		// Other request codes, cancelled results and results without RESULT_PATH are ignored.
		if (requestCode == MenuWrapper.RC_OPEN_FILE && data != null
				&& resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_PATH")) {

			final String filePath = data.getExtras().getString("RESULT_PATH");
			if (filePath == null) {
				return;
			}

			// check extension
			int pos = filePath.lastIndexOf(".");
			if (pos < 0) {
				return;
			}
			String ext = filePath.substring(pos);

			String mime = "";
			if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".gif")) {
				mime = "image/*";
			}
			else if (ext.equalsIgnoreCase(".mp4")) {
				mime = "video/*";
			}
			else {
				return;
			}

			final File f = new File(filePath);
			final Intent iOpen = new Intent(Intent.ACTION_VIEW);
			iOpen.setDataAndType(Uri.fromFile(f), mime);

			// A chooser lets the user pick the viewer app each time.
			final Intent iChooser = Intent.createChooser(iOpen, "");
			activity.startActivity(iChooser);

		}
	}

}
