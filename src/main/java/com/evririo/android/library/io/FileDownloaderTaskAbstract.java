/*
 * Downloads a URL's body into a byte array on an AsyncTask worker thread and passes it to subclass
 * callbacks on the main thread. doInBackground gets a connection from getHttpURLConnection, which
 * re-connects to each Location header target until a response has none. It then copies the stream
 * in 8192-byte chunks and publishes progress. The volatile cancel flag, set by cancel(), stops the
 * copy and drops the result, and a caught exception is kept in field e. onPostExecute picks onFail
 * or onSuccess from e and the result, then calls onTaskFinished.
 */
package com.evririo.android.library.io;

import android.content.Context;
import android.os.AsyncTask;

import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.SSLHttpURLConnectionHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Downloads the file at a URL into memory in the background, following
 * "Location" redirects and reporting progress.
 */
public abstract class FileDownloaderTaskAbstract extends AsyncTask<Void, Long, byte[]> {

    protected final Context context;
    protected String url;
    /**
     * Written by cancel() on the caller's thread and read by the worker loop; volatile makes that
     * write visible to the worker without locking.
     */
    protected volatile boolean cancel;
    /**
     * Set by doInBackground when the download throws; onPostExecute treats any non-null value as
     * failure.
     */
    protected Exception e;

    public FileDownloaderTaskAbstract(String url, Context context) {
	this.url = url;
	this.context = context;
	this.cancel = false;
	this.e = null;
    }

    @Override
    protected byte[] doInBackground(final Void... params) {
	Logger.i("downloading file : " + url);
	long start = System.currentTimeMillis();

	long downloadedBytes = 0;

	byte[] result = null;
	try {
	    final HttpURLConnection connection = getHttpURLConnection();

	    // getContentLength gives -1 when the length is unknown, so total stays non-positive and
	    // only the final 100 percent report is published.
	    final long total = connection.getContentLength();

	    final BufferedInputStream bin = new BufferedInputStream(connection.getInputStream());
	    final ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
	    try {
	    byte[] data = new byte[8192];
	    int readBytes = 0;
	    // read returns -1 at end of stream, which ends the loop.
	    while ((readBytes = bin.read(data, 0, data.length)) >= 0) {

		if (cancel) {
		    break;
		}

		baos.write(data, 0, readBytes);
		downloadedBytes += readBytes;
		Logger.d("downloadedBytes " + downloadedBytes);

		// Progress goes out only when total is known and the running count is a multiple of 5;
		// e.g. 10000 of 40000 bytes publishes 25 percent.
		if (total > 0 && downloadedBytes % 5 == 0) {
		    Double percent = new Double(downloadedBytes / (double) total) * 100d;
		    publishProgress(downloadedBytes, total, percent.longValue());
		}
	    }

	    // After a cancel the partial buffer is dropped, so result stays null and onPostExecute
	    // calls onFail with a null exception.
	    if (!cancel) {
		result = baos.toByteArray();
	    }
	    } finally {
	    try {
		connection.disconnect();
		bin.close();
		baos.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    }

	    if (!cancel) {
		publishProgress(downloadedBytes, total, 100l);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    this.e = e;
	}

	long stop = System.currentTimeMillis();
	long delta = stop - start;
	Logger.i("DOWNLOAD TIME = " + delta + " FORMATTED = " + new SimpleDateFormat("mm:ss").format(new Date(delta)));
	return result;
    }

    /**
     * Connects and scans the response headers. If a Location header has a value, it disconnects,
     * overwrites the url field with the first value and recurses, so the returned connection is
     * the first one without a Location header.
     */
    private HttpURLConnection getHttpURLConnection() throws IOException {
	URL url = createURL();
	SSLHttpURLConnectionHelper.trustCert();

	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	connection.setDoInput(true);
	connection.connect();
	Logger.i("responseCode " + connection.getResponseCode());
	if (connection.getHeaderFields() != null) {
	    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
		if (entry.getKey() != null && entry.getKey().equals("Location") && entry.getValue() != null
			&& entry.getValue().size() > 0) {
		    connection.disconnect();
		    this.url = entry.getValue().get(0);
		    Logger.i("redirect = " + url);
		    connection = getHttpURLConnection();
		    break;
		}
	    }
	}
	return connection;
    }

    private URL createURL() throws MalformedURLException {
	final URL url = new URL(this.url);
	return url;
    }

    /**
     * Runs on the main thread. An exception thrown by onFail or onSuccess is caught and printed,
     * and onTaskFinished is then skipped.
     */
    @Override
    protected void onPostExecute(byte[] result) {
	try {
	    if (e != null || result == null) {
		onFail(e, result);
	    } else {
		onSuccess(result);
	    }
	    onTaskFinished(result);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    protected void onTaskFinished(byte[] result) {

    }

    /**
     * Values arrive in the order publishProgress sends them: downloaded bytes, total, percent.
     */
    @Override
    protected void onProgressUpdate(Long... values) {
	long downloadedBytes = values[0];
	long total = values[1];
	long percent = values[2];
	onProgress(downloadedBytes, total, percent);
    }

    protected abstract void onProgress(long downloadedBytes, long total, long percent);

    protected abstract void onSuccess(byte[] result);

    protected abstract void onFail(Exception e, byte[] result);

    /**
     * Cancelling through AsyncTask routes completion to these callbacks instead of onPostExecute,
     * so they throw to steer callers to cancel(), which lets the task finish normally.
     */
    @Override
    @Deprecated
    protected void onCancelled(byte[] result) {
	throw new UnsupportedOperationException(
		"You should use FileDownloaderTask.cancel() method instead of AsyncTask.cancel(boolean)");
    }

    @Override
    @Deprecated
    protected void onCancelled() {
	throw new UnsupportedOperationException(
		"You should use FileDownloaderTask.cancel() method instead of AsyncTask.cancel(boolean)");
    }

    public void cancel() {
	this.cancel = true;
    }

    /**
     * Uses THREAD_POOL_EXECUTOR, so several downloads can run at once instead of queueing on the
     * serial default executor.
     */
    public void execute() {
	super.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[] {});
    }

}
