/*
 * Base for tasks whose result is a MajorMinorResponse. It gives empty success, start and exception
 * hooks, so subclasses override only what they need. onTaskFinished just passes the result to the
 * superclass.
 */
package mobi.valdalia.settings;

import android.app.Activity;

import com.evririo.android.library.network.RequestAsyncTask;
import com.evririo.android.library.network.Response;

public abstract class GetAccountBeaconsTaskAbstract extends RequestAsyncTask<MajorMinorResponse> {

    public GetAccountBeaconsTaskAbstract(Activity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(MajorMinorResponse beaconResponse) {

    }

    @Override
    public void onTaskFinished(MajorMinorResponse beaconResponse) {
        super.onTaskFinished(beaconResponse);
    }

    @Override
    public void onTaskStarted() {

    }

    @Override
    public void onException(Exception exception, Response result) {

    }
}
