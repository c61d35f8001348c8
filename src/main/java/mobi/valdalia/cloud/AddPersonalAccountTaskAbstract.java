/*
 * Base background task that asks the server to add a personal account. On success it replaces the
 * locally stored accounts with the full list the response returns. Failures and exceptions are
 * shown as error dialogs on the owning activity.
 */
package mobi.valdalia.cloud;

import android.app.Activity;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.RequestAsyncTask;
import com.evririo.android.library.network.Response;

import mobi.valdalia.cloud.model.CloudUserResponse;

abstract public class AddPersonalAccountTaskAbstract extends RequestAsyncTask<CloudUserResponse> {

    public AddPersonalAccountTaskAbstract(Activity activity) {
        super(activity);
    }

    @Override
    public void onTaskStarted() {

    }

    @Override
    public CloudUserResponse onBackgroundThread(Parameter... params) throws Exception {

        final CloudDAO cloudDAO = CloudDAO.getInstance(getApplicationContext());
        // Only the first parameter is used; calling with no parameters throws an index error on
        // the background thread.
        final CloudUserResponse response = cloudDAO.addPersonalAccount(params[0]);
        if (response.isSuccess()) {
            // The local table is rewritten only on success, so a failed request leaves the stored
            // accounts untouched.
            cloudDAO.clearAndInsertAccounts(response.getAllAccounts());
        }
        return response;

    }

    @Override
    public void onFail(CloudUserResponse response) {
        ActivityHelper.showDialog(getActivity(), response.getErrorDialog(getActivity()));

    }

    @Override
    public void onException(Exception e, Response result) {
        // The dialog is built from the result passed with the exception rather than from the
        // exception itself.
        ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity()));
    }
}
