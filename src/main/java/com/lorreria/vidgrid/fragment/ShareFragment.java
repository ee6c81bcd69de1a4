/*
 * Offers a list of share destinations for the current collage and delivers the rendered file to
 * the one the user picks. A tap records the destination in dst and loads an interstitial ad.
 * Whether the ad fails or is dismissed, onActivityResult receives RC_ADVERTISE. From there the
 * collage is rendered once, as video or bitmap, its path cached in collagePath, and share()
 * dispatches on dst. Instagram can first check the video's length. "Other" first asks which app to
 * use, and only then renders. The last list row instead opens a file picker.
 */
package com.lorreria.vidgrid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.lorreria.vidgrid.adapter.IntentChooserAdapter;
import com.lorreria.vidgrid.adapter.ShareAdapter;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.ffmpeg.CollageMaker;
import com.lorreria.vidgrid.ffmpeg.GifMaker;
import com.lorreria.vidgrid.ffmpeg.VideoUtils;
import com.lorreria.vidgrid.utils.MenuWrapper;
import com.lorreria.vidgrid.utils.social.FacebookPoster;
import com.lorreria.vidgrid.utils.social.SocialPoster;
import com.lorreria.vidgrid.utils.social.TwitterPoster;
import com.lorreria.vidgridfree.R;
import com.lamerman.FileDialog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.belveno.dev.common.tasks.ComboAsyncTask;

import java.io.File;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_share)
public class ShareFragment extends CollageFragment implements AdapterView.OnItemClickListener {
	private static final int EXPORT_SIZE = 800;
	/**
	 * Icons line up by index with the rows of R.array.ShareMenu that ShareAdapter shows.
	 */
	private static final int[] ICONS = {
			R.drawable.facebook_logo, R.drawable.twitter_logo,
			R.drawable.instagram_logo,
			R.drawable.ic_mail_outline_black_36dp,
			R.drawable.ic_share_black_36dp,
			R.drawable.ic_save_black_36dp,
			R.drawable.gif_file,
			R.drawable.ic_frames
	};

	/**
	 * Codes stored in dst, not list positions. Position 3 maps to email (3), position 4 to other
	 * (5) and position 5 to save (4).
	 */
	private interface ShareDestination {
		int fb = 0;
		int twitter = 1;
		int instagram = 2;
		int save = 4;
		int email = 3;
		int other = 5;
		int gif = 6;
	}

	public static final int RC_PREVIEW = 5001;
	/**
	 * Request code fed to onActivityResult by the ad callbacks themselves; no activity is launched
	 * with it.
	 */
	public static final int RC_ADVERTISE = 5002;
	private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	@ViewById(R.id.listShare)
	protected ListView listShare;
	@ViewById(R.id.imgPreview)
	protected ImageView imgPreview;

	private FacebookPoster fbPoster;
	private TwitterPoster twitterPoster;

	/**
	 * Path of the rendered collage, null until the first render. While the file exists it is
	 * reused, so later destinations share the same output.
	 */
	private String collagePath = null;
	private MoPubInterstitial interstitial;

	/**
	 * -1 means no destination has been chosen yet; share() ignores calls in that state.
	 */
	private int dst = -1;

