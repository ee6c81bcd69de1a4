/*
 * Pages the device's images and videos out of MediaStore, newest first, into a gallery adapter.
 * Each LoaderTask run reopens both cursors and skips the rows already read, using imageOffset and
 * videoOffset. It then reads up to DEFAULT_PAGE_SIZE rows of each kind with a thumbnail path,
 * merges and sorts them by date, and hands them to the adapter, or buffers them in mediaItems when
 * no adapter is set. ResumeTask fetches only rows added since lastUpdate and moves the offsets
 * forward by that count, so later pages do not repeat them. The isLoading flag is set before a
 * page task starts and cleared when it finishes, which keeps page loads from overlapping.
 */
package com.lorreria.vidgrid.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.belveno.dev.common.tasks.ComboAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MediaPagingLoader {

	/**
	 * Resolver taken from the constructor's context and used for the media queries in
	 * prepareCursor and ResumeTask.
	 */
	ContentResolver cr;
	private static final int DEFAULT_PAGE_SIZE = 20;
	private List<CollageItem> mediaItems = new ArrayList<CollageItem>();
	private Context context;
	private Cursor imageCursor, videoCursor;
	/**
	 * One more than the number of image rows already read. prepareCursor calls Cursor.move from
	 * the before-first position, so 1 lands on row 0, and after a page of 20 the value 21 lands on
	 * row 20. videoOffset follows the same rule.
	 */
	private int imageOffset = 1;
	private int videoOffset = 1;

	private PagingGalleryRecyclerAdapter adapter;
	/**
	 * hasMore starts false, so startLoadingNextPage does nothing until loadFirstPage has run and
	 * found rows. empty turns false the first time a load finds any row and is never set back.
	 */
	private boolean hasMore, isLoading, empty = true;
	private Activity activity;

	private LoaderCallback callback;

	/**
	 * Milliseconds of the last finished load. ResumeTask divides it by 1000 to compare it with
	 * DATE_ADDED seconds, so while it is 0 a resume matches every row.
	 */
	private long lastUpdate = 0;

	private LoaderTask currentLoaderTask;
	private ResumeTask currentResumeTask;

	public MediaPagingLoader(Context context) {
		this.context = context;
		cr = context.getContentResolver();
	}

	/**
	 * Returns paging to the first row and drops the adapter, callback and buffered items, so
	 * setAdapter and setCallback must be called again before the next load. hasMore and the
	 * cursors are left as they are.
	 */
	public void reset() {
		imageOffset = 1;
		videoOffset = 1;
		this.mediaItems = new ArrayList<CollageItem>();
		this.adapter = null;
		this.callback = null;
		this.isLoading = false;
	}

	public boolean hasMore() {
		return hasMore;
	}

	public synchronized void onLastRowShown() {
		startLoadingNextPage();
	}

	public synchronized void startLoadingNextPage() {
		// An adapter is required because this path delivers pages only through it. isLoading is
		// set before the task starts, so a second call does nothing until afterPostExecuteSuccess
		// clears it.
		if (adapter != null && hasMore() && !isLoading) {
			isLoading = true;
			adapter.showLoadingView(isLoading);
			currentLoaderTask = new LoaderTask(context);
			currentLoaderTask.go();
		}
	}

	/**
	 * Skips the adapter, hasMore and isLoading checks, so it can run with no adapter; the page
	 * then lands in mediaItems.
	 */
	public AsyncTask<Void, Integer, List<CollageItem>> loadFirstPage(Context ctx) {
		this.isLoading = true;
		currentLoaderTask = new LoaderTask(ctx);
		return currentLoaderTask.go();
	}

	private void prepareCursor() {
		String[] imageProjection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, "isprivate" };


		imageCursor = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection,
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

		String[] videoProjection = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED };

		// The offset check below uses a single | so that both cursors are moved to their offsets;
		// || would leave the video cursor unmoved whenever images remain.
		videoCursor = cr.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection,
				null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");

		// Skip the rows already loaded; there is more to load if either cursor still has rows
		hasMore = imageCursor.move(imageOffset) | videoCursor.move(videoOffset);
	}

	/**
	 * Asks MediaStore for a micro thumbnail, which makes the platform generate one if it is
	 * missing, and discards the bitmap. The file path is then read from the thumbnails table, and
	 * the result is null when no row exists for the id.
	 */
	private String createImageThumbnail(int originalId) {
		String thumbnail = null;

		MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
				originalId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		String[] proj = { MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.DATA };
		Cursor thumbCursor = context
				.getContentResolver()
				.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
						proj,
						MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
						new String[] {
							String.valueOf(originalId)
						},
						null);
		if (thumbCursor != null && thumbCursor.moveToFirst()) {
			thumbnail = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
		}
		thumbCursor.close();

		return thumbnail;
	}

	/**
	 * Works like createImageThumbnail, but the thumbnails table is only queried when the platform
	 * returned a bitmap. Otherwise the result is null, and both tasks then leave the video out.
	 */
	private String createVideoThumbnail(int originalId) {
		String thumbnail = null;

		Bitmap thumbnailBitmap = MediaStore.Video.Thumbnails.getThumbnail(context
				.getContentResolver(), originalId,
				MediaStore.Video.Thumbnails.MICRO_KIND, null);
		if (thumbnailBitmap != null) {
			String[] proj = { MediaStore.Video.Thumbnails._ID,
					MediaStore.Video.Thumbnails.DATA };
			Cursor thumbCursor = context.getContentResolver().query(
					MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
					proj,
					MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
					new String[] {
						String.valueOf(originalId)
					},
					null);
			if (thumbCursor != null && thumbCursor.moveToFirst()) {
				thumbnail = thumbCursor.getString(thumbCursor
						.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			}
			thumbCursor.close();
		}

		return thumbnail;
	}

	public void setCallback(LoaderCallback callback) {
		this.callback = callback;
	}

	private void sort(List<CollageItem> items) {
		Collections.sort(items, new MediaComparator());
	}

	/**
	 * Closes any cursor still open. LoaderTask closes them only when prepareCursor found rows, so
	 * a page with nothing left leaves both open until this is called.
	 */
	public void close() {
		if (imageCursor != null && !imageCursor.isClosed()) {
			imageCursor.close();
		}
		if (videoCursor != null && !videoCursor.isClosed()) {
			videoCursor.close();
		}
	}

	private class LoaderTask extends ComboAsyncTask<Void, Integer, List<CollageItem>> {

		public LoaderTask(Context context) {
			super(context);
			withWaitDialog(false);
		}

		@Override
		protected List<CollageItem> wrappedDoInBackground(Void... params) throws Exception {
			Log.d("Media loader", String.format("current offsets: images - %d video - %d", imageOffset, videoOffset));

			prepareCursor();
			List<CollageItem> all = null;
			// Nothing is left past the offsets, and the null result tells afterPostExecuteSuccess
			// to add nothing.
			if(!hasMore) {
				all = null;
			} else {
				all = new ArrayList<CollageItem>();

				empty = false;
	
				int currentImage = 0, currentVideo = 0;
	
				// Counts the rows from the current position to the end. Example: 45 images with
				// imageOffset 21 put the cursor at 20, which leaves 25, capped to 20 below. If the
				// move ran past the end, the position equals the count and this is 0.
				int imagesLeft = imageCursor.getCount() - imageCursor.getPosition();
				int videoLeft = videoCursor.getCount() - videoCursor.getPosition();
	
				List<CollageItem> imageItems = new ArrayList<CollageItem>();
	
				int imagesCount = imagesLeft > DEFAULT_PAGE_SIZE ? DEFAULT_PAGE_SIZE : imagesLeft;
				int videoCount = videoLeft > DEFAULT_PAGE_SIZE ? DEFAULT_PAGE_SIZE : videoLeft;
				// count is the page total reported to onLoadIteration, so current runs from 1 up
				// to at most 40.
				int count =  imagesCount + videoCount;
	
				boolean hasImages = imagesCount > 0;
				boolean hasVideo = videoCount > 0;
	
				int current = 0;
	
				if (hasImages) {
					do {
						CollageItem item = new CollageItem();
						// Create a new CollageItem
						String imageUri = imageCursor.getString(imageCursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						Long date = imageCursor.getLong(imageCursor
								.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
						int imageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
						if (date == null)
							date = 0l;
	
						String thumbnail = null;
	
						String[] proj = { MediaStore.Images.Thumbnails._ID,
								MediaStore.Images.Thumbnails.DATA };
						Cursor thumbCursor = context
								.getContentResolver()
								.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
										proj,
										MediaStore.Images.Thumbnails.IMAGE_ID
												+ "=?",
										new String[] {
											String.valueOf(imageId)
										},
										null);
						if (thumbCursor != null && thumbCursor.moveToFirst()) {
							thumbnail = thumbCursor.getString(thumbCursor
									.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
						}
	
						// A missing thumbnail row becomes an empty path so that a File can be
						// built. A path with no file behind it falls through to generation.
						if (thumbnail == null) {
							thumbnail = "";
						}
	
						File f = new File(thumbnail);
						if (!f.exists()) {
							String th = createImageThumbnail(imageId);
							// If generation also gives no path, the full image serves as its own
							// thumbnail, so images are not dropped.
							thumbnail = th != null ? th : imageUri;
						}
	
						item.setId(imageId);
						item.setDate(date);
						item.setSrcPath(imageUri);
						item.setThumbPath(thumbnail);
	
						// Close thumbCursor
						thumbCursor.close();
	
						imageItems.add(item);
	
						currentImage++;
	
						current++;
						// Advanced for each row read, so the next prepareCursor skips this row.
						imageOffset++;
	
						if (callback != null) {
							callback.onLoadIteration(count, current);
						}
	
						// The loop stops at the end of the cursor or after DEFAULT_PAGE_SIZE
						// images. hasImages stays true only when another image is waiting.
						hasImages = imageCursor.moveToNext();
					} while (hasImages && currentImage < DEFAULT_PAGE_SIZE);
				}
	
				List<MediaCollageItem> videoItems = new ArrayList<MediaCollageItem>();
	
				if (hasVideo) {
					do {
						MediaCollageItem item = new MediaCollageItem();
						// Create a new CollageItem
						String videoUri = videoCursor.getString(videoCursor
								.getColumnIndex(MediaStore.Video.Media.DATA));
						Long date = videoCursor.getLong(videoCursor
								.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
						int videoId = videoCursor.getInt(videoCursor
								.getColumnIndex(MediaStore.Video.Media._ID));
						if (date == null)
							date = 0l;
	
						String thumbnail = null;
	
						String[] proj = { MediaStore.Video.Thumbnails._ID,
								MediaStore.Video.Thumbnails.DATA };
						Cursor thumbCursor = context
								.getContentResolver()
								.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
										proj,
										MediaStore.Video.Thumbnails.VIDEO_ID
												+ "=?",
										new String[] {
											String.valueOf(videoId)
										},
										null);
						if (thumbCursor != null && thumbCursor.moveToFirst()) {
							thumbnail = thumbCursor.getString(thumbCursor
									.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
						}
	
						if (thumbnail == null) {
							thumbnail = "";
						}
	
						File f = new File(thumbnail);
						if (!f.exists()) {
							// Unlike images there is no fallback to the source file; a null here
							// sends the video to the skip branch.
							thumbnail = createVideoThumbnail(videoId);
						}
	
						if(thumbnail != null) {
							item.setId(videoId);
							item.setDate(date);
							item.setSrcPath(videoUri);
							item.setThumbPath(thumbnail);
	
							// Close thumbCursor
							thumbCursor.close();
	
							videoItems.add(item);
	
							currentVideo++;
	
							current++;
							videoOffset++;
	
							if (callback != null) {
								callback.onLoadIteration(count, current);
							}
	
							hasVideo = videoCursor.moveToNext();
						} else {
							// No thumbnail available: skip this video
							if (thumbCursor != null)
								thumbCursor.close();
							// The skipped video still uses a page slot and advances videoOffset,
							// so it is not read again on the next page.
							currentVideo++;
	
							current++;
							videoOffset++;
	
							if (callback != null) {
								callback.onLoadIteration(count, current);
							}
	
							hasVideo = videoCursor.moveToNext();
						}
	
					} while (hasVideo && currentVideo < DEFAULT_PAGE_SIZE);
				}
	
				// True when either cursor stopped with a row still unread, that is, after a full
				// page of that kind. Reaching the end of both gives false, which stops
				// startLoadingNextPage.
				hasMore = hasImages | hasVideo;
	
				imageCursor.close();
				videoCursor.close();
	
				all.addAll(imageItems);
				all.addAll(videoItems);
	
				// Merges the image and video pages by date, newest first. Only this page is
				// ordered, not the pages before it.
				sort(all);
			}
			return all;
		}

		@Override
		public void afterPostExecuteSuccess(List<CollageItem> result) {
			// With an adapter the page goes straight to it and the loading view is hidden. Without
			// one it is buffered in mediaItems for getMediaItems.
			if (result != null) {
				if (adapter != null) {
					adapter.addAll(result);
					adapter.showLoadingView(false);
				} else {
					mediaItems.addAll(result);
				}
			}
			// Cleared even when the result is null, so later startLoadingNextPage calls are not
			// blocked.
			isLoading = false;
			if (callback != null) {
				callback.onLoadComplete();
			}

			lastUpdate = new Date().getTime();
		}

	}

	/**
	 * Fetches media added since lastUpdate and passes them to adapter.addNew, without the
	 * page-size limit.
	 */
	private class ResumeTask extends ComboAsyncTask<Void, Void, List<CollageItem>> {

		public ResumeTask(Context context) {
			super(context);
			withWaitDialog(false);
		}

		@Override
		protected List<CollageItem> wrappedDoInBackground(Void... params) throws Exception {

			String[] imageProjection = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, "isprivate" };


			// Only media added since the last update (date_added is in seconds)
			imageCursor = cr.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection,
					MediaStore.Images.Media.DATE_ADDED + ">=?", new String[] { String.valueOf(lastUpdate / 1000) },
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			// Counted before reading, so the offset bump below covers every new image row.
			int countImages = imageCursor.getCount();

			String[] videoProjection = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED };

			videoCursor = cr.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection,
					MediaStore.Video.Media.DATE_ADDED + ">=?", new String[] { String.valueOf(lastUpdate / 1000) },
					MediaStore.Video.Media.DATE_ADDED + " DESC");

			int countVideo = videoCursor.getCount();

			List<CollageItem> items = new ArrayList<>();

			if(imageCursor.moveToFirst()) {
				do {
					CollageItem item = new CollageItem();
					// Create a new CollageItem
					String imageUri = imageCursor.getString(imageCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					Long date = imageCursor.getLong(imageCursor
							.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
					int imageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
					if (date == null)
						date = 0l;

					String thumbnail = null;

					String[] proj = { MediaStore.Images.Thumbnails._ID,
							MediaStore.Images.Thumbnails.DATA };
					Cursor thumbCursor = context
							.getContentResolver()
							.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
									proj,
									MediaStore.Images.Thumbnails.IMAGE_ID
											+ "=?",
									new String[] {
										String.valueOf(imageId)
									},
									null);
					if (thumbCursor != null && thumbCursor.moveToFirst()) {
						thumbnail = thumbCursor.getString(thumbCursor
								.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
					}

					if (thumbnail == null) {
						thumbnail = "";
					}

					File f = new File(thumbnail);
					if (!f.exists()) {
						String th = createImageThumbnail(imageId);
						thumbnail = th != null ? th : imageUri;
					}

					item.setId(imageId);
					item.setDate(date);
					item.setSrcPath(imageUri);
					item.setThumbPath(thumbnail);

					// Close thumbCursor
					thumbCursor.close();

					items.add(item);

				} while (imageCursor.moveToNext());
			}

			imageCursor.close();


			if(videoCursor.moveToFirst()) {
				do {
					MediaCollageItem item = new MediaCollageItem();
					// Create a new CollageItem
					String videoUri = videoCursor.getString(videoCursor
							.getColumnIndex(MediaStore.Video.Media.DATA));
					Long date = videoCursor.getLong(videoCursor
							.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
					int videoId = videoCursor.getInt(videoCursor
							.getColumnIndex(MediaStore.Video.Media._ID));
					if (date == null)
						date = 0l;

					String thumbnail = null;

					String[] proj = { MediaStore.Video.Thumbnails._ID,
							MediaStore.Video.Thumbnails.DATA };
					Cursor thumbCursor = context
							.getContentResolver()
							.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
									proj,
									MediaStore.Video.Thumbnails.VIDEO_ID
											+ "=?",
									new String[] {
										String.valueOf(videoId)
									},
									null);
					if (thumbCursor != null && thumbCursor.moveToFirst()) {
						thumbnail = thumbCursor.getString(thumbCursor
								.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
					}

					if (thumbnail == null) {
						thumbnail = "";
					}

					File f = new File(thumbnail);
					if (!f.exists()) {
						thumbnail = createVideoThumbnail(videoId);
					}

					if(thumbnail != null) {
						item.setId(videoId);
						item.setDate(date);
						item.setSrcPath(videoUri);
						item.setThumbPath(thumbnail);

						// Close thumbCursor
						thumbCursor.close();

						items.add(item);
					}
					else{
						if (thumbCursor != null)
							thumbCursor.close();
						// Videos left out for lack of a thumbnail are taken out of the count added
						// to videoOffset below.
						countVideo--;
					}


				} while (videoCursor.moveToNext());
			}

			videoCursor.close();

			// The paging queries sort by DATE_ADDED descending, so new rows come before those
			// already paged. Moving the offsets by the new counts keeps the next page from
			// repeating rows; for example, 3 new images with imageOffset 21 give 24.
			videoOffset += countVideo;
			imageOffset += countImages;

			sort(items);
			// Stamped in the task body, so the next resume asks only for rows from this second on.
			lastUpdate = new Date().getTime();
			
			return items;
		}

		@Override
		public void beforePreExecute() {
			super.beforePreExecute();
			// The loading view is shown only when an adapter is attached.
			if(adapter != null) {
				adapter.showLoadingView(true);
			}
		}

		@Override
		public void afterPostExecuteSuccess(List<CollageItem> result) {
			// Both hiding the loading view and addNew need an adapter and a non-null result.
			if (adapter != null && result != null) {
				adapter.showLoadingView(false);
				adapter.addNew(result);
			}
		}
	}

	private class MediaComparator implements Comparator<CollageItem> {

		@Override
		public int compare(CollageItem ci1, CollageItem ci2) {
			// The arguments are swapped so that larger dates come first; a video dated 300 sorts
			// before an image dated 200.
			return ci2.getDate().compareTo(ci1.getDate());
		}

	}

	public PagingGalleryRecyclerAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(PagingGalleryRecyclerAdapter adapter) {
		this.adapter = adapter;
	}

	public List<CollageItem> getMediaItems() {
		return mediaItems;
	}

	/**
	 * Runs only after setActivity, because the activity is the context for ResumeTask. Unlike
	 * startLoadingNextPage it has no isLoading guard.
	 */
	public void onResume() {
		if (activity != null) {
			currentResumeTask = new ResumeTask(activity);
			currentResumeTask.go();
		}
	}

	public boolean isEmpty() {
		return empty;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * onLoadIteration is called once per row with the page total and the 1-based number of rows
	 * handled so far. onLoadComplete follows each page that LoaderTask delivers.
	 */
	public interface LoaderCallback {
		void onLoadIteration(int total, int current);

		void onLoadComplete();
	}

}
