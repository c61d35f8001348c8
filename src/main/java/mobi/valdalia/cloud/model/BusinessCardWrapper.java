/*
 * Read-only holder for a card's ids, links, type, owner and account, two dates, three status flags
 * and the ints major and minor. A visible flag is its only settable field.
 */
package mobi.valdalia.cloud.model;

// A business card of the server's JSON (sync, device and beacon responses).
public class BusinessCardWrapper {

    private String externalId;
    private String cloudId;
    private String bcUrl;
    private String frontBitmapUrl;
    private String cardType;
    private Long ownerId;
    private Long accountId;
    private Long updateDate;
    private Long receivedDate;
    private Boolean deleted;
    private Boolean scanned;
    private Boolean ocr;
    /**
     * major and minor are primitive ints, so they read 0 when never filled, while the boxed fields
     * read null.
     */
    private int major;
    private int minor;
    /**
     * transient, so serializers that honour the modifier skip it; it starts false and changes only
     * through setVisible.
     */
    private transient boolean visible;

    public String getExternalId() {
        return externalId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getBcUrl() {
        return bcUrl;
    }

    public String getFrontBitmapUrl() {
        return frontBitmapUrl;
    }

    public String getCardType() {
        return cardType;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getUpdateDate() {
        return updateDate;
    }

    public Long getReceivedDate() {
        return receivedDate;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public Boolean isScanned() {
        return scanned;
    }

    public Boolean isOcr() {
        return ocr;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
