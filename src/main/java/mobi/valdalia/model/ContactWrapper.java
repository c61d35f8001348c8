/*
 * Extends Contact with null-tolerant getters and with setters that keep derived fields in step.
 * Each phone setter also appends its number to a comma-separated raw list and to a stripped,
 * normalized list, and the combined name setter splits the value into name and surname. The class
 * also builds the archive, cloud-file and preview URLs, maps a SocialAppUser into a contact, and
 * lists the sort orders for contacts.
 */
package mobi.valdalia.model;

import android.content.Context;

import com.evririo.android.library.network.NetworkHelper;

import mobi.valdalia.R;

public class ContactWrapper extends Contact {

    private static final long serialVersionUID = -7773292449888656270L;

    /**
     * Transient, so this value is lost when the contact is serialized and read back.
     */
    private transient String googleContactUri;

    /**
     * Falls back to "NOT_SYNCED" only on read; the stored parent value stays null.
     */
    public String getSyncStatus() {
        return super.getSyncStatus() != null ? super.getSyncStatus() : "NOT_SYNCED";
    }


    /**
     * Null or blank input is ignored. For example, " 030 12-34/5 " adds "030 12-34/5" to phones
     * and "03012345" to phonesNormalized, each list joined by commas. There is no duplicate check,
     * so adding the same number twice stores it twice.
     */
    public void addNormalizedPhoneNumber(String number) {
        if (number != null) {
            number = number.trim();
            if (!number.equals("")) {
                if (getPhones() == null || getPhones().equals("")) {
                    setPhones(number);
                } else {
                    setPhones(getPhones() + "," + number);
                }
                // Stripping happens after the raw value was stored, so phones keeps the user's
                // formatting.
                number = number.replace(" ", "");
                number = number.replace("-", "");
                number = number.replace("/", "");
                if (getPhonesNormalized() == null || getPhonesNormalized().equals("")) {
                    setPhonesNormalized(number);
                } else {
                    setPhonesNormalized(getPhonesNormalized() + "," + number);
                }
            }
        }
    }

    /**
     * Each phone setter also appends to the shared lists, so calling a setter again adds the new
     * number instead of replacing the old one.
     */
    @Override
    public void setUserPhoneLandline(String userPhoneLandline) {
        super.setUserPhoneLandline(userPhoneLandline);
        addNormalizedPhoneNumber(userPhoneLandline);
    }

    @Override
    public void setUserPhoneMobile(String userPhoneMobile) {
        super.setUserPhoneMobile(userPhoneMobile);
        addNormalizedPhoneNumber(userPhoneMobile);
    }

    @Override
    public void setCompanyPhoneLandline(String companyPhoneLandline) {
        super.setCompanyPhoneLandline(companyPhoneLandline);
        addNormalizedPhoneNumber(companyPhoneLandline);
    }

    @Override
    public void setCompanyPhoneMobile(String companyPhoneMobile) {
        super.setCompanyPhoneMobile(companyPhoneMobile);
        addNormalizedPhoneNumber(companyPhoneMobile);
    }

    /**
     * Collapses runs of spaces, then splits at the first space only, so "Ana  Maria Lopez" gives
     * name "Ana" and surname "Maria Lopez". A single word sets only the name and leaves any
     * earlier surname in place. An empty string sets the name to "".
     */
    @Override
    public void setUserNameAndSurname(String userNameAndSurname) {
        super.setUserNameAndSurname(userNameAndSurname);
        if (userNameAndSurname != null) {
            String[] nameSurnames = userNameAndSurname.trim().replaceAll(" +", " ").split(" ", 2);
            if (nameSurnames.length == 2) {
                setUserName(nameSurnames[0]);
                setUserSurname(nameSurnames[1]);
            } else if (nameSurnames.length == 1) {
                setUserName(nameSurnames[0]);
            }
        }
    }

    /**
     * When no combined value is stored, it joins name and surname and trims the result, so a
     * missing part leaves no stray space and both missing gives "".
     */
    public String getUserNameAndSurname() {
        if (super.getUserNameAndSurname() != null) {
            return super.getUserNameAndSurname();
        } else {
            StringBuilder sb = new StringBuilder();
            if (getUserName() != null) {
                sb.append(getUserName());
                sb.append(' ');
            }
            if (getUserSurname() != null) {
                sb.append(getUserSurname());
            }
            return sb.toString().trim();
        }
    }

