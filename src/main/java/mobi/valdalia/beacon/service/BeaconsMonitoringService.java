/*
 * Runs as a started background service that watches one beacon region and alerts the user on
 * entry. onStartCommand gets the beacon manager, connects to it and installs a monitoring
 * listener; monitoring itself begins only once the connection callback fires. On entry the stored
 * notification setting decides whether configureAndShowNotification posts the alert, with the
 * beacon store used to spot new beacons; on exit the alert is cancelled and an exit event goes
 * onto the event bus. onDestroy stops monitoring the same region.
 */
package mobi.valdalia.beacon.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.List;

import mobi.valdalia.BeaconDAO;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.beacon.BeaconProvider;
import mobi.valdalia.beacon.events.BeaconExitedRegionEvent;
import mobi.valdalia.otto.OttoBusProvider;

public class BeaconsMonitoringService extends Service {

    private static final String TAG = "estimote";

    /**
     * Device model prefixed to Mint event messages so reports from different handsets can be told
     * apart.
     */
    private static final String MODEL = Build.MODEL;

    /**
     * Null until the first onStartCommand; onDestroy checks it, so a service destroyed before any
     * start command skips stopMonitoring.
     */
    private BeaconManager beaconManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that clients cannot bind to.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d("BeaconsService onCreate");
        Mint.logEvent("[" + MODEL + "] BeaconsService onCreate", MintLogLevel.Debug);
        Mint.flush();
    }

    @Override
    public void onDestroy() {
        Logger.d("BeaconsService monitoring service destroyed");
        if (beaconManager != null) {
            try {
                beaconManager.stopMonitoring(BeaconProvider.BUSINESS_CARD_REGION);
            } catch (RemoteException e) {
                Logger.e("[" + MODEL + "] Cannot stop monitoring", e);
                Mint.logException(e);
            }
        }
        Mint.logEvent("[" + MODEL + "] BeaconsService monitoring service destroyed", MintLogLevel.Debug);
        Mint.flush();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including a system restart under START_STICKY where the
        // intent may be null; the intent is not read here.
        beaconManager = BeaconProvider.getBeaconManager(getApplicationContext());

        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                try {
                    Logger.d("BeaconsService onServiceReady");

                    // Scan timing and monitoring are deferred to this callback so they run only
                    // after the connection is established.
                    beaconManager.setBackgroundScanPeriod(2500, 2500);
                    beaconManager.startMonitoring(BeaconProvider.BUSINESS_CARD_REGION);

                } catch (RemoteException e) {
                    Logger.e("[" + MODEL + "] Cannot start ranging", e);
                    Mint.logException(e);
                    Mint.flush();
                }
            }
        });

        beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
            @Override
            public void onEnteredRegion(Region region, List<Beacon> beacons) {
                Mint.logEvent("[" + MODEL + "] Entered beacon region", MintLogLevel.Debug);
                // 2 = notify always, 1 = notify only for new beacons
                if (PropertiesManager.getBeaconNotificationProperty(getApplicationContext()) == 2) {
                    Mint.logEvent("[" + MODEL + "] Showing notification for flag ALWAYS", MintLogLevel.Debug);
                    configureAndShowNotification();
                } else if (PropertiesManager.getBeaconNotificationProperty(getApplicationContext()) == 1) {
                    try {
                        // In the new-beacons mode a database error is logged and no notification
                        // is shown.
                        if (BeaconDAO.getInstance(getApplicationContext()).isAnyNewBeacon(beacons)) {
                            Mint.logEvent("[" + MODEL + "] Showing notification for flag ONLY NEW", MintLogLevel.Debug);
                            configureAndShowNotification();
                        }
                    } catch (SQLiteCheckedException e) {
                        e.printStackTrace();
                        Mint.logException(e);
                    }
                }

                // Reached for every setting, including values other than 2 or 1, which post no
                // notification but still flush the log.
                Mint.flush();
            }

            // On exit the notification under id 1000 is cancelled, the same id
            // configureAndShowNotification posts under, so leaving the region removes an alert
            // still on screen.
            @Override
            public void onExitedRegion(Region region) {
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1000);
                Logger.d("BeaconsService onExitedRegion");

                //send a message to all observers that they've left the region
                OttoBusProvider.getInstance().post(new BeaconExitedRegionEvent(region));
            }
        });

        // START_STICKY asks the system to recreate the service after it is killed, so monitoring
        // resumes without a new explicit start.
        return START_STICKY;
    }

    private void configureAndShowNotification() {
        Intent i = PagerActivity.prepareIntentFromBeaconNotification(getApplicationContext());
        // CLEAR_TOP with SINGLE_TOP brings an existing PagerActivity to the front instead of
        // stacking a new instance.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code 1000 with FLAG_UPDATE_CURRENT reuses one pending intent across
        // alerts, refreshing its extras each time.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 1000, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext());
        b.setContentTitle("Business Card Beacon detected.");
        b.setSmallIcon(R.drawable.ic_stat_notification);
        b.setContentText("Click to see nearby business cards");
        b.setTicker("Click to see nearby business cards");
        b.setContentIntent(pIntent);
        b.setWhen(System.currentTimeMillis());

        Notification notification = b.build();
        // Auto-cancel removes the alert once tapped, and the default sound is added on top of the
        // builder's settings.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        Logger.d("BeaconsService onEnteredRegion");
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces an alert already shown, so repeated region entries
        // keep a single notification.
        manager.notify(1000, notification);
    }
}
