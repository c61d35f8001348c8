/*
 * Keeps a local queue of business-card events in the business_card_events table and posts
 * device-to-card register and unregister requests to the server. One process-wide instance holds
 * the application context. The three database methods are synchronized on that instance, so their
 * transactions and reads do not interleave; each one opens a DatabaseClient per call. The usual
 * flow is to insert events with a state, read them back by state in id order, and then mark a
 * card's rows as SENT. The two network methods are not synchronized.
 */
package mobi.valdalia.push;

import android.content.Context;

import com.evririo.android.library.database.DatabaseClient;
import com.evririo.android.library.database.SQLQuery;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.JsonHttpClient;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.Response;

import java.util.HashMap;
import java.util.List;

import mobi.valdalia.push.model.BusinessCardEventWrapper;

public class PushesDAO {

    /**
     * Placeholder names match the properties of BusinessCardEvent, which setParamsFromObject fills
     * in from the wrapper passed in.
     */
    private static final String INSERT_INTO_BUSINESS_CARD_EVENTS = "INSERT INTO business_card_events (business_card_event_id, event_type, card_id, cloud_id, state) "
            + "VALUES ([:businessCardEventId], [:eventType], [:cardId], [:cloudId], [:state])";
    /**
     * Marks every row for the card as SENT, whatever its event type or earlier state.
     */
    private static final String UPDATE_BUSINESS_CARD_EVENTS_STATE_TO_SENT = "UPDATE business_card_events SET state = 'SENT' WHERE card_id = [:cardId]";
    private static PushesDAO instance = null;
    private final Context context;

    /**
     * Only the first caller's context is used, converted to the application context so that the
     * singleton outlives no Activity; later context arguments are ignored.
     */
    public static synchronized PushesDAO getInstance(final Context context) {
        if (null == PushesDAO.instance) {
            PushesDAO.instance = new PushesDAO(context.getApplicationContext());
        }
        return PushesDAO.instance;
    }

    private PushesDAO(final Context context) {
        this.context = context;
    }

    public synchronized void insertBusinessCardEvent(BusinessCardEventWrapper businessCardEvent) {
        final DatabaseClient client = DatabaseClient.init(this.context);
        final SQLQuery sqlQuery = new SQLQuery(INSERT_INTO_BUSINESS_CARD_EVENTS);
        try {
            client.beginTransaction();
            sqlQuery.resetParams();
            sqlQuery.setParamsFromObject(businessCardEvent);
            client.execute(sqlQuery);
            client.commitTransaction();
        } catch (final Exception e) {
            e.printStackTrace();
            client.rollbackTransaction();
        }
    }

    public synchronized void setBusinessCardEventStateToSent(String cardId) {
        final DatabaseClient client = DatabaseClient.init(this.context);
        final SQLQuery sqlQuery = new SQLQuery(UPDATE_BUSINESS_CARD_EVENTS_STATE_TO_SENT);
        try {
            client.beginTransaction();
            sqlQuery.resetParams();
            sqlQuery.setStringValue("cardId", cardId);
            client.execute(sqlQuery);
            client.commitTransaction();
        } catch (final Exception e) {
            e.printStackTrace();
            client.rollbackTransaction();
        }
    }

    /**
     * Returns rows in ascending id order and uses no transaction, because it only reads.
     */
    public synchronized List<BusinessCardEventWrapper> selectBusinessCardEventsByState(String state) {
        final DatabaseClient databaseClient = DatabaseClient.init(this.context);
        final SQLQuery sqlQuery = new SQLQuery("SELECT * FROM business_card_events "
                + "WHERE state = [:state] ORDER BY business_card_event_id ASC");
        sqlQuery.setStringValue("state", state);
        return databaseClient.executeQuery(sqlQuery, BusinessCardEventWrapper.class);
    }


    public Response registerDeviceCardAssociation(Parameter parameters) {
        final HashMap<String, String> params = parameters.getParameters();
        Response response;
        // Without a push token the server is never contacted; a locally built Response with error
        // code "1000" comes back instead. RegisterDeviceCardAssociationParameter omits the token
        // when no registration id is stored.
        if (!(params.containsKey("token"))) {
            response = new Response();
            response.setErrorCode("1000");
        } else {
            if (!(params.containsKey("application"))) {
                // The caller's map is changed in place; the parameter classes build a fresh map on
                // each getParameters call, so this does not build up across calls.
                params.put("application", context.getPackageName());
            }
            JsonHttpClient jsonClient = JsonHttpClient.sharedInstance(this.context);
            response = jsonClient.post("/cloud/notifications/registerDeviceCardAssociation.json", params, Response.class);
            Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
        }
        return response;
    }

    public Response unregisterDeviceCardAssociation(Parameter parameters) {
        final HashMap<String, String> params = parameters.getParameters();
        // Unlike register, there is no token check here, so this always posts.
        if (!(params.containsKey("application"))) {
            params.put("application", context.getPackageName());
        }
        JsonHttpClient jsonClient = JsonHttpClient.sharedInstance(this.context);
        Response response = jsonClient.post("/cloud/notifications/unregisterDeviceCardAssociation.json", params, Response.class);
        Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
        return response;
    }
}
