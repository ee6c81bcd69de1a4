/*
 * Uploads a media file to Twitpic's uploadAndPost endpoint in a single request. The app key, the
 * Twitter consumer pair and the user's OAuth token pair are sent as form fields next to the file.
 * The server's JSON reply is parsed into a TwitpicResult, whose url field carries the link to the
 * uploaded media. A null result means no response stream came back, and transport failures reach
 * the caller as NetworkException.
 */
package com.lorreria.vidgrid.utils.social;

import android.util.Log;

import com.belveno.dev.common.network.NetworkException;
import com.belveno.dev.common.network.NetworkResult;
import com.belveno.dev.common.network.Transport;
import com.belveno.dev.common.utils.JsonParser;

import java.io.File;

import org.apache.http.message.BasicNameValuePair;

public class TwitpicPoster {

    /**
     * Target of the JSON parsing; TwitterPoster reads only its url field, when it builds the
     * status text.
     */
    public class TwitpicResult {
        String url;
    }

    private static final String PARAM_KEY = "key";
    private static final String PARAM_CONSUMER_TOKEN = "consumer_token";
    private static final String PARAM_CONSUMER_SECRET = "consumer_secret";
    private static final String PARAM_OAUTH_TOKEN = "oauth_token";
    private static final String PARAM_OAUTH_SECRET = "oauth_secret";
    private static final String PARAM_MEDIA = "media";
    private static final String PARAM_MESSAGE = "message";

    private static final String URL = "https://api.twitpic.com/1/uploadAndPost.json";

    private String key;
    private String consumerToken;
    private String consumerSecret;
    private String oauthToken;
    private String oauthSecret;

    /**
     * All five credentials are stored as given and sent unchanged with every upload.
     */
    public TwitpicPoster(String key, String consumerToken, String consumerSecret,
                         String oauthToken, String oauthSecret) {
        this.key = key;
        this.consumerToken = consumerToken;
        this.consumerSecret = consumerSecret;
        this.oauthToken = oauthToken;
        this.oauthSecret = oauthSecret;
    }

    public TwitpicResult uploadAndPost(File media, String message) throws NetworkException {

        // A null message is sent as an empty string, so the message field is always present.
        if (message == null)
            message = "";

        // The file goes under the "media" field of a POST request, and each remaining pair is sent
        // as a named parameter.
        NetworkResult result = new Transport(true).upload(URL, media, PARAM_MEDIA, "POST",
                                                          new BasicNameValuePair(PARAM_KEY,
                                                                                 key),
                                                          new BasicNameValuePair(PARAM_CONSUMER_TOKEN,
                                                                                 consumerToken),
                                                          new BasicNameValuePair(PARAM_CONSUMER_SECRET,
                                                                                 consumerSecret),
                                                          new BasicNameValuePair(PARAM_OAUTH_TOKEN,
                                                                                 oauthToken),
                                                          new BasicNameValuePair(PARAM_OAUTH_SECRET,
                                                                                 oauthSecret),
                                                          new BasicNameValuePair(PARAM_MESSAGE,
                                                                                 message));

        // With no input stream there is no body to parse, so null is returned and TwitterPoster
        // shows its failure toast.
        if (result.getInputStream() == null)
            return null;

        // The response body is read once here for the debug log and again below for parsing.
        Log.d("Twitpic", result.readStream());

        return JsonParser.unmarshall(result.readStream(), TwitpicResult.class);
    }

}
