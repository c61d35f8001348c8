/*
 * Base task that loads the user's profile through the DAO using the first Parameter. When the call
 * succeeds, it replaces the locally stored accounts with the returned ones. It shows the
 * response's error dialog on failure or exception, and success handling is left to subclasses.
 */
package mobi.valdalia.cloud;

import android.app.Activity;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.RequestAsyncTask;
import com.evririo.android.library.network.Response;

import mobi.valdalia.cloud.model.CloudUserResponse;

/**
 * Async task class for getting account data.
 */
public abstract class GetMyAccountDataTaskAbstract extends RequestAsyncTask<CloudUserResponse> {
		
	public GetMyAccountDataTaskAbstract(Activity context) {
		super(context);
	}

	@Override
    public void onTaskStarted() {
		
	}
	
	@Override
    public CloudUserResponse onBackgroundThread(Parameter ... params) throws Exception {
        CloudDAO dao = CloudDAO.getInstance(getApplicationContext());
        CloudUserResponse response = dao.getProfile(params[0]);
        
        if (response.isSuccess()) {
        	// Clearing and inserting happen only on success, so an error response never wipes the
        	// stored accounts.
        	dao.clearAndInsertAccounts(response.getAllAccounts());	
        }
       
        return response;
    }
	
    @Override
    public void onFail(CloudUserResponse result) {
    	ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity(), true));
    }    
    
    @Override
    public void onException(Exception e, Response result) {
    	ActivityHelper.showDialog(getActivity(), result.getErrorDialog(getActivity(), true));
    }
}
