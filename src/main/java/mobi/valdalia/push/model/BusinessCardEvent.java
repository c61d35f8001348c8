/*
 * Serializable bean for one row of business_card_events, with one field per column. The
 * no-argument constructor and setters let rows be built field by field, and the full constructor
 * sets all five at once.
 */
package mobi.valdalia.push.model;

import java.io.Serializable;

public class BusinessCardEvent implements Serializable {

    /**
     * Changing this value makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -74225070L;
    /**
     * A boxed Long, so the id can be null.
     */
    private Long businessCardEventId;
    private String eventType;
    private String cardId;
    private String cloudId;
    private String state;

    public BusinessCardEvent() {
    }

    public BusinessCardEvent(Long businessCardEventId, String eventType, String cardId, String cloudId, String state) {
        this.businessCardEventId = businessCardEventId;
        this.eventType = eventType;
        this.cardId = cardId;
        this.cloudId = cloudId;
        this.state = state;
    }

    public Long getBusinessCardEventId() {
        return businessCardEventId;
    }

    public void setBusinessCardEventId(Long businessCardEventId) {
        this.businessCardEventId = businessCardEventId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }


}
