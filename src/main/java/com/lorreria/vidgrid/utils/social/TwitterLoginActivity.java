/*
 * Runs Twitter's OAuth sign-in inside a WebView and stores the resulting access token pair in
 * private SharedPreferences. On create, a background task gets a request token bound to
 * CALLBACK_URL and loads its authentication page. When the page redirects to a URL containing that
 * string, the client hands it to RetrieveAccessTokenTask, which exchanges the verifier for an
 * access token, saves it, sets RESULT_OK and finishes. The twitter and requestToken fields are
 * filled by the first task and read by the second, so the exchange depends on the first task
 * having succeeded. getCachedToken reads the stored pair back without starting the activity.
 */
package com.lorreria.vidgrid.utils.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorreria.vidgrid.activity.base.VGActivity;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

@EActivity(R.layout.activity_web_view)
public class TwitterLoginActivity extends VGActivity {
    private static final String LOG_TAG = "TwitterLoginActivity";

    /**
     * Name of the preferences file shared by getCachedToken and the token writer below.
     */
    private static final String DEFAULT_CACHE_KEY = "com.twitter.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String CACHED_TOKEN = "cachedToken";
    private static final String CACHED_TOKEN_SECRET = "cachedTokenSecret";

    /**
     * Passed as the OAuth callback, then matched by substring against every URL the WebView is
     * asked to load. It need not be a real page because the redirect is intercepted before it
     * loads.
     */
    private static final String CALLBACK_URL = "callback_url_may_be_anything";

    @ViewById(R.id.progress)
    protected ProgressBar progress;

    @ViewById(R.id.webView)
    protected WebView webView;

    private Twitter twitter;
    private RequestToken requestToken;

    public static AccessToken getCachedToken(Context context) {
        SharedPreferences shared = context.getSharedPreferences(DEFAULT_CACHE_KEY,
                                                                Context.MODE_PRIVATE);

        String token = shared.getString(CACHED_TOKEN, null);
        String tokenSecret = shared.getString(CACHED_TOKEN_SECRET, null);

        // A token is returned only when both parts are stored; if either part is missing the
        // result is null, which TwitterPoster treats as not logged in.
        return (token != null && tokenSecret != null) ? new AccessToken(
                token, tokenSecret) : null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        startLogin();
    }

    private void startLogin() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Stays null when the request token call fails, so onPostExecute loads nothing and
                // the progress bar stays visible.
                String result = null;
                try {
                    String consumerKey = getString(R.string.twitter_consumer_key);
                    String consumerSecret = getString(R.string.twitter_consumer_secret);

                    TwitterFactory factory = new TwitterFactory();
                    twitter = factory.getInstance();
                    // The consumer pair from resources must be set before a request token can be
                    // obtained.
                    twitter.setOAuthConsumer(consumerKey, consumerSecret);

                    requestToken = twitter
                                           .getOAuthRequestToken(CALLBACK_URL);

                    result = requestToken.getAuthenticationURL();

                } catch (TwitterException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

                return result;
            }

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    // JavaScript is enabled for the authentication page, and the custom client is
                    // attached before loading so the callback redirect is caught.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new CustomWebViewClient());
                    webView.loadUrl(result);
                }
            }
        }.execute();
    }

    public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {

        @Override
        protected Void doInBackground(Uri... params) {
            final Uri uri = params[0];
            // The verifier in the callback query string completes the exchange for the request
            // token obtained in startLogin.
            final String oauthVerifier = uri.getQueryParameter("oauth_verifier");

            try {
                AccessToken oAuthAccessToken = twitter
                                                       .getOAuthAccessToken(requestToken, oauthVerifier);

                String token = oAuthAccessToken.getToken();
                String secret = oAuthAccessToken.getTokenSecret();

                // Stored under the same file and keys that getCachedToken reads.
                SharedPreferences prefs = getSharedPreferences(DEFAULT_CACHE_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(CACHED_TOKEN, token);
                editor.putString(CACHED_TOKEN_SECRET, secret);
                editor.commit();

                // Only a successful exchange sets RESULT_OK; on failure the caller sees the
                // default RESULT_CANCELED.
                setResult(RESULT_OK);
            } catch (TwitterException e) {
                Log.e(LOG_TAG, e.getErrorMessage(), e);
            }
            // Reached on both success and failure, so the login screen always closes after the
            // callback.
            finish();
            return null;
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the callback URL; any other URL
            // returns false and loads normally.
            boolean result = true;
            if (url.contains(CALLBACK_URL)) {
                Uri uri = Uri.parse(url);
                new RetrieveAccessTokenTask().execute(uri);
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner shown in onPreExecute once any page has loaded.
            progress.setVisibility(View.GONE);
        }
    }

}