    /**
     * Builds "<dir>/<dir>.bc" from the directory URL, so "abc" becomes "abc/abc.bc"; the result is
     * null when no directory is set.
     */
    public String getArchiveUrl() {
        String archiveUrl = getDirectoryUrl();
        if (archiveUrl != null) {
            archiveUrl = getDirectoryUrl() + "/" + getDirectoryUrl() + ".bc";
        }
        return archiveUrl;
    }

    public Boolean isDeletedSafe() {
        return super.isDeleted() != null ? super.isDeleted() : false;
    }

    /**
     * This null-as-false override, like those for deleted, OCR and scanned, lets
     * getBcPreviewUrlFromCloudId unbox the value into a boolean without a NullPointerException.
     */
    public Boolean isOwner() {
        return super.isOwner() != null ? super.isOwner() : false;
    }

    public String getGoogleContactUri() {
        return googleContactUri;
    }

    public void setGoogleContactUri(String googleContactUri) {
        this.googleContactUri = googleContactUri;
    }

    public String getBcUrl(Context context) {
        String cloudId = getCloudId();
        return getBcUrlFromCloudId(context, cloudId);
    }

    /**
     * Returns null for a null cloudId; otherwise the base server URL + "/cloud/" + id + ".bc".
     */
    public static String getBcUrlFromCloudId(Context context, String cloudId) {
        return cloudId != null ?
                NetworkHelper.getBaseServerUrl(context.getResources()) + "/cloud/" + cloudId + ".bc" : null;
    }

    /**
     * Returns the preview page URL only when this contact has a cloud id, is owned, and has no
     * positive Google contact id stored; in any other case it returns null.
     */
    public String getBcPreviewUrlFromCloudId(Context context) {
        String cloudId = getCloudId();

        boolean isOwner = isOwner();

        boolean isGoogleSaved = getGoogleContactId() != null && getGoogleContactId() > 0 ? true : false;

        return cloudId != null && isOwner && !isGoogleSaved ? context.getString(R.string.bcPreviewCardBaseUrl) + cloudId + ".html" : null;
    }

    public Boolean isOcr() {
        return super.isOcr() != null ? super.isOcr() : false;
    }

    public Boolean isScanned() {
        return super.isScanned() != null ? super.isScanned() : false;
    }

    /**
     * Copies names, email, location and profession, puts the profile URL into the field matching
     * the account type (any type other than FACEBOOK or GOOGLE goes to LinkedIn), and points the
     * card image at the provider's placeholder. The account type must be non-null, because the
     * placeholder is read from it.
     */
    public static class SOCIAL_USER_TO_CONTACT_MAPPER implements Mapper<SocialAppUser, ContactWrapper> {
        @Override
        public ContactWrapper map(SocialAppUser object) {
            ContactWrapper contactWrapper = new ContactWrapper();
            // Every mapped contact gets this same fixed id.
            contactWrapper.setContactId(234852L);
            contactWrapper.setIsSocialLogin(true);
            contactWrapper.setUserName(object.getFirstName());
            contactWrapper.setUserSurname(object.getLastName());
            contactWrapper.setUserEmail(object.getUserEmail());
            contactWrapper.setCompanyCity(object.getLocation());
            contactWrapper.setUserCorporateTitle(object.getProfession());
            if (object.getAccountType() == AccountType.FACEBOOK){
                contactWrapper.setFacebook(object.getProfileUrl());
            } else if (object.getAccountType() == AccountType.GOOGLE){
                contactWrapper.setGooglePlus(object.getProfileUrl());
            } else {
                contactWrapper.setLinkedIn(object.getProfileUrl());
            }

            contactWrapper.setCardBitmapUrl("drawable://" + object.getAccountType().getPlaceholderResId());
            return contactWrapper;
        }
    }

    /**
     * Sort orders for the contact list, each with a string resource for its title; RECENTLY_ADDED
     * is the default.
     */
    public enum ContactsSort {
        USER_NAME(R.string.contacts_sort_user_name_title),
        USER_SURNAME(R.string.contacts_sort_user_surname_title),
        COMPANY_NAME(R.string.contacts_sort_company_name_title),
        RECENTLY_ADDED(R.string.contacts_sort_recently_added_title),
        RECENTLY_USED(R.string.contacts_sort_recently_used_title),
        MOST_USED(R.string.contacts_sort_most_used_title);

        private final int titleResId;

        private ContactsSort(int titleResId) {
            this.titleResId = titleResId;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public static ContactsSort getDefaultContactSort() {
            return RECENTLY_ADDED;
        }
    }

}
