/*
 * Common startup for the app's activities. On every creation it runs the storage toast check,
 * starts push registration when Play Services are present, and queues the device-card association
 * sync. Only on a fresh start with no saved state does it count a launch and set up the rate-app
 * dialog, and after that the subclass hook runs.
 */
package mobi.valdalia;

import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.app.RateAppDialog;
import com.evririo.android.library.io.FileManager;

import mobi.valdalia.gcm.GCMRegistrationTaskLegacy;
import mobi.valdalia.push.tasks.SyncReadyToSendDeviceCardAssociationsTask;

public abstract class BcbActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileManager.showInsufficientStorageToast(this);
        if (GCMRegistrationTaskLegacy.isPlayServicesAvailable(this)) {
            new GCMRegistrationTaskLegacy(getActivity(), true).execute();
        }
        SyncReadyToSendDeviceCardAssociationsTask.prepareAndExecuteAsync(getApplicationContext());

        if (savedInstanceState == null) {
            BcbApplication.incrementAppLaunchCount(getApplicationContext());
            RateAppDialog.initRateAppDialog(getSupportFragmentManager(), getApplicationContext(), getString(R.string.app_name));
        }

        // Called last, so a subclass's setup sees the base work already started.
        onBCBActivityCreated(savedInstanceState);
    }

    protected abstract void onBCBActivityCreated(Bundle savedInstanceState);
}
