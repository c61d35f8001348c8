/*
 * Runs one business-card upload as a request task. The constructor stores the contact and the
 * target account. The background step wraps them in an UploadBusinessCardParameter and passes it
 * to the CloudDAO singleton. Both failure and exception show the response's error dialog on the
 * owning activity. The class is abstract, so a subclass completes it.
 */
package mobi.valdalia.cloud;

import android.app.Activity;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.RequestAsyncTask;
import com.evririo.android.library.network.Response;

import mobi.valdalia.cloud.model.UploadBusinessCardParameter;
import mobi.valdalia.cloud.model.UploadBusinessCardResponse;
import mobi.valdalia.model.ContactWrapper;

public abstract class UploadBusinessCardTaskAbstract extends RequestAsyncTask<UploadBusinessCardResponse> {
    private ContactWrapper contact;

    private Long accountId;

    public UploadBusinessCardTaskAbstract(Activity activity, ContactWrapper contact, Long accountId) {
        super(activity);
        this.contact = contact;
        this.accountId = accountId;
    }

    @Override
    public void onTaskStarted() {

    }

    @Override
    public UploadBusinessCardResponse onBackgroundThread(Parameter... parameters) throws Exception {
        // The constructor keeps the contact reference without copying it, so the upload reflects
        // the contact's state at the moment this runs.
        UploadBusinessCardParameter params = new UploadBusinessCardParameter(contact, accountId);
        return CloudDAO.getInstance(getApplicationContext()).uploadBusinessCard(params, null);
    }

    @Override
    public void onFail(UploadBusinessCardResponse result) {
        ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity()));
    }

    /**
     * onBackgroundThread ignores its arguments and builds its own parameter, so any value passed
     * here has no effect on the upload.
     */
    @Override
    @Deprecated
    public void execute(Parameter param) {
        super.execute(param);
    }

    @Override
    public void onException(Exception e, Response result) {
        ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity()));
    }
}
