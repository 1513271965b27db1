/*
 * Sends HTTP requests through HttpURLConnection and returns the response body as a string, or
 * parsed as a JSONObject or JSONArray. Each request first claims the instance through mIsRunning,
 * so one Connection runs one request at a time. It then opens the connection, writes any body, and
 * reads the response line by line while watching mCancelRead. In finally it disconnects and closes
 * the reader, and only then rethrows a caught IOException. cancel() may be called from another
 * thread: it makes the read loop stop so the request returns null, and it disconnects the shared
 * mConnection. The short overloads and the JSON variants all run through the map-based request.
 */
package br.com.nordenia.androidframework.net;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection {

    /**
     * Set while a request runs, so a second call on the same instance throws
     * IllegalStateException. Cleared once the finally block has run.
     */
    private boolean mIsRunning = false;
    /**
     * volatile so that a cancel() from another thread is seen by the read loop. Reset to false
     * when each request starts.
     */
    private volatile boolean mCancelRead = false;
    /**
     * Holds the current request's connection so cancel() can reach it. It is not cleared when a
     * request ends.
     */
    private HttpURLConnection mConnection;

    /**
     * Sets the flag before disconnecting, so the read loop stops before its next append. The
     * disconnect runs on a new thread, not the caller's.
     */
    public void cancel() {
        mCancelRead = true;
        if (mConnection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mConnection.disconnect();
                }
            }).start();
        }
    }

    /**
     * POSTs jsonPayload as the body and returns the response lines joined without their line
     * breaks. For example, "a\nb" comes back as "ab", because readLine strips terminators. Returns
     * null if cancel() stopped the read.
     */
    public String request(String url, Integer connectionTimeout, Integer readTimeout, String jsonPayload) throws IllegalStateException, IOException {
        // Throws before touching any state, so the request already in progress is unaffected.
        if (mIsRunning) {
            throw new IllegalStateException("A connection is already in progress!");
        } else {
            mIsRunning = true;
            mCancelRead = false;
        }

        BufferedReader reader = null;
        IOException exception = null;
        String result = null;

        try {
            URL link = new URL(url);

            mConnection = (HttpURLConnection) link.openConnection();
            mConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            mConnection.setRequestMethod("POST");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);

            if (connectionTimeout != null) mConnection.setConnectTimeout(connectionTimeout);
            if (readTimeout != null) mConnection.setReadTimeout(readTimeout);

            // APPEND PARAMS
            OutputStream os = mConnection.getOutputStream();
            // Encoded as UTF-8 to match the charset in the Content-Type header.
            os.write(jsonPayload.getBytes("UTF-8"));
            os.close();

            // getOutputStream has already connected, and HttpURLConnection ignores connect() on a
            // connection that is already open.
            mConnection.connect();
            // An HTTP error status makes getInputStream throw an IOException. That exception lands
            // in the catch below.
            InputStream stream = mConnection.getInputStream();
            StringBuilder response = new StringBuilder();

            if (stream != null) {
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                // The flag is checked after each line is read, so a cancel mid-response discards
                // the partial text.
                while ((line = reader.readLine()) != null && !mCancelRead) {
                    response.append(line);
                }
                // A cancel that arrives after the last line but before this check still gives
                // null.
                if (mCancelRead) {
                    result = null;
                } else {
                    result = response.toString();
                }
            } else {
                throw new IOException("Server returned null");
            }
        } catch (IOException ex) {
            // The exception is held until the connection and reader are released, and is rethrown
            // after mIsRunning is cleared.
            exception = ex;
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException e) {
                Log.e("AndroidFramework", "Error closing reader", e);
            }
        }

        // Cleared before the rethrow, so the instance can be reused after a failed request.
        mIsRunning = false;

        if (exception != null) {
            throw exception;
        }

        return result;
    }

    /**
     * With isPost false, params go into the query string through Uri.Builder. With isPost true,
     * they go into the body as URL-encoded key=value pairs. A null or empty map sends no parameters
     * at all.
     */
    public String request(String url, Integer connectionTimeout, Integer readTimeout, Map<String, String> params, boolean isPost) throws IllegalStateException, IOException {
        if (mIsRunning) {
            throw new IllegalStateException("A connection is already in progress!");
        } else {
            mIsRunning = true;
            mCancelRead = false;
        }

        BufferedReader reader = null;
        IOException exception = null;
        String result = null;

        try {
            StringBuilder builder = null;
            // With null or empty params, builder stays null, so no body is written even for a
            // POST.
            if (params != null && !params.isEmpty()) {
                if (isPost) {
                    builder = new StringBuilder();
                } else {
                    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                    for (String key : params.keySet()) {
                        uriBuilder.appendQueryParameter(key, params.get(key));
                    }
                    url = uriBuilder.build().toString();
                }

                // APPEND PARAMS
                if (isPost) {
                    Iterator<String> iterator = params.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = params.get(key);

                        // Every pair is URL-encoded (UTF-8) and prefixed with "&", and substring(1)
                        // drops the first one, e.g. {a=1, b=x y} gives "&a=1&b=x+y", then
                        // "a=1&b=x+y". Pair order follows the map's key iteration.
                        builder.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                    }
                }
            }

            URL link = new URL(url);

            mConnection = (HttpURLConnection) link.openConnection();

            if (connectionTimeout != null) mConnection.setConnectTimeout(connectionTimeout);
            if (readTimeout != null) mConnection.setReadTimeout(readTimeout);

            // The method follows isPost even when there is no body to send.
            if (isPost) {
                mConnection.setRequestMethod("POST");
            } else {
                mConnection.setRequestMethod("GET");
            }

            // APPEND PARAMS
            if (builder != null) {
                mConnection.setDoInput(true);
                mConnection.setDoOutput(true);
                OutputStream os = mConnection.getOutputStream();
                // URLEncoder output is plain ASCII, so the default charset gives the same bytes as
                // UTF-8.
                os.write(builder.substring(1).getBytes());
                os.close();
            }

            mConnection.connect();
            InputStream stream = mConnection.getInputStream();
            StringBuilder response = new StringBuilder();

            if (stream != null) {
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while ((line = reader.readLine()) != null && !mCancelRead) {
                    response.append(line);
                }
                if (mCancelRead) {
                    result = null;
                } else {
                    result = response.toString();
                }
            } else {
                throw new IOException("Server returned null");
            }
        } catch (IOException ex) {
            exception = ex;
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException e) {
                Log.e("AndroidFramework", "Error closing reader", e);
            }
        }

        mIsRunning = false;

        if (exception != null) {
            throw exception;
        }

        return result;
    }

    /**
     * A GET with no parameters and the default timeouts.
     */
    public String request(String link) throws IllegalStateException, IOException {
        return request(link, null, null, null, false);
    }

    /**
     * Returns null when the request was cancelled. Throws JSONException if the body is not a JSON
     * object.
     */
    public JSONObject requestJsonObject(String link, Integer connectionTimeout, Integer readTimeout, Map<String, String> params, boolean isPost)
            throws JSONException, IllegalStateException, IOException {
        JSONObject jsonObject = null;

        String result = request(link, connectionTimeout, readTimeout, params, isPost);

        if (result != null) {
            jsonObject = new JSONObject(result);
        }

        return jsonObject;
    }

    /**
     * A GET with no parameters, parsed as a JSONObject.
     */
    public JSONObject requestJsonObject(String link)
            throws JSONException, IllegalStateException, IOException {
        return requestJsonObject(link, null, null, null, false);
    }

    /**
     * Same as requestJsonObject, but the body must be a JSON array.
     */
    public JSONArray requestJsonArray(String link, Integer connectionTimeout, Integer readTimeout, Map<String, String> params, boolean isPost)
            throws JSONException, IllegalStateException, IOException {
        JSONArray jsonArray = null;

        String result = request(link, connectionTimeout, readTimeout, params, isPost);

        if (result != null) {
            jsonArray = new JSONArray(result);
        }

        return jsonArray;
    }
}
