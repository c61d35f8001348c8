/*
 * Turns a push payload JSON string into a system notification. The constructor parses the payload
 * once and chooses the tap target first and the text second. If either step throws, for example on
 * malformed JSON or on "aps" without "alert", both are replaced by the splash-screen intent and
 * the app name. notify then builds and posts the notification under a random id. The protected
 * hooks let subclasses change the title, icon, default text and intent choices.
 */
package mobi.valdalia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.log.Logger;

import java.util.Random;

import mobi.valdalia.R;
import mobi.valdalia.SplashscreenActivity;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.push.PushMessageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationProcessor {

	/**
	 * Used to build intents and read resources; notify posts with the context it is given instead.
	 */
	protected final Context context;
	private String notificationText;
	private Intent notificationIntent;

	public PushNotificationProcessor(String notificationMessageStr, Context context) {

		this.context = context;

		try {
			JSONObject obj = new JSONObject(notificationMessageStr);

			// The intent is set before the text, so a failure in the text step still sends control
			// to the catch, which overwrites both fields.
			setNotificationIntent(obj);
			setNotificationText(obj);

		} catch (Exception e) {
			e.printStackTrace();
			notificationIntent = getMainActivityIntent();
			notificationText = getDefaultNotificationText();
		}
	}

	protected String getDefaultNotificationText() {
		return getNotificationTitle();
	}

	protected int getDefaultNotificationIconResource() {
		return R.drawable.ic_stat_notification;
	}

	protected String getNotificationTitle() {
		return context.getString(R.string.app_name);
	}
	
	protected Intent getMainActivityIntent() {
		Intent notificationIntent = new Intent(context, SplashscreenActivity.class);

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return notificationIntent;
	}
	
	/**
	 * Each notification gets its own request code so that PendingIntents with different extras are
	 * not merged. FLAG_ONE_SHOT lets each one fire only once.
	 */
	public Notification getNotification(int requestCode) {
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		
		Notification notification = null; 
			
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(getNotificationTitle());
		builder.setSmallIcon(getDefaultNotificationIconResource());
		builder.setContentText(notificationText);
		builder.setTicker(notificationText);
		builder.setContentIntent(contentIntent);
		builder.setWhen(System.currentTimeMillis());
		
		notification = builder.build();		
		
	    // Auto-cancel removes the notification when it is tapped, and the default sound is added
	    // to whatever defaults the builder set.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    
		return notification;
	}

	public void notify(Context context) {

		if (notificationIntent != null) { // i.e. push message needs to be shown

			Random generator = new Random();
			// The id can be any int, including a negative one. If two ids happen to match, the
			// newer notification replaces the older.
			int notificationId = generator.nextInt();

			Logger.w("creating notification id " + notificationId);

			Notification notification = getNotification(notificationId);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(notificationId, notification);
		}

	}

	/**
	 * Branch priority is "application", then "userMessage" == 1, then "cloudId", then the main
	 * activity. For example, a payload with both "application" and "cloudId" opens the store page.
	 */
	protected void setNotificationIntent(JSONObject obj) throws Exception {
		
		Logger.w("cloudId push notification " + obj.toString());

		if (hasPackage(obj)) {
			notificationIntent = getPackageIntent(obj);
		}
		else if(isUserMessage(obj)) {
			String cardImage = obj.getString("externalId");
			String message = getApsAlertMessage(obj);
			notificationIntent = getPushMessageIntent(cardImage, message);
		}
		else if (hasCloudId(obj)) {
			String cloudId = obj.getString("cloudId");
			notificationIntent = getCardDetailsIntent(cloudId);
		} else {
			notificationIntent = getMainActivityIntent();
		}

	}

	private Intent getCardDetailsIntent(String cloudId) {
		String bcUrl = ContactWrapper.getBcUrlFromCloudId(context, cloudId);
		Intent notificationIntent = CardDetailsActivity.prepareIntent(context, bcUrl, CardDetailsSource.Value.CARD_RECEIVED_FROM_PUSH);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return notificationIntent;
	}
	
	protected Intent getPushMessageIntent(String cardImage, String message) {
		Intent notificationIntent = PushMessageActivity.prepareIntent(cardImage, message, context);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return notificationIntent;
	}

	/**
	 * Only an int value of 1 counts. A value that getInt cannot read is logged and treated as
	 * false, so the check falls through to cloudId.
	 */
	private boolean isUserMessage(JSONObject obj) {
		boolean result = false;
		try {
			if(obj.has("userMessage") && obj.getInt("userMessage") == 1) {
				result = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean hasPackage(JSONObject obj) {
		return obj.has("application");
	}

	private boolean hasCloudId(JSONObject obj) {
		return obj.has("cloudId");
	}	

	protected void setNotificationText(JSONObject obj) throws Exception {
		notificationText = getApsAlertMessage(obj);
	}

	/**
	 * Gives "" when "aps" is absent. When "aps" is present but has no "alert", getString throws
	 * and the constructor falls back.
	 */
	private String getApsAlertMessage(JSONObject obj) throws JSONException {
		JSONObject apsObject = obj.has("aps") ? obj.getJSONObject("aps") : null;
		return apsObject != null ? apsObject.getString("alert") : "";			
	}

	protected Intent getPackageIntent(JSONObject obj) throws Exception {
		
		String packageName = obj.getString("application");
		
		return getGooglePlayIntent(packageName);		
	}
	
	public static Intent getGooglePlayIntent(String packagename) {
		Intent intent = null;
		
		try {
			String gLinkLocal = "market://details?id=" + packagename;
			intent = new Intent(Intent.ACTION_VIEW,	Uri.parse(gLinkLocal));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (Exception e) {
		
		}		
		return intent;
	}

}
