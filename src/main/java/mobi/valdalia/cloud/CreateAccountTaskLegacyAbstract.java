/*
 * Base task for registering a personal account. The background step sends the first parameter map
 * to the DAO and, on success, replaces the stored accounts with those returned. Both failure paths
 * show the response's error dialog, and subclasses handle success.
 */
package mobi.valdalia.cloud;

import android.app.Activity;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.network.RequestAsyncTaskLegacy;
import com.evririo.android.library.network.Response;

import java.util.HashMap;

import mobi.valdalia.cloud.model.CloudUserResponse;

public abstract class CreateAccountTaskLegacyAbstract extends RequestAsyncTaskLegacy<CloudUserResponse> {
	
	public CreateAccountTaskLegacyAbstract(Activity activity) {
		super(activity);
	}
	
    @Override
    public void onTaskStarted() {
    	
    }
    
    @Override
    public CloudUserResponse onBackgroundThread(HashMap<String, String> ...params) throws Exception {
        CloudDAO dao = CloudDAO.getInstance(getApplicationContext());
        CloudUserResponse response = dao.registerPersonalAccount(params[0]);
        if (response.isSuccess()) {
        	// Local accounts are overwritten only after a successful registration, so a failed
        	// call leaves them as they were.
        	dao.clearAndInsertAccounts(response.getAllAccounts());
        }
        return response;
    }
    
	@Override
	public void onFail (CloudUserResponse result) {
		ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity()));
	}
	
	@Override 
	public void onException (Exception e, Response result) {
		ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity()));
	}
}
