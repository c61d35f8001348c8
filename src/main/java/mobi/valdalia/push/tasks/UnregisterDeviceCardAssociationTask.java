/*
 * Records and sends the removal of a device-card association, in the same way the registration
 * task sends one. prepareAndExecuteAsync does nothing when the contact's isOwner returns true.
 * Otherwise it builds the parameter on the calling thread and posts to the main looper so the task
 * is created and executed there. The background step stores a DELETED_CARD event as READY_TO_SEND,
 * sends the unregister request through PushesDAO, and marks the event sent only when the response
 * succeeds. Any other outcome leaves the event pending for
 * SyncReadyToSendDeviceCardAssociationsTask.
 */
package mobi.valdalia.push.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.RequestAsyncTask;
import com.evririo.android.library.network.Response;

import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.push.PushesDAO;
import mobi.valdalia.push.UnregisterDeviceCardAssociationParameter;
import mobi.valdalia.push.model.BusinessCardEventWrapper;

public class UnregisterDeviceCardAssociationTask extends RequestAsyncTask<Response> {

    /**
     * Context used for each PushesDAO lookup in the background step.
     */
    private final Context context;

    public static void prepareAndExecuteAsync(ContactWrapper contactWrapper, final Context context) {
        // Owner contacts never reach the task, so no event is stored for them.
        if (!contactWrapper.isOwner()) {
            final Parameter parameter = new UnregisterDeviceCardAssociationParameter(contactWrapper.getCloudId(), contactWrapper.getCardId(), context);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Logger.i("UnregisterDeviceCardAssociationTask");
                    UnregisterDeviceCardAssociationTask unregisterDeviceCardAssociationTask = new UnregisterDeviceCardAssociationTask(context);
                    unregisterDeviceCardAssociationTask.execute(parameter);
                }
            });
        }
    }

    public UnregisterDeviceCardAssociationTask(Context activity) {
        super(null);
        this.context = activity;
    }

    /**
     * Every callback is empty, so the returned response is ignored and only the stored event state
     * reflects the outcome.
     */
    @Override
    public void onSuccess(Response response) {
    }

    @Override
    public void onFail(Response response) {

    }

    @Override
    public void onException(Exception exception, Response result) {

    }

    @Override
    public void onTaskStarted() {

    }

    @Override
    public Response onBackgroundThread(Parameter... params) throws Exception {
        // The cast relies on the first parameter having been built as
        // UnregisterDeviceCardAssociationParameter, as prepareAndExecuteAsync does.
        UnregisterDeviceCardAssociationParameter parameter = (UnregisterDeviceCardAssociationParameter) params[0];
        String cardId = parameter.getCardId();
        String cloudId = parameter.getCloudId();
        // Stored before the request, so an exception or a failed call still leaves a pending event
        // to resend.
        BusinessCardEventWrapper businessCardEvent = insertUnregisterBusinessCardEvent(cardId, cloudId);

        PushesDAO dao = PushesDAO.getInstance(context);
        Response response = dao.unregisterDeviceCardAssociation(params[0]);
        if (response != null && response.isSuccess()) {
            updateUnregisterBusinessCardEventSuccess(businessCardEvent);
        }
        return response;
    }

    /**
     * The DAO is given the card id rather than the event object.
     */
    private void updateUnregisterBusinessCardEventSuccess(BusinessCardEventWrapper businessCardEvent) {
        PushesDAO dao = PushesDAO.getInstance(context);
        dao.setBusinessCardEventStateToSent(businessCardEvent.getCardId());
    }

    private BusinessCardEventWrapper insertUnregisterBusinessCardEvent(String cardId, String cloudId) {
        BusinessCardEventWrapper businessCardEvent = new BusinessCardEventWrapper();
        businessCardEvent.setCardId(cardId);
        businessCardEvent.setCloudId(cloudId);
        businessCardEvent.setEventType("DELETED_CARD");
        businessCardEvent.setState("READY_TO_SEND");
        PushesDAO dao = PushesDAO.getInstance(context);
        dao.insertBusinessCardEvent(businessCardEvent);
        return businessCardEvent;
    }
}
