/*
 * Plain serializable holder for one contact: each getter returns its field and each setter stores
 * its argument as given, with no checks, copies or derived values. Nothing keeps related fields in
 * step, so writing userName or phones leaves userNameAndSurname or phonesNormalized as they were.
 * Every field but socialLogin is a boxed type that reads null until set; socialLogin is a
 * primitive that reads false.
 */
package mobi.valdalia.model;

import java.io.Serializable;

// One row of the contacts table: property names are the camel-cased column names (DatabaseClient).
public class Contact implements Serializable {

    /**
     * Java serialization compares this on reading. Keep it when only adding fields so earlier
     * serialized contacts still load; a different value makes them fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 4520881790123775391L;

    /**
     * Null for a contact not yet given an id; unboxing it to long before then throws
     * NullPointerException.
     */
    private Long contactId;
    private String companyName;
    private String companyAddress;
    private String companyPostcode;
    private String companyCity;
    private String companyCountry;
    /**
     * Latitude and longitude are set separately, so one can be null while the other is not; check
     * both before using a position.
     */
    private Double companyLatitude;
    private Double companyLongitude;
    private String companyNip;
    private String companyLogo;
    private String companyWebsite;
    private String companyPhoneLandline;
    private String companyPhoneMobile;
    private String companyEmail;
    private String companyFax;
    private String userName;
    private String userSurname;
    /**
     * Stored apart from userName and userSurname; neither of their setters updates it.
     */
    private String userNameAndSurname;
    private String userCorporateTitle;
    private String userImage;
    private String userPhoneLandline;
    private String userPhoneMobile;
    private String userEmail;
    private String facebook;
    private String twitter;
    private String youtube;
    private String googlePlus;
    private String linkedIn;
    private String skype;
    private String cardBitmapUrl;
    /**
     * Null until set. Null-check usageCount before adding to it, since unboxing null throws.
     */
    private Long lastUsageTimestamp;
    private Long usageCount;
    private String keywords;
    /**
     * The Boolean flags here have three states: true, false, and null for unset.
     */
    private Boolean owner;
    private String metadata;
    private String directoryUrl;
    private String cardId;
    private String phones;
    /**
     * Set on its own; setPhones leaves it unchanged.
     */
    private String phonesNormalized;
    private Long googleContactId;
    private Long googleContactVersion;
    private Boolean deleted;
    private Boolean ownerCanEdit;
    private Boolean localChanges;
    private String syncStatus;
    /**
     * Null means no account id has been stored.
     */
    private Long accountId;
    private String cloudId;
    /**
     * These three dates are stored as given; no unit and no ordering between them is enforced.
     */
    private Long updateDate;
    private Long localUpdateDate;
    private Long receivedDate;
    private Boolean ocr;
    private Boolean scanned;
    /**
     * The only primitive flag, so it cannot be unset and starts as false.
     */
    private boolean socialLogin;

    public Long getContactId() {
        return contactId;
    }

