/*
 * Base login request used by the login screen. On a background thread it sends the first parameter
 * map to CloudDAO.login and, only on success, replaces the stored accounts with those from the
 * response. Failures and exceptions show the response's own error dialog, and subclasses call
 * these supers before adding their own UI.
 */
package mobi.valdalia.cloud;

import android.app.Activity;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.network.RequestAsyncTaskLegacy;
import com.evririo.android.library.network.Response;

import java.util.HashMap;

import mobi.valdalia.cloud.model.CloudUserResponse;

public abstract class LoginTaskLegacyAbstract extends RequestAsyncTaskLegacy<CloudUserResponse> {

    public LoginTaskLegacyAbstract(final Activity activity) {
        super(activity);
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public CloudUserResponse onBackgroundThread(final HashMap<String, String>... params) throws Exception {
        final CloudDAO dao = CloudDAO.getInstance(getApplicationContext());
        // Only params[0] is read; the callers shown pass exactly one map.
        final CloudUserResponse response = dao.login(params[0]);
        if (response.isSuccess()) {
            dao.clearAndInsertAccounts(response.getAllAccounts());
        }

        return response;
    }

    @Override
    public void onFail(CloudUserResponse result) {
        ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity()));
    }

    @Override
    public void onException(final Exception e, final Response result) {
        ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity()));
    }

}
