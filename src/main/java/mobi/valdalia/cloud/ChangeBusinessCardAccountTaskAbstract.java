/*
 * Base background task that sends a business card account change request and passes the server's
 * Response on unchanged. Failures and exceptions are shown as error dialogs on the owning
 * activity.
 */
package mobi.valdalia.cloud;

import android.app.Activity;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.RequestAsyncTask;
import com.evririo.android.library.network.Response;

abstract public class ChangeBusinessCardAccountTaskAbstract extends RequestAsyncTask<Response> {

    public ChangeBusinessCardAccountTaskAbstract(Activity activity) {
        super(activity);
    }

    @Override
    public void onTaskStarted() {

    }

    @Override
    public Response onBackgroundThread(Parameter... params) throws Exception {

        final CloudDAO cloudDAO = CloudDAO.getInstance(getApplicationContext());
        // Unlike the add-personal-account task, nothing local is updated here; only params[0] is
        // sent.
        return cloudDAO.changeBusinessCardAccount(params[0]);
    }

    @Override
    public void onFail(Response response) {
        ActivityHelper.showDialog(getActivity(), response.getErrorDialog(getActivity()));

    }

    @Override
    public void onException(Exception e, Response result) {
        ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity()));
    }
}
