package com.valvirel.android.kage.util;

import android.content.Context;

import java.io.File;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Class for getting documents using HTTP.
 */
public class HttpAccessor {
    /**
     * Used as both the connect and the socket read timeout, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final String LOG_TAG = "HttpAccessor";

    /**
     * Shared by every request on this instance. It holds the status of whichever response was read
     * last and keeps its old value when execute throws.
     */
    private volatile int lastStatusCode;

    public int calculateChecksum(String string) {
        // String.hashCode, so the same text gives the same value across runs; null throws.
        return string.hashCode();
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    /**
     * Process a URL in a new thread.
     */
    public void writeToFileInBackground(final Context context, final String url, final String filename,
                                        final Runnable runWhenDone) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    writeToFile(context, url, filename);
                } catch (Exception e) {
                    FilteredLog.e(LOG_TAG, "Failed to load url: " + url, e);
                } finally {
                    // Runs on the background thread, whether or not the fetch succeeded.
                    if (runWhenDone != null) {
                        runWhenDone.run();
                    }
                }
            }
        }, LOG_TAG).start();
    }

    /**
     * Process a URL in a new thread.
     */
    public void getInBackground(final String url, final GetRequestResult runWhenDone) {
        new Thread(new Runnable() {
            public void run() {
                String result = null;
                try {
                    result = get(url);
                } catch (Exception e) {
                    FilteredLog.e(LOG_TAG, "Request failed", e);
                } finally {
                    if (runWhenDone != null) {
                        // Called on the background thread. result is null when the request failed
                        // or had no entity.
                        runWhenDone.onRequestComplete(HttpAccessor.this.getLastStatusCode(), result);
                    }
                }
            }
        }, LOG_TAG).start();
    }

    /**
     * Process a URL. Blocks until received.
     */
    public String get(String url) throws Exception {
        HttpGet httpGet = new HttpGet(url);
        return submitRequest(httpGet);
    }

    /**
     * Fetch a URL and write the result to a file in the app's private storage.
     */
    public void writeToFile(Context context, String url, String filename) throws Exception {
        String result = get(url);
        // A null body leaves any existing file untouched.
        if (result != null) {
            // Write to a temporary file, then rename it into place
            String tempFile = filename + System.currentTimeMillis();
            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(tempFile, Context.MODE_PRIVATE),
                    "UTF-8");
            try {
                out.write(result);
            } finally {
                out.close();
            }
            // filename is replaced only after the whole body has been written, so it never holds a
            // half-written download.
            File src = context.getFileStreamPath(tempFile);
            File dst = context.getFileStreamPath(filename);
            src.renameTo(dst);
            FilteredLog.d(LOG_TAG, "Wrote to " + filename);
        }
    }

    /**
     * Process an HttpPost.
     */
    public String submitRequest(String urlToOpen, String entity) throws Exception {
        HttpPost httpPost = new HttpPost(urlToOpen);
        StringEntity postEntity = new StringEntity(entity, "UTF-8");
        httpPost.setEntity(postEntity);
        return submitRequest(httpPost);
    }

    public String submitRequest(HttpUriRequest request) throws Exception {
        // Set a timeout to ensure we dont get stuck forever
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParameters);

        // Execute the request
        HttpResponse response = client.execute(request);
        try {
            lastStatusCode = response.getStatusLine().getStatusCode();
            // Redirects count as failures too. The thrown HttpException still passes through the
            // finally below.
            if (lastStatusCode >= HttpStatus.SC_MULTIPLE_CHOICES) { // 3XX and up is no good
                String msg = "Unsuccessful status " + lastStatusCode + " "
                        + response.getStatusLine().getReasonPhrase();
                throw new HttpException(msg);
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The charset named in the content type, not the content encoding (e.g. gzip).
                String charset = EntityUtils.getContentCharSet(entity);
                return AndroidUtils.readStreamToString(entity.getContent(), charset == null ? "UTF-8"
                        : charset);
            }
            FilteredLog.d(LOG_TAG, "Got null HttpEntity");
        } finally {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Consuming the entity releases the connection, also on the error path.
                entity.consumeContent();
            }
        }
        return null;
    }

    public static interface GetRequestResult {
        public void onRequestComplete(int statusCode, String result);
    }
}