    /**
     * Null is accepted and clears the id.
     */
    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.companyAddress = companyAddress;
    }

    public String getCompanyPostcode() {
        return companyPostcode;
    }

    public void setCompanyPostcode(String companyPostcode) {
        this.companyPostcode = companyPostcode;
    }

    public String getCompanyCity() {
        return companyCity;
    }

    public void setCompanyCity(String companyCity) {
        this.companyCity = companyCity;
    }

    public String getCompanyCountry() {
        return companyCountry;
    }

    public void setCompanyCountry(String companyCountry) {
        this.companyCountry = companyCountry;
    }

    /**
     * Null means no latitude was set; 0.0 is a stored value, not the unset case.
     */
    public Double getCompanyLatitude() {
        return companyLatitude;
    }

    public void setCompanyLatitude(Double companyLatitude) {
        this.companyLatitude = companyLatitude;
    }

    public Double getCompanyLongitude() {
        return companyLongitude;
    }

    public void setCompanyLongitude(Double companyLongitude) {
        this.companyLongitude = companyLongitude;
    }

    public String getCompanyNip() {
        return companyNip;
    }

    public void setCompanyNip(String companyNip) {
        this.companyNip = companyNip;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public void setCompanyLogo(String companyLogo) {
        this.companyLogo = companyLogo;
    }

    public String getCompanyWebsite() {
        return companyWebsite;
    }

    public void setCompanyWebsite(String companyWebsite) {
        this.companyWebsite = companyWebsite;
    }

    public String getCompanyPhoneLandline() {
        return companyPhoneLandline;
    }

    public void setCompanyPhoneLandline(String companyPhoneLandline) {
        this.companyPhoneLandline = companyPhoneLandline;
    }

    public String getCompanyPhoneMobile() {
        return companyPhoneMobile;
    }

    public void setCompanyPhoneMobile(String companyPhoneMobile) {
        this.companyPhoneMobile = companyPhoneMobile;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        this.companyEmail = companyEmail;
    }

    public String getCompanyFax() {
        return companyFax;
    }

    public void setCompanyFax(String companyFax) {
        this.companyFax = companyFax;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserSurname() {
        return userSurname;
    }

    public void setUserSurname(String userSurname) {
        this.userSurname = userSurname;
    }

    public String getUserNameAndSurname() {
        return userNameAndSurname;
    }

    public void setUserNameAndSurname(String userNameAndSurname) {
        this.userNameAndSurname = userNameAndSurname;
    }

    public String getUserCorporateTitle() {
        return userCorporateTitle;
    }

    public void setUserCorporateTitle(String userCorporateTitle) {
        this.userCorporateTitle = userCorporateTitle;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserPhoneLandline() {
        return userPhoneLandline;
    }

    public void setUserPhoneLandline(String userPhoneLandline) {
        this.userPhoneLandline = userPhoneLandline;
    }

    public String getUserPhoneMobile() {
        return userPhoneMobile;
    }

    public void setUserPhoneMobile(String userPhoneMobile) {
        this.userPhoneMobile = userPhoneMobile;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getGooglePlus() {
        return googlePlus;
    }

    public void setGooglePlus(String googlePlus) {
        this.googlePlus = googlePlus;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public String getSkype() {
        return skype;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public String getCardBitmapUrl() {
        return cardBitmapUrl;
    }

    public void setCardBitmapUrl(String cardBitmapUrl) {
        this.cardBitmapUrl = cardBitmapUrl;
    }

    /**
     * Null before setLastUsageTimestamp has been called, not 0.
     */
    public Long getLastUsageTimestamp() {
        return lastUsageTimestamp;
    }

    public void setLastUsageTimestamp(Long lastUsageTimestamp) {
        this.lastUsageTimestamp = lastUsageTimestamp;
    }

    /**
     * Returns null, not 0, for a contact whose count was never set.
     */
    public Long getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(Long usageCount) {
        this.usageCount = usageCount;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Returns null when unset, so using it directly in an if unboxes it and throws
     * NullPointerException. Boolean.TRUE.equals(contact.isOwner()) treats null as false instead.
     */
    public Boolean isOwner() {
        return owner;
    }

    public void setOwner(Boolean owner) {
        this.owner = owner;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getDirectoryUrl() {
        return directoryUrl;
    }

    public void setDirectoryUrl(String directoryUrl) {
        this.directoryUrl = directoryUrl;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public String getPhonesNormalized() {
        return phonesNormalized;
    }

    public void setPhonesNormalized(String phonesNormalized) {
        this.phonesNormalized = phonesNormalized;
    }

    /**
     * Null until set, like the other Long ids.
     */
    public Long getGoogleContactId() {
        return googleContactId;
    }

    public void setGoogleContactId(Long googleContactId) {
        this.googleContactId = googleContactId;
    }

    public Long getGoogleContactVersion() {
        return googleContactVersion;
    }

    public void setGoogleContactVersion(Long googleContactVersion) {
        this.googleContactVersion = googleContactVersion;
    }

    /**
     * Same null case as isOwner: may return null.
     */
    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * May return null, as isOwner does.
     */
    public Boolean isOwnerCanEdit() {
        return ownerCanEdit;
    }

    public void setOwnerCanEdit(Boolean ownerCanEdit) {
        this.ownerCanEdit = ownerCanEdit;
    }

    /**
     * May return null; compare with Boolean.TRUE rather than unboxing.
     */
    public Boolean isLocalChanges() {
        return localChanges;
    }

    public void setLocalChanges(Boolean localChanges) {
        this.localChanges = localChanges;
    }

    /**
     * Free-form string; no set of allowed values is checked here.
     */
    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public Long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Long updateDate) {
        this.updateDate = updateDate;
    }

    public Long getLocalUpdateDate() {
        return localUpdateDate;
    }

    public void setLocalUpdateDate(Long localUpdateDate) {
        this.localUpdateDate = localUpdateDate;
    }

    public Long getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Long receivedDate) {
        this.receivedDate = receivedDate;
    }

    /**
     * May return null when never set.
     */
    public Boolean isOcr() {
        return ocr;
    }

    public void setOcr(Boolean ocr) {
        this.ocr = ocr;
    }

    /**
     * May return null when never set.
     */
    public Boolean isScanned() {
        return scanned;
    }

    public void setScanned(Boolean scanned) {
        this.scanned = scanned;
    }

    public boolean isSocialLogin() {
        return socialLogin;
    }

    /**
     * Setter for socialLogin, which isSocialLogin reads back.
     */
    public void setIsSocialLogin(boolean socialLogin) {
        this.socialLogin = socialLogin;
    }
}
