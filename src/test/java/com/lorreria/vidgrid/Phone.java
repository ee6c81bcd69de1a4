package com.lorreria.vidgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorreria.vidgrid.ffmpeg.ExecuteFfmpeg;
import com.lorreria.vidgrid.phone.MediaStoreProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the phone's part for the tests and the start, and no more: the media store over a folder,
 * the app's ffmpeg, the media player's facts and a main looper that keeps running.
 */
public final class Phone {

    static {
        // A picture file is decoded first here, on the test's main thread: when an app worker
        // thread was the first, Robolectric's native runtime at times aborted the JVM
        // ("JniConstants: Class not found: java/nio/FloatBuffer").
        try {
            File file = File.createTempFile("phone", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.decodeFile(file.getPath());
            file.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Phone() {
    }

    /**
     * Links Debian's ffmpeg where the phone build ships the app's own (ExecuteFfmpeg.getExecPath).
     */
    public static void installFfmpeg(Context context) throws IOException {
        Path exec = Paths.get(ExecuteFfmpeg.getExecPath(context));
        Files.createDirectories(exec.getParent());
        Files.deleteIfExists(exec);
        Files.createSymbolicLink(exec, Paths.get("/usr/bin/ffmpeg"));
    }

    /**
     * Serves the pictures and videos of a folder as the phone's media store, and tells the media
     * player the real length of each video in it.
     */
    public static MediaStoreProvider mediaStore(Context context, File folder) throws IOException {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        provider.setFolder(folder);
        File[] files = folder.listFiles();
        if (files != null) {
            mediaPlayer(context, files);
        }
        return provider;
    }

    /**
     * Tells the media player each file's duration as ffprobe reads it, under the forms the app
     * hands the player (a path, or a URI parsed from it).
     */
    public static void mediaPlayer(Context context, File... files) throws IOException {
        for (File file : files) {
            String duration = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                    file.getAbsolutePath());
            if (duration.isEmpty() || duration.startsWith("N/A")) {
                continue;
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(
                    (int) Math.round(Double.parseDouble(duration) * 1000), 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(file.getAbsolutePath())), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), info);
        }
    }

    /**
     * Runs the main looper until done holds; the app's workers wait for callbacks on it.
     */
    public static void loopUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs work on a thread of its own while the main looper keeps running, as the app's
     * background tasks run, and gives back its result.
     */
    public static <T> T offMainThread(Callable<T> work, long timeoutMs) throws Exception {
        final FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        loopUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task.isDone();
            }
        }, timeoutMs);
        return task.get();
    }

    /**
     * Runs a command of the machine and gives back what it printed, trimmed.
     */
    public static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toString().trim();
    }
}
