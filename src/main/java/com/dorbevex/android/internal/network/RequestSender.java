/*
 * Performs one HTTP exchange with retries and returns the response body parsed as a JSON object,
 * or null. A caller sets the URL, an optional body and a method (POST by default), then calls
 * sendRequest. sendRequest repeats handleRequest up to the configured retry count and waits five
 * seconds after each failed attempt. handleRequest opens the connection, writes any body and
 * passes the response stream to readStream, which collects it into a string and parses it. The
 * URL, body and method stay on the instance, so the same request can be sent again.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class RequestSender {

    //  //////////////
    //  TAG
    //  //////////////
    private static final String TAG = "RequestManager";

    // Url of the request
    private URL url;

    // Content of the request
    private String content;

    // Method of the request
    private String requestMethod = "POST";

    // Time between retries
    private static final int WAIT_TIME_BETWEEN_RETRY = 1000 * 5; // 5 seconds

    /**
     * Getters and Setters
     */
    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String method) {
        requestMethod = method;
    }

    /**
     * With a retry count of 3 and every attempt failing, this makes three attempts and sleeps
     * after each one, including the last, so it returns null after about 15 seconds plus the
     * timeouts. A count of zero or less sends nothing and returns null.
     */
    JSONObject sendRequest() {
        JSONObject json = null;
        // Launch request until it success or retry count reached
        for (int i = 0; i < Configuration.getRequestRetryCount(); i++) {

            // Launch request
            Ln.d(TAG, "Launch request " + i);
            json = handleRequest();

            if (json != null) {
                // Operation succeeded
                Ln.d(TAG, "Successful request " + i);
                break;
            } else {
                // Operation failed
                Ln.d(TAG, "Request " + i + " failed. Will retry in few seconds");
                try {
                    Thread.sleep(WAIT_TIME_BETWEEN_RETRY);
                } catch (InterruptedException e) {
                    // An interrupt ends the retries and stays set for the caller.
                    Ln.e(TAG, "Exception while waiting for next retry", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return json;
    }

    /**
     * Send the request with information inside this object
     *
     * @return the json response from the url if success else null
     */
    private JSONObject handleRequest() {
        Ln.d(TAG, "sendRequest(" + url + ", " + content);

        HttpURLConnection c = null;

        // Create connection
        try {
            // setUrl must have been given a non-null URL first. Only IOException is caught here.
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(Configuration.getRequestTimeout());
            c.setReadTimeout(Configuration.getRequestTimeout());
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("APIContext", Configuration.isApplicationInDebug() ? "DEV" : "PROD");
            // Output is enabled only when there is a body. The campaign GET sets no content, so
            // nothing is written for it.
            if (content != null) {
                c.setDoOutput(true);
            }
            c.setDoInput(true);
            c.setRequestMethod(getRequestMethod());
        } catch (IOException e) {
            Ln.e(TAG, "Cannot open connection to URL in sendRequest()", e);
        }

        // If opening failed, c is still null and the attempt returns null, which lets sendRequest
        // retry.
        if (c != null) {
            // Connect to Network
            try {
                // A connect failure is only logged. The stream calls that follow decide whether
                // the attempt fails.
                c.connect();
            } catch (IOException e) {
                Ln.e(TAG, "Cannot connect to server", e);
            }

            if (content != null) {
                // Write content
                try {
                    OutputStream out = new BufferedOutputStream(c.getOutputStream());
                    out.write(content.getBytes());
                    out.flush();
                } catch (IOException e) {
                    Ln.e(TAG, "Cannot write content in input stream", e);
                    c.disconnect();
                    return null;
                }
            } else {
                Ln.d(TAG, "No content for this request : " + url.toString());
            }

            // Read response content
            try {
                // The status code is only logged. For error statuses, getInputStream throws
                // IOException, so those attempts return null and are retried.
                int responseCode = c.getResponseCode();
                Ln.d(TAG, "Server response code : " + responseCode);
                InputStream in = new BufferedInputStream(c.getInputStream());
                return readStream(in);
            } catch (IOException e) {
                Ln.e(TAG, "Cannot read input stream from URL in sendRequest()", e);
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot read input stream from URL in sendRequest()", e);
            } finally {
                // Runs on every read outcome, including the successful return above.
                c.disconnect();
            }
        }
        return null;
    }

    /**
     * Read streams
     *
     * @param in the {@code InputStream} to read
     * @return the json object built from stream. throws Exception if json is
     *         wrong
     */
    private JSONObject readStream(InputStream in) throws IOException, JSONException {

        final StringWriter writer = new StringWriter();
        Reader reader = new InputStreamReader(in);
        // Reads up to 256 chars at a time until read returns -1. For example, a 600-char body
        // takes reads of 256, 256 and 88.
        char[] buffer = new char[256];
        for (;;) {
            int charCount = reader.read(buffer);
            if (-1 == charCount) {
                break;
            }
            writer.write(buffer, 0, charCount);
        }

        Ln.d(TAG, "Response received :" + writer.toString());
        JSONTokener tokener = new JSONTokener(writer.toString());
        // The body must be a JSON object. An array or plain text throws JSONException, which
        // handleRequest treats as a failed attempt.
        return new JSONObject(tokener);
    }

}
