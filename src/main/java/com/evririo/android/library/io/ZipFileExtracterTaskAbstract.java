/*
 * Unpacks a zip archive on an AsyncTask worker thread into the folder that holds the archive, then
 * optionally deletes the archive. extract walks the entries with a ZipInputStream, writes each
 * file through copy, and publishes a count and percentage against the total given to the
 * constructor. The volatile cancel flag, set by cancel(), stops the entry loop and keeps the
 * archive, and an exception is stored in field e. onPostExecute calls onFail when e is set,
 * onSuccess when nothing failed and nothing was cancelled, and then onTaskFinished.
 */
package com.evririo.android.library.io;

import android.os.AsyncTask;

import com.evririo.android.library.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ZipFileExtracterTaskAbstract extends AsyncTask<Void, Integer, Void> {
    /**
     * Expected entry count supplied by the caller rather than read from the archive; it is the
     * divisor of the progress percentage, so it must be positive for a meaningful value.
     */
    protected final int zipFilescount;
    protected final File zipFile;
    protected final boolean deleteOriginalAfterExtract;
    /**
     * Prepended to every entry name; the constructor turns null into an empty string so path
     * building can append it unconditionally.
     */
    protected final String optionalPrefix;
    protected volatile boolean cancel;
    protected Exception e;
    private static final int BUFFER_SIZE = 8192;

    public ZipFileExtracterTaskAbstract(File zipFile, boolean deleteOriginalAfterExtract, String optionalPrefix, int count) {
	this.zipFile = zipFile;
	this.deleteOriginalAfterExtract = deleteOriginalAfterExtract;
	this.zipFilescount = count;
	if (optionalPrefix != null) {
	    this.optionalPrefix = optionalPrefix;
	} else {
	    this.optionalPrefix = "";
	}
	this.cancel = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
	try {
	    extract(zipFile);
	    boolean delete = false;
	    // The archive is deleted only after a complete extraction; a cancel, or an exception
	    // thrown by extract, skips deletion.
	    if (deleteOriginalAfterExtract == true && !cancel) {
		delete = zipFile.delete();
		if (delete) {
		    Logger.d("file deleted");
		}
	    }
	} catch (Exception e) {
	    this.e = e;
	}
	return null;
    }

    @Override
    protected void onPostExecute(Void result) {
	// A failure takes precedence; a cancel without a failure calls neither onFail nor onSuccess,
	// only onTaskFinished.
	if (e != null) {
	    onFail(e);
	} else {
	    if (!cancel) {
		onSuccess();
	    }
	}
	onTaskFinished();
    }

    protected void extract(File file) throws Exception {
	long start = System.currentTimeMillis();
	ZipEntry ze = null;
	InputStream is = null;
	ZipInputStream zis = null;
	// Destination is the archive's own directory with its trailing slash, e.g. /data/x/a.zip gives
	// /data/x/.
	String destinationDir = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/") + 1);
	String filepath;
	StringBuilder filepathBuilder = new StringBuilder();

	try {
	    is = new FileInputStream(file);
	    zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE));
	    FileOutputStream fos;
	    int extractedFilesCount = 0;
	    // cancel is checked after getNextEntry, so an entry already opened is left unwritten and
	    // the loop ends.
	    while ((ze = zis.getNextEntry()) != null && !cancel) {
		extractedFilesCount++;
		filepathBuilder.setLength(0);
		filepathBuilder.append(destinationDir);
		filepathBuilder.append(this.optionalPrefix);
		// Every dot in the entry path becomes a plus, e.g. dir/img.v1.png is written as
		// dir/img+v1+png.
		filepathBuilder.append(ze.getName().replace(".", "+"));

		filepath = filepathBuilder.toString();

		// Directory entries only create folders; they still raise extractedFilesCount but publish
		// no progress.
		if (ze.isDirectory()) {
		    new File(filepath).mkdirs();
		    zis.closeEntry();
		    continue;
		}
		// Parent folders are created here because a file entry may come before its directory
		// entry, or without one.
		new File(filepath).getParentFile().mkdirs();

		fos = new FileOutputStream(filepath);
		Logger.i("Unpack filepath: " + filepath);
		Logger.i("Unpack file size: " + ze.getSize());
		try {
		    copy(zis, fos);
		    zis.closeEntry();
		} finally {
		    fos.close();
		}

		// Directory entries are included in the count; e.g. 3 entries done of zipFilescount 12
		// gives 25 percent.
		Double percent = new Double(extractedFilesCount / (double) zipFilescount) * 100d;
		publishProgress(extractedFilesCount, zipFilescount, percent.intValue());
	    }
	    zis.close();
	} catch (IOException e) {
	    e.printStackTrace();
	    throw e;
	} finally {
	    if (zis != null) {
		try {
		    zis.close();
		} catch (IOException ignored) {
		}
	    } else if (is != null) {
		try {
		    is.close();
		} catch (IOException ignored) {
		}
	    }
	}
	long stop = System.currentTimeMillis();
	long delta = stop - start;
	Logger.i("EXTRACT TIME = " + delta + " FORMATTED = " + new SimpleDateFormat("mm:ss").format(new Date(delta)));
    }

    public void cancel() {
	this.cancel = true;
    }

    @Override
    @Deprecated
    protected void onCancelled(Void result) {
	throw new UnsupportedOperationException("You should use ZipFileExtracterTaskAbstract.cancel() method instead of AsyncTask.cancel(boolean)");
    }

    @Override
    @Deprecated
    protected void onCancelled() {
	throw new UnsupportedOperationException("You should use ZipFileExtracterTaskAbstract.cancel() method instead of AsyncTask.cancel(boolean)");
    }

    /**
     * Runs on AsyncTask's default executor.
     */
    public void execute() {
	super.execute(new Void[] {});
    }

    /**
     * Final, so subclasses get progress only through onProgress; the values are entries done, the
     * expected total and the percent.
     */
    @Override
    protected final void onProgressUpdate(Integer... values) {
	long currentZipFileCount = values[0];
	long totalZipFileCount = values[1];
	int percent = values[2];
	onProgress(currentZipFileCount, totalZipFileCount, percent);
    }

    protected abstract void onProgress(long currentZipFileCount, long totalZipFileCount, int percent);

    protected abstract void onFail(Exception e);

    protected abstract void onSuccess();

    protected void onTaskFinished() {

    }

    /**
     * Returns the byte count, or -1 when it exceeds Integer.MAX_VALUE; the copy itself still
     * completes either way.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
	long count = copyLarge(input, output);
	if (count > Integer.MAX_VALUE) {
	    return -1;
	}
	return (int) count;
    }

    /**
     * Reads until read returns -1 and closes neither stream; on a ZipInputStream that -1 marks the
     * end of the current entry, not of the archive.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
	byte[] buffer = new byte[BUFFER_SIZE];
	long count = 0;
	int n = 0;
	while (-1 != (n = input.read(buffer))) {
	    output.write(buffer, 0, n);
	    count += n;
	}
	return count;
    }
}
