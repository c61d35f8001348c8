/*
 * Base task that asks the cloud layer for a nonce on a background thread and, when the request
 * fails or throws, shows an error dialog built from the response; it does not handle success
 * itself, leaving that to subclasses.
 */
package mobi.valdalia.billing;

import android.app.Activity;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.network.RequestAsyncTaskLegacy;
import com.evririo.android.library.network.Response;

import java.util.HashMap;

import mobi.valdalia.cloud.CloudDAO;

public abstract class GetNonceTaskLegacyAbstract extends RequestAsyncTaskLegacy<GetNonceResponse> {

	public GetNonceTaskLegacyAbstract(Activity activity) {
		super(activity);
	}
	
	@Override
	public void onTaskStarted() {
		//Do nothing
	}

	@Override
	public GetNonceResponse onBackgroundThread(HashMap<String, String>... params) throws Exception {
		CloudDAO dao = CloudDAO.getInstance(this.getApplicationContext());
        // Only the first parameter map is sent, so execute must be given at least one.
        return dao.getNonce(params[0]);
	}
	
	@Override
	public void onFail(GetNonceResponse result) {
		ActivityHelper.showDialog(this.getActivity(), result.getErrorDialog(this.getActivity(), true));
	}
	
	@Override
	public void onException(Exception e, Response result) {
		ActivityHelper.showDialog(this.getActivity(), result.getErrorDialog(this.getActivity(), true));
	}
}
