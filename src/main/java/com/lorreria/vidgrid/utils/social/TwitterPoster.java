/*
 * Posts a collage to Twitter in two steps: the file is uploaded to Twitpic on a background task,
 * then a status linking to it is sent through twitter4j's AsyncTwitter. Posts are queued. If no
 * access token is set, startTwitterLogin uses the token cached by TwitterLoginActivity or launches
 * that activity for a result. onActivityResult then either retries login or drops the queued head.
 * The listener added in configureTwitter reports completion of the status update on the UI thread.
 */
package com.lorreria.vidgrid.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.lorreria.vidgridfree.R;
import com.belveno.dev.common.tasks.ComboAsyncTask;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterPoster extends SocialPoster {

    /**
     * Request code used to launch TwitterLoginActivity and to recognise its result.
     */
    private static final int REQUEST_TWITTER_LOGIN = 1001;

    /**
     * Holds the user's access token once login succeeds; isTwitterLoggedIn reads it from here.
     */
    private AsyncTwitter twitter;

    public TwitterPoster(Activity activity, Listener listener) {

        init(activity, listener);

        // Must follow init because configureTwitter reads string resources through activity.
        this.twitter = configureTwitter();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (REQUEST_TWITTER_LOGIN == requestCode) {

            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The login activity has saved a token, so this second attempt finds it in the
                    // cache and goes on to post.
                    startTwitterLogin();
                    break;
                default:

                    // Login was cancelled or failed, so the entry waiting at the queue head is
                    // dropped and the listener is told posting is over.
                    queue.poll();
                    listener.onPostingCompleted();

                    break;
            }
        }
    }

    /*
     * Twitter supported Methods
     */
    @Override
    public void post(String collagePath, boolean isVideo) {

        post(new Post(collagePath, isVideo));
    }

    /**
     * Post a photo update to twitter
     * 
     * @param post
     */
    private void post(Post post) {

        listener.onPostingStarted();
        queue.add(post);

        // isTwitterReady and isTwitterLoggedIn give the same answer, so exactly one of the two
        // calls below runs for each post.
        if (isTwitterReady()) {
            startTwitterPost();
        }

        if (!isTwitterLoggedIn())
            startTwitterLogin();
    }

    @Override
    public void login() {
        // A login-only entry: once logged in, startTwitterPost drops it and reports completion.
        post(new Post());
    }

    /*
     * Twitter helper methods
     */
    /**
     * Configure the AsyncTwitter object
     * 
     * @return the configured AsyncTwitter object
     */
    private AsyncTwitter configureTwitter() {

        ConfigurationBuilder cb = new ConfigurationBuilder();
        String consumerKey = activity.getString(R.string.twitter_consumer_key);
        String consumerSecret = activity.getString(R.string.twitter_consumer_secret);

        // The consumer key and secret come from resources; startTwitterLogin adds the user's
        // access token later.
        cb.setDebugEnabled(true).setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        AsyncTwitterFactory tf = new AsyncTwitterFactory(cb.build());
        AsyncTwitter result = tf.getInstance();

        result.addListener(new TwitterAdapter() {

            @Override
            public void updatedStatus(final twitter4j.Status status) {

                // AsyncTwitter calls its listeners from its own worker thread, so the toast and
                // the listener call are moved to the UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.post_success, Toast.LENGTH_SHORT).show();

                        listener.onPostingCompleted();
                    }
                });

            }

            @Override
            public void onException(final TwitterException te, TwitterMethod method) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A failed status update shows twitter4j's error message and still reports
                        // completion.
                        Toast.makeText(activity, te.getErrorMessage(), Toast.LENGTH_SHORT).show();

                        listener.onPostingCompleted();
                    }
                });
            }
        });

        return result;
    }

    private void startTwitterLogin() {

        AccessToken cachedToken = TwitterLoginActivity.getCachedToken(activity);

        // A token cached by an earlier login skips the login screen entirely.
        if (cachedToken != null) {
            twitter.setOAuthAccessToken(cachedToken);
            startTwitterPost();
        } else {
            // The reply from the login activity arrives in onActivityResult under
            // REQUEST_TWITTER_LOGIN.
            TwitterLoginActivity_.intent(activity).startForResult(REQUEST_TWITTER_LOGIN);
        }
    }

    private void startTwitterPost() {

        Post post = queue.peek();
        if (post != null) {

            // Both branches take the head off the queue: a login-only entry ends here with a
            // completion call, while a real post goes on to upload.
            if (post.loginOnly) {
                queue.remove(post);
                listener.onPostingCompleted();
            } else {

                queue.remove(post);

                executeTwitterRequest(post);
            }
        }
    }

    private void executeTwitterRequest(final Post post) {

        new ComboAsyncTask<Void, Void, TwitpicPoster.TwitpicResult>(activity) {

            {
                withErrorReporting(true);
            }

            @Override
            protected TwitpicPoster.TwitpicResult wrappedDoInBackground(Void... params) throws Exception {

                // Twitpic needs the app's consumer pair plus the user's token pair, both halves
                // read from the access token set during login.
                TwitpicPoster twitpic = new TwitpicPoster(
                        activity.getString(R.string.twicpic_key),
                        activity.getString(R.string.twitter_consumer_key),
                        activity.getString(R.string.twitter_consumer_secret),
                        twitter.getOAuthAccessToken().getToken(),
                        twitter.getOAuthAccessToken().getTokenSecret());

                // The fixed text "Collage" is sent as the Twitpic message.
                return twitpic.uploadAndPost(post.getPostFile(), "Collage");

            }

            @Override
            public void afterPostExecuteSuccess(TwitpicPoster.TwitpicResult result) {
                if (result != null) {

                    // The status puts the share text and the Twitpic link on two lines; for
                    // example, text "A" and url "B" give "A\nB". The AsyncTwitter listener then
                    // reports completion.
                    twitter.updateStatus(new StatusUpdate(String.format("%s\n%s",
                            activity.getString(R.string.share_twitter),
                            result.url)));
                } else {
                    // A null upload result ends the post here, with a failure toast and a
                    // completion call.
                    Toast.makeText(activity, R.string.post_failed, Toast.LENGTH_LONG).show();
                    listener.onPostingCompleted();
                }
            }

        }.execute();
    }

    /**
     * Check if Twitter is logged in and ready
     */
    private boolean isTwitterReady() {
        return isTwitterLoggedIn();
    }

    private boolean isTwitterLoggedIn() {

        boolean loggedIn = false;

        try {
            // Logged in means an access token is set; any exception thrown while reading it counts
            // as not logged in.
            loggedIn = twitter.getOAuthAccessToken() != null;
        } catch (Exception e) {

        }

        return loggedIn;
    }
}
