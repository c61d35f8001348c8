package mobi.valdalia.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows each GCM message (its JSON payload in the "message" extra) as a notification. */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new PushNotificationProcessor(intent.getStringExtra("message"), context).notify(context);
	}
}
