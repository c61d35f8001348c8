/*
 * Same staged AsyncTask wrapper as RequestAsyncTask, but the work receives raw string HashMaps
 * instead of Parameter objects. onPreExecute, doInBackground and onPostExecute are final, so
 * subclasses fill in only the abstract hooks. Exceptions from onTaskStarted or onBackgroundThread
 * are stored and later reported through onException.
 */
package com.evririo.android.library.network;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

public abstract class RequestAsyncTaskLegacy<T extends Response> extends AsyncTask<HashMap<String, String>, Integer, T> {
    private final Activity activity;
    private final Context context;
    /**
     * Holds the most recent exception from the first two stages; one stored by onPreExecute is
     * replaced if the background work also throws.
     */
    private Exception e;

    public RequestAsyncTaskLegacy(Activity activity) {
        if (activity != null) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
        } else {
            this.activity = null;
            this.context = null;
        }

        e = null;
    }

    @Override
    protected final void onPreExecute() {

        try {
            // If this throws, the background work still runs, but the outcome goes to onException
            // whatever that work returns.
            onTaskStarted();
        } catch (Exception e) {
            this.e = e;
        }
    }

    @Override
    protected final T doInBackground(HashMap<String, String>... params) {

        T result = null;
        try {
            result = onBackgroundThread(params);
        } catch (Exception e) {
            this.e = e;
        }

        return result;
    }


    @Override
    protected final void onPostExecute(T result) {
        // The generic error response always carries code 1000 and no description.
        Response genericErrorResponse = new Response();
        genericErrorResponse.setErrorCode("1000");

        if (e != null){
            try {
                e.printStackTrace();
                onException(e, genericErrorResponse);
            } catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // Success needs a non-null result whose isSuccess is true; a null result goes to
            // onFail.
            if (result != null && result.isSuccess()) {
                try {
                    onSuccess(result);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                try {
                    onFail(result);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Called after whichever branch ran, because exceptions from the callbacks are printed and
        // not rethrown.
        try {
            onTaskFinished(result);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onTaskFinished(T result) {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void execute(HashMap<String, String> params) {
        // On Honeycomb and later, tasks run on the shared thread pool instead of the serial
        // executor, so several can run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            super.execute(params);
        }
    }

    public void execute() {
        // An empty map is passed so onBackgroundThread always gets one element in its array.
        HashMap<String, String> params = new HashMap<String, String>();
        execute(params);
    }

    public Context getApplicationContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract T onBackgroundThread(HashMap<String, String>... params) throws Exception;

    public abstract void onTaskStarted();

    public abstract void onSuccess(T result);

    public abstract void onFail(T result);

    public abstract void onException(Exception e, Response errorResponse);
}
