/*
 * Records and sends a registration that links this device to a received card.
 * prepareAndExecuteAsync builds the parameter on the calling thread. It then posts to the main
 * looper so the task is created and executed there, as AsyncTask requires. In the background the
 * task first stores a READY_TO_SEND event, then calls the server through PushesDAO, and marks the
 * event sent only on a successful response. A failed or null response leaves the event pending for
 * SyncReadyToSendDeviceCardAssociationsTask to resend.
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
import mobi.valdalia.push.RegisterDeviceCardAssociationParameter;
import mobi.valdalia.push.model.BusinessCardEventWrapper;

public class RegisterDeviceCardAssociationTask extends RequestAsyncTask<Response> {

    /**
     * Context used for every PushesDAO lookup, both when storing the event and when sending the
     * request.
     */
    private final Context context;

    /**
     * Can be called from any thread, because only task creation and execute are moved onto the
     * main thread.
     */
    public static void prepareAndExecuteAsync(ContactWrapper contactWrapper, final Context context) {
        final Parameter parameter = new RegisterDeviceCardAssociationParameter(contactWrapper.getCloudId(), contactWrapper.getCardId(), context);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Logger.i("RegisterDeviceCardAssociationTask");
                RegisterDeviceCardAssociationTask registerDeviceCardAssociationTask = new RegisterDeviceCardAssociationTask(context);
                registerDeviceCardAssociationTask.execute(parameter);
            }
        });
    }

    public RegisterDeviceCardAssociationTask(Context activity) {
        super(null);
        this.context = activity;
    }

    /**
     * The result callbacks do nothing, so the outcome is kept only in the stored event's state.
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
        // The event is inserted before the network call, so a thrown exception or a failed request
        // still leaves a pending record to resend.
        RegisterDeviceCardAssociationParameter parameter = (RegisterDeviceCardAssociationParameter) params[0];
        String cardId = parameter.getCardId();
        String cloudId = parameter.getCloudId();
        BusinessCardEventWrapper businessCardEvent = insertRegisterBusinessCardEvent(cardId, cloudId);

        PushesDAO dao = PushesDAO.getInstance(context);
        Response response = dao.registerDeviceCardAssociation(parameter);
        // A null response is treated the same as an unsuccessful one, and the event stays
        // READY_TO_SEND.
        if (response != null && response.isSuccess()) {
            updateRegisterBusinessCardEventSuccess(businessCardEvent);
        }
        return response;
    }

    private BusinessCardEventWrapper insertRegisterBusinessCardEvent(String cardId, String cloudId) {
        BusinessCardEventWrapper businessCardEvent = new BusinessCardEventWrapper();
        businessCardEvent.setCardId(cardId);
        businessCardEvent.setCloudId(cloudId);
        businessCardEvent.setEventType("RECEIVED_CARD");
        businessCardEvent.setState("READY_TO_SEND");
        PushesDAO dao = PushesDAO.getInstance(context);
        dao.insertBusinessCardEvent(businessCardEvent);
        return businessCardEvent;
    }

    /**
     * The DAO is given the event's card id rather than the event object.
     */
    private void updateRegisterBusinessCardEventSuccess(BusinessCardEventWrapper businessCardEvent) {
        PushesDAO dao = PushesDAO.getInstance(context);
        dao.setBusinessCardEventStateToSent(businessCardEvent.getCardId());
    }
}
