/*
 * Base task that fetches one content item through the DAO on a background thread, using the first
 * parameter map. It shows the response's error dialog on failure or exception, and subclasses
 * supply the success handling.
 */
package mobi.valdalia.cloud;

import android.support.v4.app.FragmentActivity;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.network.RequestAsyncTaskLegacy;
import com.evririo.android.library.network.Response;

import java.util.HashMap;

import mobi.valdalia.cloud.model.GetContentByIdResponse;

public abstract class GetContentByIdTaskLegacyAbstract extends RequestAsyncTaskLegacy<GetContentByIdResponse> {

	public GetContentByIdTaskLegacyAbstract(FragmentActivity activity) {
		super(activity);
	}
	
	 @Override
	 public void onTaskStarted() {
	    	
	 }
	    
	 @Override
    public GetContentByIdResponse onBackgroundThread(HashMap<String, String>... params) throws Exception {
	    // Only params[0] is read; extra maps passed to execute are ignored.
	    return CloudDAO.getInstance(this.getApplicationContext()).getContentById(params[0]);
	 }
	    
	 @Override
	 public void onFail (GetContentByIdResponse result) {
		// Both failure paths build the dialog from the response, passing true as the second
		// argument.
		ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity(), true));
	 }	

	 @Override
	 public void onException (Exception e, Response result) {
		ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity(), true));
	 }
}
