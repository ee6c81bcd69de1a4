/*
 * Base for the network-specific posters: it holds the activity, the listener and a FIFO queue of
 * Post entries. Subclasses fill the queue in post and drain it once logged in. Each subclass
 * constructor must call init first, since both posters read activity during construction.
 */
package com.lorreria.vidgrid.utils.social;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class SocialPoster {

    /**
     * The type of social network
     *
     */
    public static enum SocialNetwork {
        FACEBOOK, TWITTER
    }

    /**
     * The listener interface for the social poster
     * 
     */
    public interface Listener {
        void onPostingStarted();

        void onPostingCompleted();
    }

    /**
     * The class that stores the post data
     * 
     */
    protected static class Post {

        /**
         * Null for login-only entries, so getPostFile must not be called on them.
         */
        final String collagePath;
        /**
         * Marks an entry that only asks for login; TwitterPoster removes it and reports completion
         * instead of uploading.
         */
        final boolean loginOnly;
        final boolean isVideo;

        Post() {
            this.collagePath = null;
            this.loginOnly = true;
            this.isVideo = false;
        }

        Post(String collagePath, boolean isVideo) {
            this.collagePath = collagePath;
            this.loginOnly = false;
            this.isVideo = isVideo;
        }

        /**
         * Return the file to be posted
         * 
         * @return the file
         */
        File getPostFile() {
            // new File throws NullPointerException for a null path, as in a login-only Post.
            return new File(collagePath);
        }
    }

    protected interface LoginListener {
        void onLoginComplete();
    }

    protected Activity activity;
    /**
     * Unbounded queue; each subclass peeks at the head and removes it once its session is ready.
     */
    protected Queue<Post> queue = new LinkedBlockingQueue<>();
    protected Listener listener;

    protected void init(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public abstract void post(String collagePath, boolean isVideo);

    public abstract void login();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
