/*
 * Fetches the business cards linked to a list of beacons on a background thread through the cloud
 * data object. Failures and exceptions are logged here. Subclasses supply onSuccess and may
 * override the failure hooks, calling up to keep the logging.
 */
package mobi.valdalia.beacon.lastseen;

import android.app.Activity;

import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.RequestAsyncTask;
import com.evririo.android.library.network.Response;

import java.util.List;

import mobi.valdalia.beacon.BeaconCardsResponse;
import mobi.valdalia.beacon.MajorMinor;
import mobi.valdalia.cloud.CloudDAO;

public abstract class GetBeaconCardsTaskAbstract extends RequestAsyncTask<BeaconCardsResponse> {

    private List<MajorMinor> beacons;

    public GetBeaconCardsTaskAbstract(Activity activity, List<MajorMinor> beacons) {
        super(activity);
        this.beacons = beacons;
    }

    /**
     * Nothing is set up before the request; callers show their own progress.
     */
    @Override
    public void onTaskStarted() {

    }

    @Override
    public BeaconCardsResponse onBackgroundThread(Parameter... params) throws Exception {
        // The application context is passed, so the singleton does not hold the activity.
        CloudDAO dao = CloudDAO.getInstance(getApplicationContext());
        BeaconCardsResponse response = dao.getBusinessCardForBeacon(beacons);
        return response;
    }

    @Override
    public void onFail(BeaconCardsResponse response) {
        // Logs the error code of the failed response.
        Logger.e("Failure " + response.getErrorCode());
    }

    @Override
    public void onException(Exception e, Response result) {
        // Reads the error code from the response passed with the exception.
        Logger.e("Exception " + result.getErrorCode());
        e.printStackTrace();
    }
}
