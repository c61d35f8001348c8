/*
 * Registers the device for push messages off the main thread and reports the result to the
 * backend. onBackgroundThread picks the owner id, which is 0 when nobody is logged in, and passes
 * it to registerDevice. registerDevice either gets a new GCM id or reuses the stored one, then
 * sends it through BcbDAO along with the device details from getParams. onSuccess hands any
 * non-null response to PropertiesManager.setRegistrationId. isPlayServicesAvailable is a separate
 * check that callers can run beforehand.
 */
package mobi.valdalia.gcm;

import android.app.Activity;
import android.content.Context;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.RequestAsyncTaskLegacy;
import com.evririo.android.library.network.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Locale;

import mobi.valdalia.BcbDAO;

public class GCMRegistrationTaskLegacy extends
		RequestAsyncTaskLegacy<GCMRegistrationResponse> {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private final boolean forceRegisterDeviceForPushNotifications;

	public GCMRegistrationTaskLegacy(Activity activity,
			boolean forceRegisterDeviceForPushNotifications) {
		super(activity);
		this.forceRegisterDeviceForPushNotifications = forceRegisterDeviceForPushNotifications;
	}

    @Override
    public void onTaskStarted() {
    	
    }

    @Override
    public void onSuccess(GCMRegistrationResponse result) {
    	if(result != null)
    		PropertiesManager.setRegistrationId(result, getApplicationContext());
    }

    @Override
    public void onFail(GCMRegistrationResponse result) {
    	
    }

    @Override
    public void onException(Exception e, Response genericResponse) {

    }

	@Override
	public GCMRegistrationResponse onBackgroundThread(
			HashMap<String, String>... params) throws Exception {
		
		// 0 marks "no owner"; getParams turns any non-positive id into a null userId.
		long ownerId = 0;
		if(PropertiesManager.isLoggedIn(getApplicationContext())) {
			ownerId = PropertiesManager.getOwnerId(getApplicationContext());
		}
		
		return registerDevice(forceRegisterDeviceForPushNotifications, getApplicationContext(), ownerId);
	}

	public static GCMRegistrationResponse registerDevice(
			boolean forceRegisterDeviceForPushNotifications, Context context,
			long ownerId) {

		GCMRegistrationResponse response = null;
		
		try {


			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String regid = PropertiesManager.getRegistrationId(context);

			// There are three cases: no stored id means register with GCM and then send; a stored
			// id with the force flag means resend the stored id; a stored id without the flag
			// sends nothing and returns null.
			if (regid.isEmpty()) {

				regid = gcm.register(SENDER_ID);
				String msg = "Device registered, registration ID=" + regid;
				Logger.i("msg: " + msg);

				response = getGcmRegistrationResponse(context, ownerId, regid);

			} else if (forceRegisterDeviceForPushNotifications) {
				response = getGcmRegistrationResponse(context, ownerId, regid);
			}
			
		} catch (Exception e) {
			// Any failure, whether from GCM, the stored-id lookup or the backend call, is
			// swallowed here, so callers only see a null response.
			e.printStackTrace();
		}
		
		return response;

	}

	private static GCMRegistrationResponse getGcmRegistrationResponse(
			Context context, long ownerId, String regid) {
		HashMap<String, String> params = getParams(regid, context, ownerId);
		GCMRegistrationResponse response = BcbDAO.getInstance(context)
				.registerDeviceForPushNotifications(params);
		// The id is attached so that onSuccess can pass it to setRegistrationId together with the
		// response.
		if (response != null)
			response.setRegistrationId(regid);
		return response;
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. For user-recoverable errors it also
	 * shows the resolution dialog, tagged with PLAY_SERVICES_RESOLUTION_REQUEST as its request
	 * code, and still returns false.
	 */
	public static boolean isPlayServicesAvailable(Activity activity) {

		boolean result = true;

		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				ActivityHelper.showDialog(activity,
						GooglePlayServicesUtil.getErrorDialog(resultCode,
								activity,
								PLAY_SERVICES_RESOLUTION_REQUEST));

			}

			result = false;
		}

		return result;

	}

	public static HashMap<String, String> getParams(String registrationId,
			Context context, long ownerId) {

		HashMap<String, String> params = new HashMap<String, String>();

		// Note the key names: "token" carries the GCM id, while "registrationId" below carries
		// ANDROID_ID.
		params.put("token", registrationId);
		params.put("osName", "Android");
		params.put("osVersion", android.os.Build.VERSION.RELEASE);
		params.put("model", android.os.Build.MODEL);
		params.put("language", Locale.getDefault().getLanguage());

		params.put("registrationId", getDeviceId(context));
		
		// HashMap accepts null values, so an owner id of 0 still sends the "userId" key, with a
		// null value.
		params.put("userId", ownerId > 0 ? Long.toString(ownerId) : null);

		return params;
	}

	protected synchronized static String getDeviceId(Context context) {
		return android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

}
