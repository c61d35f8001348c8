/*
 * Sends the nonce given at construction to the cloud layer's purchase update on a background
 * thread; every result callback is empty, so the outcome is not acted on.
 */
package mobi.valdalia.billing;

import android.app.Activity;

import com.evririo.android.library.network.RequestAsyncTaskLegacy;
import com.evririo.android.library.network.Response;

import java.util.HashMap;

import mobi.valdalia.cloud.CloudDAO;

public class UpdatePurchaseTaskLegacy extends RequestAsyncTaskLegacy<Response> {

	private String nonce;
	
	public UpdatePurchaseTaskLegacy(Activity activity, String nonce) {
		super(activity);
		
		this.nonce = nonce;
	}
	

	@Override
	public void onTaskStarted() {
		
	}

	@Override
	public Response onBackgroundThread(HashMap<String, String>... params) throws Exception {
		CloudDAO dao = CloudDAO.getInstance(this.getApplicationContext());
        // Parameters passed to execute are ignored; the request is built from the stored nonce
        // alone.
        return dao.updatePurchase(getParams());
	}
	
	private HashMap<String, String> getParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("nonce", nonce);
		return params;
	}

	@Override
	public void onSuccess(Response result) {
		
	}

	@Override
	public void onFail(Response result) {
		
	}
	
	@Override
	public void onException(Exception e, Response result) {
		
	}	
}
