/*
 * Sends HTTP requests and wraps each reply in a NetworkResult that holds the status code and, on
 * success, a response stream. GET uses HttpURLConnection and puts the parameters in the query
 * string. PUT, POST, PATCH and DELETE use Apache HttpClient and all pass through one shared send
 * method, with either a form-encoded body built from name/value pairs or a JSON body marshalled
 * from an object. upload writes a multipart form body by hand over HttpURLConnection. The
 * throwExceptions flag, set at construction, decides whether a non-success status throws a
 * NetworkException or is only recorded in the result.
 */
package com.belveno.dev.common.network;

import android.util.Log;

import com.belveno.dev.common.utils.JsonParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class Transport {
    private static final String TAG = Transport.class.getSimpleName();

    /**
     * Timeouts in milliseconds: 15 s to connect and 60 s of read silence. The HttpClient path and
     * upload apply them, but get sets neither.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;
    public static final String PATCH = "PATCH";
    private static final String CONTENT_ENCODING_JSON = "application/json";
    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Separates the parts of the multipart body in upload. It must not occur inside a parameter
     * value or the file bytes, or the server would split the body there.
     */
    private static final String MULTIPART_BOUNDARY = "------------------563i2ndDfv2rTHiSsdfsdbouNdArYfORhxcvxcvefj3q2f";
    /**
     * Multipart lines need CRLF, not a bare newline.
     */
    private static String EOL = "\r\n";
    public static final String PUT = "PUT";
    public static final String POST = "POST";
    public static final String DELETE = "DELETE";

    /**
     * When true, a non-success status throws NetworkException with that code. When false, the
     * caller must check the code on the returned result; get and send then leave its stream unset.
     */
    private boolean throwExceptions;

    public Transport(boolean throwExceptions){
        this.throwExceptions = throwExceptions;
    }

    /**
     * The pairs become an application/x-www-form-urlencoded body through UrlEncodedFormEntity, for
     * DELETE as well.
     */
    public NetworkResult put(String aUrl, BasicNameValuePair... aParams) throws NetworkException {
        return send(aUrl, PUT, aParams);
    }

    public NetworkResult post(String aUrl, BasicNameValuePair... aParams) throws NetworkException {
        return send(aUrl, POST, aParams);
    }

    public NetworkResult patch(String aUrl, BasicNameValuePair... aParams) throws NetworkException {
        return send(aUrl, PATCH, aParams);
    }

    public NetworkResult delete(String aUrl, BasicNameValuePair... aParams) throws NetworkException {
        return send(aUrl, DELETE, aParams);
    }

    /**
     * The object is marshalled to JSON and sent as a UTF-8 body, flagged so send adds Content-Type
     * application/json.
     */
    public <T> NetworkResult putObject(String aUrl, T object) throws NetworkException {
        return sendObject(aUrl, PUT, object);
    }

    public <T> NetworkResult postObject(String aUrl, T object) throws NetworkException {
        return sendObject(aUrl, POST, object);
    }

    public <T> NetworkResult patchObject(String aUrl, T object) throws NetworkException {
        return sendObject(aUrl, PATCH, object);
    }

    public <T> NetworkResult deleteObject(String aUrl, T object) throws NetworkException {
        return sendObject(aUrl, DELETE, object);
    }

    public NetworkResult get(String aUrl, BasicNameValuePair... aParams) throws NetworkException {
        NetworkResult result = new NetworkResult();
        try {
            String query = urlEncodeParams(aParams);
            // A null or empty parameter list gives an empty query, so no '?' is appended.
            if (query.length() > 0) {
                aUrl = aUrl + "?" + query;
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(aUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            // getResponseCode waits for the reply headers; the body stream is handed over unread.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpStatus.SC_OK) {
                Log.d(TAG, "GET " + aUrl + " complete!");
                result.setInputStream(conn.getInputStream());
            } else if (throwExceptions) {
                throw new NetworkException(responseCode);
            }

            result.setHttpResponseCode(responseCode);
        } catch (NetworkException e) {
            throw e;
        } catch (Exception e) {
            logError(aUrl, e);
            throw new NetworkException(e);
        }

        return result;
    }

    /**
     * Maps the verb name to an Apache request that can carry a body. Any name other than PUT,
     * PATCH or DELETE, including unknown strings, becomes HttpPost, and the check is
     * case-sensitive, so "put" becomes a POST. Being protected, it can be overridden by a
     * subclass.
     */
    protected HttpEntityEnclosingRequestBase getRequest(String method, String url) {
        HttpEntityEnclosingRequestBase result;
        if(method.equals(PUT)) {
            result = new HttpPut(url);
        } else if(method.equals(PATCH)) {
            result = new HttpPatch(url);
        }else if(method.equals(DELETE)){
            result = new HttpDeleteWithParams(url);
        } else {
            result = new HttpPost(url);
        }
        return result;
    }

    private NetworkResult send(String aUrl, String method, BasicNameValuePair... aParams) throws NetworkException {
        // This logs the array reference, not the pairs it holds.
        Log.d(TAG, "params: " + aParams);
        try {
            // paramList turns a null array into an empty list, so the body is then empty rather
            // than failing.
            return send(aUrl, method, new UrlEncodedFormEntity(paramList(aParams)), false);
        } catch (UnsupportedEncodingException e) {
            logError(aUrl, e);
            throw new NetworkException(e);
        }
    }

    private <T> NetworkResult sendObject(String aUrl, String method, T object) throws NetworkException {
        String json = JsonParser.marshall(object);
        Log.d(TAG, "params: " + json);
        try {
            // StringEntity alone would be labelled text/plain, so passing true makes send set the
            // JSON content type.
            return send(aUrl, method, new StringEntity(json, HTTP.UTF_8), true);
        } catch (UnsupportedCharsetException e) {
            logError(aUrl, e);
            throw new NetworkException(e);
        }
    }

    /**
     * Shared by both body styles. It creates a new DefaultHttpClient on every call with the class
     * timeouts and executes the request built by getRequest.
     */
    private NetworkResult send(String aUrl, String method, HttpEntity entity, boolean isJson) throws NetworkException {
        NetworkResult result = new NetworkResult();
        try {
            HttpEntityEnclosingRequestBase request = getRequest(method, aUrl);
            request.setEntity(entity);
            if (isJson) {
                request.setHeader(CONTENT_TYPE, CONTENT_ENCODING_JSON);
            }

            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
            // The socket read timeout: 60000 ms with no data aborts the call, and the resulting
            // exception is wrapped as a NetworkException.
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);

            HttpResponse response = client.execute(request);

            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                Log.d(TAG, method + " " + aUrl + " complete!");
                // On 200 the entity content is returned unread, and the client is not shut down
                // here.
                result.setInputStream(response.getEntity().getContent());
            } else if (throwExceptions) {
                throw new NetworkException(responseCode);
            }

            result.setHttpResponseCode(responseCode);
        } catch (NetworkException e) {
            throw e;
        } catch (Exception e) {
            logError(aUrl, e);
            throw new NetworkException(e);
        }

        return result;
    }

    /**
     * Copies the pairs into the List type that UrlEncodedFormEntity takes, keeping their order and
     * any duplicates.
     */
    private List<NameValuePair> paramList(BasicNameValuePair... aParams) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();

        if (aParams != null) {
            for (BasicNameValuePair pair : aParams) {
                result.add(pair);
            }
        }

        return result;
    }

    /**
     * Joins name=value pairs with '&', encoding both sides with URLEncoder in UTF-8. Example:
     * (a,"1 2") and (b,"x&y") give a=1+2&b=x%26y. A null name or value makes URLEncoder throw
     * NullPointerException, which get wraps as a NetworkException.
     */
    private String urlEncodeParams(BasicNameValuePair... aParams) throws UnsupportedEncodingException {
        String result = "";

        if (aParams != null) {
            for (BasicNameValuePair pair : aParams) {
                if (result.length() > 0) {
                    result += "&";
                }

                result += URLEncoder.encode(pair.getName(), "UTF-8") + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
            }
        }

        return result;
    }

    private void logError(String aUrl, Exception e) {
        Log.e(TAG, "Error while sendidng string to " + aUrl, e);
    }

    /**
     * Sends one text part per parameter, then the file as a part named partName, then the closing
     * boundary. method goes straight to setRequestMethod, which rejects PATCH with a
     * ProtocolException.
     */
    public NetworkResult upload(String url ,
                        File file,
                        String partName ,
                        String method,
                        BasicNameValuePair... aParams) throws NetworkException {
        NetworkResult result = new NetworkResult();
        HttpURLConnection httpUrlConnection = null;
        OutputStream request = null;

        try {
            httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();

            httpUrlConnection.setReadTimeout(READ_TIMEOUT);
            httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT);

            httpUrlConnection.setRequestMethod(method);

            httpUrlConnection.setRequestProperty(CONTENT_TYPE, "multipart/form-data;boundary=" + MULTIPART_BOUNDARY);

            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            // getOutputStream opens the connection, so every request property must be set before
            // this line.
            request = new BufferedOutputStream(httpUrlConnection.getOutputStream());

            if(aParams!=null) {
                for (BasicNameValuePair param : aParams) {
                    // Each text part is a boundary line, a Content-Disposition header, a blank
                    // line, the value and a CRLF. getBytes uses the platform default charset, so
                    // how non-ASCII text is encoded depends on the device.
                    request.write(("--" + MULTIPART_BOUNDARY + EOL).getBytes());
                    request.write(("Content-Disposition: form-data; name=\"" + param.getName() + "\"").getBytes());
                    request.write((EOL + EOL + param.getValue() + EOL).getBytes());
                }
            }

            if(request!=null) {
                request.write(("--" + MULTIPART_BOUNDARY + EOL).getBytes());
                // The part name comes from partName, but the filename and Content-Type are always
                // file.jpg and image/jpeg, whatever the file holds.
                request.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"file.jpg\"\r\n", partName).getBytes());
                request.write("Content-Type: image/jpeg\r\n\r\n".getBytes());

                FileInputStream fStream = null;
                try {
                    fStream = new FileInputStream(file);
                    int readLength;
                    byte[] buffer = new byte[1024];
                    // Copies the file in 1 KB chunks until read returns -1 at end of file.
                    while ((readLength = fStream.read(buffer)) > 0) {
                        request.write(buffer, 0, readLength);
                    }
                } finally {
                    if (fStream != null) {
                        try {
                            fStream.close();
                        } catch (IOException e) {
                            // closing failure is ignored
                        }
                    }
                }

                // The leading CRLF ends the file data, and the trailing "--" after the boundary
                // closes the whole body.
                request.write((EOL + "--" + MULTIPART_BOUNDARY + "--" + EOL).getBytes());
                request.write(EOL.getBytes());
                request.flush();
            }

            // Reading the response code completes the request and waits for the server's reply.
            int responseCode = httpUrlConnection.getResponseCode();

            // Any 2xx counts as success. Unlike get and send, both branches pass the stream to
            // result.readStream() here, and the error branch logs the value it returns.
            if (responseCode >= 200 && responseCode < 300) {
                Log.d(TAG, "Send to " + url + " complete!");
                result.setInputStream(httpUrlConnection.getInputStream());
                result.readStream();
            } else {
                Log.d(TAG, "Send to " + url + " error!");
                // Error replies are read from getErrorStream, because getInputStream throws for
                // 4xx and 5xx codes.
                result.setInputStream(httpUrlConnection.getErrorStream());
                String error = result.readStream();
                Log.d(TAG, "Error: " + error);
                if (throwExceptions) {
                    throw new NetworkException(responseCode);
                }
            }

            result.setHttpResponseCode(responseCode);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // The output stream is closed and the connection disconnected on every path, after
            // readStream has already taken the response.
            if (request != null) {
                try {
                    request.close();
                } catch (IOException e) {
                    Log.e(TAG, "sendFileToServer exception: close OutputStream", e);
                }
            }

            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }

        return result;
    }
}
