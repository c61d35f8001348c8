/*
 * Retries the device-card association requests that earlier tasks stored but could not confirm. It
 * posts to the main looper so the AsyncTask is created and executed on the main thread. In the
 * background it reads every READY_TO_SEND event from PushesDAO and sends them in the order the DAO
 * returns them. Received-type events are registered again and deleted-type events unregistered,
 * and each confirmed one is marked sent by its card id.
 */
package mobi.valdalia.push.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.Response;

import java.util.List;

import mobi.valdalia.push.PushesDAO;
import mobi.valdalia.push.RegisterDeviceCardAssociationParameter;
import mobi.valdalia.push.UnregisterDeviceCardAssociationParameter;
import mobi.valdalia.push.model.BusinessCardEventWrapper;

/**
 * Sends all business card events that are still ready to send, stopping at the first one that fails.
 */
public class SyncReadyToSendDeviceCardAssociationsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Context passed to PushesDAO and to each parameter built inside the loop.
     */
    private final Context context;

    public SyncReadyToSendDeviceCardAssociationsTask(Context context) {
        this.context = context;
    }

    public static void prepareAndExecuteAsync(final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Logger.i("PushReadyToSendDeviceCardAssociationsTask");
                SyncReadyToSendDeviceCardAssociationsTask readyToSendDeviceCardAssociationsTask = new SyncReadyToSendDeviceCardAssociationsTask(context);
                readyToSendDeviceCardAssociationsTask.execute();
            }
        });
    }

    @Override
    protected Void doInBackground(Void... params) {
        PushesDAO dao = PushesDAO.getInstance(context);
        // An empty list makes the loop do nothing, and the task ends at once.
        List<BusinessCardEventWrapper> businessCardEventWrappers = dao.selectBusinessCardEventsByState("READY_TO_SEND");
        for (BusinessCardEventWrapper businessCardEvent: businessCardEventWrappers) {
            String cloudId = businessCardEvent.getCloudId();
            String cardId = businessCardEvent.getCardId();
            // Stays null for an event of neither type, which then counts as a failure and stops
            // the loop.
            Response response = null;
            if (businessCardEvent.isEventTypeReceived()) {
                RegisterDeviceCardAssociationParameter parameter = new RegisterDeviceCardAssociationParameter(cloudId, cardId, context);
                response = dao.registerDeviceCardAssociation(parameter);
            } else if (businessCardEvent.isEventTypeDeleted()) {
                UnregisterDeviceCardAssociationParameter parameter = new UnregisterDeviceCardAssociationParameter(cloudId, cardId, context);
                response = dao.unregisterDeviceCardAssociation(parameter);
            }
            if (response != null && response.isSuccess()) {
                updateRegisterBusinessCardEventSuccess(businessCardEvent);
            } else {
                // Later events keep their READY_TO_SEND state for a later run, so events are never
                // sent out of the order they were read.
                break;
            }
        }
        return null;
    }

    private void updateRegisterBusinessCardEventSuccess(BusinessCardEventWrapper businessCardEvent) {
        PushesDAO dao = PushesDAO.getInstance(context);
        dao.setBusinessCardEventStateToSent(businessCardEvent.getCardId());
    }
}
