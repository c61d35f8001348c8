/*
 * Reads a file into a byte array on a background thread and reports the result through hooks on
 * the main thread. Exceptions from onTaskStarted or from the read are stored in one field instead
 * of being thrown. onPostExecute then calls exactly one of onException, onSuccess (non-null bytes)
 * or onFail (null bytes), and always calls onTaskFinished afterwards. Exceptions thrown inside
 * these hooks are printed and swallowed.
 */
package mobi.valdalia.cards;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import com.evririo.android.library.io.ZipFileExtracterTaskAbstract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class FileToByteArrayConvertorTask extends AsyncTask<File, Integer, byte[]> {


	/**
	 * Holds the last exception caught. If onTaskStarted fails, the read still runs, but
	 * onPostExecute reports onException even when the read succeeded.
	 */
	private Exception e = null;


	@Override
	protected final void onPreExecute() {
		try {
			onTaskStarted();
		} catch (Exception e) {
			this.e = e;
		}
	}

	public void onTaskStarted() {}

	@Override
	protected final byte[] doInBackground(File... params) {
		byte[] byteArray = null;
		try {
			byteArray = onBackgroundThread(params);
		} catch (Exception e) {
			this.e = e;
		}
		return byteArray;
	}

	/**
	 * Reads only the first file. I/O errors are printed and rethrown, so a missing file reaches
	 * onException.
	 */
	public byte[] onBackgroundThread(File... params) throws Exception {

		final File zipFile = params[0];

		ByteArrayOutputStream compressed = new ByteArrayOutputStream();

		try {
			ZipFileExtracterTaskAbstract.copy(new FileInputStream(zipFile), compressed);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return compressed.toByteArray();
	}

	@Override
	protected final void onPostExecute(byte[] result) {
		if (e != null) {
			try {
				e.printStackTrace();
				onException(e);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (result != null) {
			try {
				onSuccess(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				onFail(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			onTaskFinished(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onTaskFinished(byte[] result) {}
	public void onFail(byte[] result) {}
	public void onException(Exception e) {}
	public abstract void onSuccess(byte[] result);

	@TargetApi(11)
	public void execute(File sourceBytesZip) {
		// Uses the thread-pool executor, so several tasks run in parallel instead of queuing on
		// the default serial executor. This needs API 11.
		super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceBytesZip);
	}

}
