package com.valvirel.android.http;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Accessor for HTTP retrieval
 */
public class HttpAccessor {
    private static final String LOG_TAG = "HttpAccessor";
    /**
     * volatile because background threads from the *InBackground methods write this field while
     * other threads may read it.
     */
    private volatile int lastStatusCode;
    /**
     * Calculates a checksum of a String (its hash code).
     * 
     * @param string
     *            the string to checksum
     * @return the checksum
     */
    public int calculateChecksum(String string) {
        // Equal strings always give equal checksums, but different strings can also collide.
        return string.hashCode();
    }
    /**
     * Returns the status code for the last request made (300 or above indicates
     * an error)
     * 
     * @return the last status code
     */
    public int getLastStatusCode() {
        return lastStatusCode;
    }
    /**
     * Wrapper of {@link #writeToFile(Context, String, String)} that runs in a
     * background thread. If an exception occurs, it is quietly ignored.
     * 
     * @param context
     *            the context
     * @param url
     *            the url
     * @param fileName
     *            the internal file name to write
     * @param runWhenDone
     *            optional Runnable to run when write is complete
     */
    public void writeToFileInBackground(final Context context, final String url,
            final String fileName, final Runnable runWhenDone) {
        // runWhenDone runs on the background thread whether or not the write succeeded.
        new Thread(new Runnable() {
            public void run() {
                try {
                    writeToFile(context, url, fileName);
                } catch (final Exception e) {
                    ; // Ignore
                } finally {
                    if (runWhenDone != null) {
                        runWhenDone.run();
                    }
                }
            }
        }, LOG_TAG).start();
    }
    /**
     * Wrapper of {@link #get(String)} that runs in a
     * background thread. If an exception occurs, it is quietly ignored.
     * 
     * @param url
     *            the url
     * @param runWhenDone
     *            optional Runnable to run when write is complete
     */
    public void getInBackground(final String url, final Runnable runWhenDone) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    get(url);
                } catch (final Exception e) {
                    ; // Ignore
                } finally {
                    // runWhenDone runs on the background thread whether or not the request
                    // succeeded, and the fetched content is discarded.
                    if (runWhenDone != null) {
                        runWhenDone.run();
                    }
                }
            }
        }, LOG_TAG).start();
    }
    /**
     * Performs HTTP GET.
     * 
     * @param urlString
     *            the url
     * @return the string content
     * @throws Exception
     *             if anything goes wrong
     */
    public String get(String urlString) throws Exception {
        return submitRequest(new HttpGet(urlString));
    }
    /**
     * Writes the HTTP GET results to a file
     * 
     * @param url
     *            the URL to access
     * @param fileName
     *            the local file
     * @throws Exception if anything goes wrong
     */
    public void writeToFile(final Context context, final String url,
            final String fileName) throws Exception {
        String result = get(url);
        // A null result (a response with no entity) leaves any existing file untouched.
        if (result != null) {
            // Append time to local file to prevent clobbering
            // during file copy
            String localFileName = fileName +
                    System.currentTimeMillis();
            OutputStreamWriter out = new OutputStreamWriter(
                    context.openFileOutput(
                            localFileName, Context.MODE_PRIVATE), "UTF-8");
            try {
                out.write(result);
            } finally {
                out.close();
            }
            File localFile = context.getFileStreamPath(localFileName);
            // Rename to actual desired name
            File desiredFile = context.getFileStreamPath(
                    fileName);
            localFile.renameTo(desiredFile);
        }
    }
    /**
     * Runs submitRequest on a new thread. A failure is only logged, and the response body is
     * discarded.
     */
    public void submitRequestInBackground(final String url,
            final String postString) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    submitRequest(url, postString);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Request failed", e);
                }
            }
        }, LOG_TAG).start();
    }
    /**
     * Submits a POST request. 
     * 
     * @param url the URL to POST to. 
     * @param postString the string of form content to add to be encoded as part of the POST request.
     * @return the result, as a String
     * @throws Exception if any error (e.g. content encoding issue)
     */
    public String submitRequest(String url, final String postString)
            throws Exception {
        HttpPost httppost = new HttpPost(url);
        // The body is the string itself, encoded as UTF-8, with no form-field encoding applied.
        StringEntity stringEntity = new StringEntity(postString, "UTF-8");
        httppost.setEntity(stringEntity);
        return submitRequest(httppost);
    }
    /**
     * Gets the response content for request. The request is closed before
     * return
     * 
     * @param request the request to submit (e.g. HttpPost)
     * @return the result, as a String
     * @throws Exception if any error (e.g. content encoding issue)
     */
    public String submitRequest(HttpUriRequest request) throws Exception {
        // A new client is created on every call, so connections are never shared between requests.
        HttpClient httpclient = new DefaultHttpClient();
        // execute() is outside the try, so if it throws there is no response whose content needs
        // consuming.
        final HttpResponse response = httpclient.execute(request);
        try {
            // The status is stored before the check, so after a failed request getLastStatusCode()
            // returns the failing code.
            lastStatusCode = response.getStatusLine().getStatusCode();
            // Any code of 300 or more is thrown as an HttpException, including redirects that
            // reach this point.
            if (lastStatusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                String msg = "Unsuccessful status " + lastStatusCode + ' '
                        + response.getStatusLine().getReasonPhrase();
                throw new HttpException(msg);
            }
            final HttpEntity resEntity = response.getEntity();
            if (resEntity == null) {
                return null;
            }
            // The charset named in the content type; falls back to UTF-8 when it names none.
            final String charset = EntityUtils.getContentCharSet(resEntity);
            return readStream(resEntity.getContent(),
                    charset == null ? HTTP.UTF_8 : charset);
        } finally {
            // Always consumeContent so we can reuse connection
            final HttpEntity entityToConsume = response.getEntity();
            if (entityToConsume != null) {
                entityToConsume.consumeContent();
            }
        }
    }
    /**
     * Reads local file as UTF-8
     * 
     * @param context
     *            the context
     * @param fileName
     *            the local file name
     * @return the contents, as String, or null on non-fatal error
     */
    public String readFromFile(Context context, final String fileName) {
            final String encoding = HTTP.UTF_8;
            try {
                final InputStream in = context.openFileInput(fileName);
                try {
                    return readStream(in, encoding);
                } finally {
                    in.close();
                }
            } catch (final IOException e) {
                // Warning only
                Log.e(LOG_TAG, "cannot read file " + fileName, e);
                // A missing file also lands here, because FileNotFoundException is an IOException.
                return null;
            }
    }

    private String readStream(final InputStream inputStream,
            final String encoding) throws IOException {
        final Reader reader = new InputStreamReader(inputStream, encoding);
        final char[] buffer = new char[8192];
        // Retrieve response as string
        final StringBuilder responseString = new StringBuilder();
        // Reads up to 8192 chars at a time until read() returns -1; an empty stream yields an
        // empty string.
        for (int len; (len = reader.read(buffer)) >= 0;) {
            responseString.append(buffer, 0, len);
        }
        return responseString.toString();
    }
}
