/*
 * Writes a byte array to a fixed temporary card file on a background thread and reports the
 * outcome on the UI thread. Exceptions from onTaskStarted or the write are kept in one field, and
 * onPostExecute routes them: an IOException goes to onInsufficientStorage, anything else to
 * onException; with no exception a non-null file goes to onSuccess and null to onFail, and
 * onTaskFinished runs last in every case.
 */
package mobi.valdalia.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;

import com.evririo.android.library.app.BcbApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ByteArrayToFileConverter extends AsyncTask<byte[], Integer, File> {

    private final Context context;
    /**
     * Set by onPreExecute or doInBackground and not cleared, so an onTaskStarted failure sends the
     * task down the error path even when the file was written.
     */
    private Exception e;

    public static final String TEMP_FILENAME = "temp.bc";

    public ByteArrayToFileConverter(Context context) {
        this.context = context;
        this.e = null;
    }

    @Override
    protected final void onPreExecute() {
        try {
            onTaskStarted();
        } catch (Exception e) {
            this.e = e;
        }
    }

    public void onTaskStarted() {

    }

    @Override
    protected final File doInBackground(byte[]... params) {
        File result = null;
        try {
            result = onBackgroundThread(params);
        } catch (Exception e) {
            this.e = e;
        }
        return result;
    }

    public File onBackgroundThread(byte[]... params) throws Exception{

        byte[] byteArray = params[0];
        // The file name is fixed, so each conversion overwrites the file left by the one before.
        File file = new File(BcbApplication.getNewBusinessCardsDirectory(context), TEMP_FILENAME);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(byteArray);
        } finally {
            fos.close();
        }
        return file;
    }

    @Override
    protected final void onPostExecute(File result) {
        // Each callback is wrapped so that a throwing handler cannot stop onTaskFinished from
        // running.
        if (e != null) {
            try {
                e.printStackTrace();
                if(e instanceof IOException) {
                    onInsufficientStorage((IOException) e);
                } else {
                    onException(e);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (result != null) {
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
        }
        try {
            onTaskFinished(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void onInsufficientStorage(IOException e);

    public abstract void onSuccess(File file);


    public void onTaskFinished(File result) {
    }

    public void onFail(File result) {
    }

    public void onException(Exception e) {
    }

    @TargetApi(11)
    public void execute(byte[] bytes) {
        // Runs on the shared thread pool rather than the serial default, so several conversions
        // can overlap; executeOnExecutor needs API 11.
        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new byte[][]{bytes});
    }
}