	@AfterViews
	protected void setupControls() {

		System.gc();
		String[] items = getResources().getStringArray(R.array.ShareMenu);
		ShareAdapter adapter = new ShareAdapter(getActivity(), items, ICONS);
		listShare.setAdapter(adapter);
		listShare.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		switch (position) {
			case 0:
				dst = ShareDestination.fb;
				break;
			case 1:
				dst = ShareDestination.twitter;
				break;
			case 2:
				// Instagram is only accepted when its package is installed; otherwise an alert
				// shows and no ad is loaded.
				if (!isPackageExisted(INSTAGRAM_PACKAGE)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.alert_instagram_not_installed);
					builder.setPositiveButton(android.R.string.ok, null);
					AlertDialog alert = builder.show();
					TextView tv = (TextView) alert.findViewById(android.R.id.message);
					if (tv != null) {
						tv.setGravity(Gravity.CENTER);
					}
					return;
				}
				dst = ShareDestination.instagram;
				break;
			case 3:
				dst = ShareDestination.email;
				break;
			case 4:
				dst = ShareDestination.other;
				break;
			case 5:
				dst = ShareDestination.save;
				break;
			case 6:
				// A GIF can only be made from a video collage.
				if (!collage.isVideo()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.alert_cant_gif_static);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
					return;
				}
				dst = ShareDestination.gif;
				break;
			// Opens the file picker with request code MenuWrapper.RC_OPEN_FILE and skips the ad. Its result arrives
			// through onActivityResult.
			case 7:
				Intent intent = new Intent(getActivity(), FileDialog.class);
				intent.putExtra("START_PATH", TheApp.getApp().getPrefs().getStorageDir());
				intent.putExtra("SELECT_ON_CLICK", true);
				intent.putExtra("CAN_SELECT_DIR", false);
				intent.putExtra("ICON", (TheApp.getApp().isPremium()) ? R.drawable.header_logo_awesome : R.drawable.header_logo);
				startActivityForResult(intent, MenuWrapper.RC_OPEN_FILE);
				return;
		}

		// A destination was picked, so an interstitial is loaded, and the one of an earlier pick
		// released. Failure and dismissal each feed RC_ADVERTISE with RESULT_OK into
		// onActivityResult, which carries out the share; a shown ad shares on its dismissal.
		if (interstitial != null) interstitial.destroy();
		interstitial = new MoPubInterstitial(getActivity(), "YOUR_MOPUB_AD_UNIT_ID");
		interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
			@Override
			public void onInterstitialLoaded(MoPubInterstitial interstitial) {
				// The ad is shown as soon as it has loaded.
				interstitial.show();
			}

			@Override
			public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
				onActivityResult(RC_ADVERTISE, Activity.RESULT_OK, null);
			}

			@Override
			public void onInterstitialShown(MoPubInterstitial interstitial) {

			}

			@Override
			public void onInterstitialClicked(MoPubInterstitial interstitial) {

			}

			@Override
			public void onInterstitialDismissed(MoPubInterstitial interstitial) {
				onActivityResult(RC_ADVERTISE, Activity.RESULT_OK, null);
			}
		});
		interstitial.load();
	}

	@Override
	public void onDestroy() {
		// Releases any pending interstitial so its listener cannot call back into this fragment
		// after destruction.
		if (interstitial != null) {
			interstitial.destroy();
		}
		super.onDestroy();
	}

	private void postToFb() {
		fbPoster = new FacebookPoster(getActivity(), new SocialPoster.Listener() {
			@Override
			public void onPostingStarted() {
			}

			@Override
			public void onPostingCompleted() {
			}
		});
		// The poster receives the rendered path and whether it is a video; its listener does
		// nothing.
		fbPoster.post(collagePath, collage.isVideo());
	}

	private void postToTwitter() {
		twitterPoster = new TwitterPoster(getActivity(), new SocialPoster.Listener() {
			@Override
			public void onPostingStarted() {
			}

			@Override
			public void onPostingCompleted() {
			}
		});
		twitterPoster.post(collagePath, collage.isVideo());
	}

	private void shareToInstagram() {

		Intent iShare = prepareShareIntent();
		// setPackage limits the send intent to the Instagram app.
		iShare.setPackage(INSTAGRAM_PACKAGE);
		getActivity().startActivity(iShare);
	}

	private void shareViaEmail() {
		Intent iShare = prepareShareIntent();
		iShare.putExtra(Intent.EXTRA_SUBJECT, "Collage");
		iShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_email));
		getActivity().startActivity(Intent.createChooser(iShare, ""));
	}

	private void shareOther() {
		Intent iShare = prepareShareIntent();
		// The intent is built before rendering, so its stream URI may still point at a null path;
		// share() sets the stream extra again once collagePath is known.
		createIntentChooser(iShare);
	}

	private void createIntentChooser(final Intent share) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select destination");
		PackageManager pm = getActivity().getPackageManager();
		// Lists every activity that accepts this ACTION_SEND intent with its MIME type. The chosen
		// one is set as the explicit component, and rendering starts only after that choice.
		List<ResolveInfo> targetList = pm.queryIntentActivities(share, 0);
		final IntentChooserAdapter adapter = new IntentChooserAdapter(getActivity(), targetList, pm);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo launchable = (ResolveInfo) adapter.getItem(which);
				ActivityInfo activity = launchable.activityInfo;
				ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				share.setComponent(name);
				createAndShareCollage(dst, share);
			}
		});
		builder.create().show();
	}

	private void shareFromChooser(Intent share) {
		// The intent already carries an explicit component, so it goes directly to the chosen app.
		startActivity(share);
	}

	private Intent prepareShareIntent() {
		Intent iShare = new Intent(Intent.ACTION_SEND);
		if (collage.isVideo()) {
			iShare.setType("video/*");
		}
		else {
			iShare.setType("image/*");
		}
		Uri uri = Uri.parse(String.format("file://%s", collagePath));
		iShare.putExtra(Intent.EXTRA_STREAM, uri);
		return iShare;
	}

	private boolean isPackageExisted(String targetPackage) {
		PackageManager packageManager = getActivity().getPackageManager();
		boolean found = true;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is the
			// only way found becomes false.
			packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}

	private void createAndShareCollage(final int dst, final Intent share) {
		// A render is skipped when the cached file still exists on disk.
		if (collagePath != null && new File(collagePath).exists()) {
			share(dst, share);
		}
		else {
			if (collage.isVideo()) {
				new ComboAsyncTask<Void, Void, String>(getActivity()) {

					{
						// Video rendering shows a wait dialog, and CollageMaker's progress
						// callbacks drive it through setProgress.
						withWaitDialog(true, true);
					}


					@Override
					protected String wrappedDoInBackground(Void... params) throws Exception {
						return new CollageMaker(getActivity()).createVideo(collage, new CollageMaker.Listener() {
							@Override
							public void onProgress(int value) {
								setProgress(value);
							}
						}, false);
					}

					@Override
					public void afterPostExecuteSuccess(String result) {
						// The path is cached before sharing, so share() and later taps both see
						// it.
						collagePath = result;
						share(dst, share);
					}
				}.go();
			}
			else {
				// Bitmap rendering runs without the wait dialog set up for video.
				new ComboAsyncTask<Void, Void, String>(getActivity()) {
					@Override
					protected String wrappedDoInBackground(Void... params) throws Exception {
						return new CollageMaker(getActivity()).createBitmap(collage);
					}

					@Override
					public void afterPostExecuteSuccess(String result) {
						collagePath = result;
						share(dst, share);
					}
				}.go();
			}
		}
	}

	private void saveCollage() {
		if (getActivity() != null) {
			// Saving needs no further work here, since rendering already wrote the file; the toast
			// is skipped if the fragment is detached.
			Toast.makeText(getActivity(), R.string.collave_saved, Toast.LENGTH_SHORT).show();
		}
	}

	private void saveGif() {
		final GifMaker gif = new GifMaker(getActivity(), collagePath);
		// Two stages run here: gif.process() returns a pair of strings in the background, then a
		// second task with a wait dialog passes them to makeGif().
		new ComboAsyncTask<Void, Void, String[]>(getActivity()) {
			@Override
			protected String[] wrappedDoInBackground(Void... params) throws Exception {
				String[] res = null;
				try {
					res = gif.process();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return res;
			}

			@Override
			public void afterPostExecuteSuccess(final String[] result) {
				super.afterPostExecuteSuccess(result);
				new ComboAsyncTask<Void, Integer, Void>(getActivity()) {

					{
						withWaitDialog(true, true);
					}

					@Override
					protected Void wrappedDoInBackground(Void... params) throws Exception {
						gif.setGifListener(new GifMaker.GifListener() {
							@Override
							public void onFrameProcessed(int index, int count) {
								// Reports frame progress and passes a task cancellation on to the
								// GIF maker through setCanceled.
								publishProgress(index, count);
								if (isCancelled()) {
									gif.setCanceled(true);
								}
							}

							@Override
							public void onFrameCapture(int index) {

							}
						});
						gif.makeGif(result[0], result[1]);
						return null;
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						if (waitDialog != null && waitDialog.isShowing()) {
							waitDialog.setMessage(String.format("Frames processed %d / %d", values[0], values[1]));
						}
						// Converts frames to a percentage; for example, 15 of 60 frames gives 25.
						setProgress((int) (((float) values[0] / values[1]) * 100));
					}
				}.go();
			}
		}.go();
	}

	private void share(int dst, Intent share) {
		if (dst == -1) {
			return;
		}
		// Refreshes the stream extra so a chooser intent built before rendering now points at the
		// rendered file.
		if (share != null) {
			Uri uri = Uri.parse(String.format("file://%s", collagePath));
			share.putExtra(Intent.EXTRA_STREAM, uri);
		}
		switch (dst) {
			case ShareDestination.fb:
				postToFb();
				break;
			case ShareDestination.instagram:
			case ShareDestination.email:
				// Instagram and email share one case and then split on dst.
				if (dst == ShareDestination.instagram) {
					shareToInstagram();
				}
				else {
					shareViaEmail();
				}
				break;
			case ShareDestination.twitter:
				postToTwitter();
				break;
			case ShareDestination.other:
				shareFromChooser(share);
				break;
			case ShareDestination.save:
				saveCollage();
				break;
			case ShareDestination.gif:
				saveGif();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to both social posters and to MenuWrapper, which handles the file
		// picker's result.
		super.onActivityResult(requestCode, resultCode, data);
		if (fbPoster != null) {
			fbPoster.onActivityResult(requestCode, resultCode, data);
		}
		if (twitterPoster != null) {
			twitterPoster.onActivityResult(requestCode, resultCode, data);
		}
		MenuWrapper.onSelectCollageResult(getActivity(), requestCode, resultCode, data);

		// Only the ad's completion triggers delivery, so every destination set in onItemClick
		// waits for the interstitial to fail or be dismissed.
		if (requestCode == ShareFragment.RC_ADVERTISE && resultCode == Activity.RESULT_OK) {
			if (dst == ShareDestination.instagram) {
				try {
					checkCollageBeforeCreate();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else if (dst != ShareDestination.other) {
				createAndShareCollage(dst, null);
			}
			else {
				// "Other" opens the chooser first; rendering follows the user's choice inside
				// createIntentChooser.
				shareOther();
			}
		}
	}

	private void checkCollageBeforeCreate() throws InterruptedException {
		// The duration check runs only while the preference is on; "don't show again" turns it
		// off.
		if (TheApp.getApp().getPrefs().isCheckInstagramDuration()) {
			VideoUtils.getCollageDuration(getActivity(), collage, new VideoUtils.OnGetDurationListener() {
				@Override
				public void onGetDuration(final long duration) {
					// Moves to the UI thread before showing a dialog or starting a render.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The duration is in milliseconds and the division truncates: 61000
							// gives 61 and shows the alert, while 60999 gives 60 and shares
							// directly.
							if (duration / 1000 > 60) {
								instagramAlertDialogShow();
							}
							else {
								createAndShareCollage(dst, null);
							}
						}
					});
				}
			});
		}
		else {
			createAndShareCollage(dst, null);
		}
	}

	/**
	 * OK shares anyway, "don't show again" clears the preference and then shares, and Cancel stops
	 * without rendering.
	 */
	private void instagramAlertDialogShow() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dont_forget);
		builder.setMessage(R.string.alert_video_too_long_for_instagram);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createAndShareCollage(dst, null);
			}
		});
		builder.setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TheApp.getApp().getPrefs().setCheckInstagramDuration(false);
				createAndShareCollage(dst, null);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		AlertDialog alert = builder.show();
		TextView tv = ButterKnife.findById(alert, android.R.id.message);
		if (tv != null) {
			tv.setGravity(Gravity.CENTER);
		}
	}
}
