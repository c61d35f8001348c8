/*
 * Adds the event type and state values used with the table, plus checks on the type. STATE_SENT
 * matches the literal that PushesDAO writes when it marks rows sent.
 */
package mobi.valdalia.push.model;

import java.io.Serializable;

public class BusinessCardEventWrapper extends BusinessCardEvent implements Serializable {

    public static final String EVENT_TYPE_RECEIVED_CARD = "RECEIVED_CARD";
    public static final String EVENT_TYPE_DELETED_CARD = "DELETED_CARD";
    public static final String STATE_READY_TO_SEND = "READY_TO_SEND";
    public static final String STATE_SENT = "SENT";
    private static final long serialVersionUID = 175996121L;

    public BusinessCardEventWrapper() {
        super();
    }

    public BusinessCardEventWrapper(Long businessCardEventId, String eventType, String cardId, String cloudId, String state) {
        super(businessCardEventId, eventType, cardId, cloudId, state);
    }

    public boolean isEventTypeReceived() {
        // The match is exact and case-sensitive, and a null type gives false here and in
        // isEventTypeDeleted, so an event can be neither type.
        return (getEventType() != null) && (getEventType().equals(EVENT_TYPE_RECEIVED_CARD));
    }

    public boolean isEventTypeDeleted() {
        return (getEventType() != null) && (getEventType().equals(EVENT_TYPE_DELETED_CARD));
    }

}
