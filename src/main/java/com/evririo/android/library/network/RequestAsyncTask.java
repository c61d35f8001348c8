/*
 * Template around Android's AsyncTask that turns each stage's exceptions into callbacks.
 * onTaskStarted runs before the work, and onBackgroundThread does the work on a worker thread.
 * onPostExecute then calls exactly one of onException, onSuccess or onFail, and after that
 * onTaskFinished. An exception from either of the first two stages is kept in one field and read
 * in onPostExecute.
 */
package com.evririo.android.library.network;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public abstract class RequestAsyncTask <Result extends Response> extends AsyncTask<Parameter, Integer, Result> {
    private final Activity activity;
    private final Context context;
    /**
     * Last exception caught in onPreExecute or doInBackground; a later one overwrites an earlier
     * one.
     */
    private Exception e;

    public RequestAsyncTask(Activity activity) {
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
        // A failure here does not stop the background work, but it routes the outcome to
        // onException even if that work succeeds.
        try {
            onTaskStarted();
        } catch (Exception e) {
            this.e = e;
        }
    }

    @Override
    protected final Result doInBackground(Parameter... params) {
        Result result = null;
        try {
            result = onBackgroundThread(params);
        } catch (Exception e) {
            this.e = e;
        }
        return result;
    }


    @Override
    protected final void onPostExecute(Result result) {

        // Handed to onException as a fallback response with code 1000 and no description.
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
            // A null result with no exception goes to onFail, so onFail must accept null.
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
        // Runs after every branch, even when the callback before it threw, because each callback's
        // exception is printed and swallowed.
        try {
            onTaskFinished(result);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onTaskFinished(Result result) {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void execute(Parameter parameter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameter);
        } else {
            super.execute(parameter);
        }
    }

    public void execute() {
        // Passes an EmptyParameter so onBackgroundThread always receives one element.
        execute(new EmptyParameter());
    }

    public Context getApplicationContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract Result onBackgroundThread(Parameter... params) throws Exception;

    public abstract void onTaskStarted();

    public abstract void onSuccess(Result result);

    public abstract void onFail(Result result);

    public abstract void onException(Exception e, Response errorResponse);
}
