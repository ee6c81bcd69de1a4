/*
 * Stands in for the phone's media store (the provider behind the "media" authority): it serves
 * the pictures and videos of one folder in the tables MediaPagingLoader queries. Only the start
 * class on the test side registers it; the app never does. A video's thumbnail is its first frame,
 * made with the machine's own ffmpeg (/usr/bin/ffmpeg), as the phone makes it with its own tools.
 */
package com.lorreria.vidgrid.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Images and videos are told apart by file extension. date_added is the file's modification time
 * in seconds; ids are given per path on first sight and kept, so a file added later gets a new id
 * and the others keep theirs.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "m4v", "mkv", "webm", "mov", "avi");

    private File folder;
    private final Map<String, Integer> ids = new HashMap<>();

    public void setFolder(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        boolean images;
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                || uri.equals(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)) {
            images = true;
        } else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                || uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)) {
            images = false;
        } else {
            return null;
        }
        boolean thumbnails = uri.equals(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)
                || uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI);
        if (projection == null) {
            projection = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_ADDED };
        }

        List<File> files = listMedia(images);
        // Thumbnails: "image_id=?" or "video_id=?"; media: "date_added>=?" (seconds).
        if (selection != null && selectionArgs != null && selectionArgs.length > 0) {
            List<File> selected = new ArrayList<>();
            for (File f : files) {
                if (thumbnails ? String.valueOf(idOf(f)).equals(selectionArgs[0])
                        : dateAdded(f) >= Long.parseLong(selectionArgs[0])) {
                    selected.add(f);
                }
            }
            files = selected;
        }
        if (sortOrder != null && sortOrder.startsWith(MediaStore.MediaColumns.DATE_ADDED)) {
            final boolean desc = sortOrder.toUpperCase(Locale.US).endsWith("DESC");
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int res = Long.compare(dateAdded(a), dateAdded(b));
                    return desc ? -res : res;
                }
            });
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        for (File f : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                if (MediaStore.MediaColumns._ID.equals(column)) {
                    row[i] = idOf(f);
                } else if (MediaStore.MediaColumns.DATA.equals(column)) {
                    // An image is its own thumbnail; a video's is its first frame.
                    row[i] = thumbnails && !images ? firstFrame(f) : f.getAbsolutePath();
                } else if (MediaStore.MediaColumns.DATE_ADDED.equals(column)) {
                    row[i] = dateAdded(f);
                } else if ("isprivate".equals(column)) {
                    row[i] = 0;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private List<File> listMedia(boolean images) {
        List<File> res = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                String name = f.getName();
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                if (f.isFile() && (images ? IMAGE_EXTENSIONS : VIDEO_EXTENSIONS).contains(ext)) {
                    res.add(f);
                }
            }
        }
        return res;
    }

    private synchronized int idOf(File f) {
        Integer id = ids.get(f.getAbsolutePath());
        if (id == null) {
            id = ids.size() + 1;
            ids.put(f.getAbsolutePath(), id);
        }
        return id;
    }

    private static long dateAdded(File f) {
        return f.lastModified() / 1000;
    }

    /**
     * Kept in the cache folder and made again when the video is newer; null when ffmpeg fails.
     */
    private String firstFrame(File video) {
        File dir = new File(getContext().getCacheDir(), "media-thumbnails");
        dir.mkdirs();
        File thumb = new File(dir, video.getName() + ".jpg");
        if (thumb.lastModified() < video.lastModified()) {
            try {
                Process p = new ProcessBuilder(FFMPEG, "-y", "-v", "error", "-i", video.getAbsolutePath(),
                        "-frames:v", "1", thumb.getAbsolutePath()).inheritIO().start();
                if (p.waitFor() != 0) {
                    return null;
                }
            } catch (IOException | InterruptedException e) {
                return null;
            }
        }
        return thumb.getAbsolutePath();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
