/*
 * Mirrors the device's visible contacts into the app's own store of Google contacts. A content
 * observer registered in onCreate calls runSyncContactsTask, which starts a background task that
 * runs the static syncContacts. For each device contact in the sync list, syncContacts compares
 * its raw-contact version with the stored copy. It then reads the name, photo, phones, email,
 * Skype, website, company and street through the cursor helpers, and writes deletion flags and
 * changed contacts through the DAO at the end of the pass. Static column-index caches and the
 * phone map are shared across calls, and the class lock lets only one pass use them at a time.
 */
package mobi.valdalia.contacts;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.model.ContactWrapper;

public class ContactsService extends Service {

    /**
     * Created once in onCreate and registered for the whole contacts tree; onDestroy unregisters
     * it.
     */
    private ContentObserver contactsObserver;

    /**
     * Most recently started sync task; a new change notification cancels it before starting
     * another.
     */
    private AsyncTask<Void, Void, Void> task;

    /**
     * Lets a caller of syncContacts follow progress and stop a pass; every call site here checks
     * for null, so the callback is optional.
     */
    public static interface ContactsSyncCallback {

        /**
         * Called for each contact in the sync list whose check finished, whether it was skipped or
         * updated; contacts outside the list do not trigger it.
         */
        void contactRead();

        /**
         * Not called by syncContacts itself; the callback is handed on to the DAO's
         * insertOrReplaceGoogleContacts.
         */
        void contactInserted();

        /**
         * Polled before each device contact row is read.
         */
        boolean syncCancelled();

    }

    /**
     * Returning null means clients cannot bind; the service is used only by starting it.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (contactsObserver == null) {
            // The Handler is tied to the thread running onCreate, so onChange is delivered on that
            // thread's looper.
            contactsObserver = new ContactsContentObserver(new Handler());
        }
        // Passing true also reports changes to URIs below Contacts.CONTENT_URI, so an edit to a
        // single contact triggers a sync.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }

    /**
     * Runs one full comparison pass. Because it is static synchronized, concurrent calls queue on
     * the class lock, which also guards the static column-index caches and phonesMap. IOException
     * is passed to the caller, while a SQLiteCheckedException is printed and either ends the pass
     * or skips the write.
     */
    public static synchronized void syncContacts(ContentResolver cr, Context context, ContactsSyncCallback callback, Long accountId) throws IOException {
        // Returns before touching any state when contacts sync is switched off in the preferences.
        if (!PropertiesManager.isContactsSyncEnabled(context)) {
            return;
        }
        BcbDAO dao = BcbDAO.getInstance(context);

        List<Long> googleContactsIdsToSync = PropertiesManager.getGoogleContactsIdsToSync(context);
        List<Long> googleContactsIdsToRecreate = PropertiesManager.getGoogleContactsIdsToRecreate(context);
        // The recreate list is cleared right after it is read, so each id in it applies to one
        // pass only, even if this pass returns early below.
        PropertiesManager.setGoogleContactsIdsToRecreate(context, new ArrayList<Long>());

        List<ContactWrapper> googleContacts;
        try {
            googleContacts = dao.getGoogleContacts();
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            return;
        }

        List<ContactWrapper> googleContactsToInsertOrReplace = new ArrayList<ContactWrapper>();
        List<Long> contactsIdsToDelete = new ArrayList<Long>();

        // Resets each cached column index to -2, a value getColumnIndex never returns (it gives -1
        // for a missing column), so the "< -1" checks below look each column up once per pass.
        emailColumnIndex = -2;
        versionColumnIndex = -2;
        numberColumnIndex = -2;
        phoneTypeColumnIndex = -2;
        imDataColumnIndex = -2;
        imProtocolColumnIndex = -2;
        websiteUrlColumnIndex = -2;
        companyNameColumnIndex = -2;
        companyPositionTitleColumnIndex = -2;

        // Every stored Google contact starts as a deletion candidate, and ids matched during the
        // scan are removed. Example: with stored ids 5, 7 and 9, where only 5 and 9 are in the
        // sync list and have raw contacts, 7 is left to be flagged deleted.
        final int googleContactsSize = googleContacts.size();
        for (int i = 0; i < googleContactsSize; i++) {
            ContactWrapper contact = googleContacts.get(i);
            contactsIdsToDelete.add(contact.getGoogleContactId());
        }

        // Only contacts in a visible group are scanned, ordered by display name.
        Cursor contacts = ContactsService.getContactsCursor(cr);

        int idColumnIndex = contacts.getColumnIndex(ContactsContract.Contacts._ID);
        int displayNameColumnIndex = contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int hasPhoneColumnIndex = contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        int photoThumbIndex = contacts.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);

        while (contacts.moveToNext()) {
            // Cancellation stops the scan early. Contacts not reached were never checked, so no
            // deletions are written, but the collected updates below are still written.
            if (callback != null && callback.syncCancelled()) {
                contactsIdsToDelete.clear();
                break;
            }
            ContactWrapper contactToUpdate = null;
            boolean update = true;
            Long contactId = contacts.getLong(idColumnIndex);
            //if contact shall not be synced go to next one
            if (!googleContactsIdsToSync.contains(contactId)) {
                continue;
            }

            Cursor rawContacts = getRawContactsCursor(cr, contactId);

            if (versionColumnIndex < -1) {
                versionColumnIndex = rawContacts.getColumnIndex(ContactsContract.RawContacts.VERSION);
            }
            // Only the first raw contact's VERSION is compared, even when several raw contacts
            // make up this contact.
            if (rawContacts.moveToFirst()) {
                long version = rawContacts.getLong(versionColumnIndex);
                // Linear search over the stored contacts for the one with this device id; the
                // break keeps only the first match.
                for (int i = 0; i < googleContactsSize; i++) {
                    ContactWrapper contact = googleContacts.get(i);
                    Long googleContactId = contact.getGoogleContactId();
                    boolean idMatch = googleContactId.longValue() == contactId.longValue();
                    if (!idMatch) {
                        continue;
                    }
                    // googleContactId is a Long, so List.remove(Object) is chosen and the id is
                    // removed by value rather than by index.
                    contactsIdsToDelete.remove(googleContactId);
                    contactToUpdate = contact;

                    if ((contact.getGoogleContactVersion().longValue() == version) || contact.isDeletedSafe()) {
                        //this contact version is the same as local one or it was deleted, so do not update
                        update = false;

                        // A stored contact marked deleted comes back only when its id is in the
                        // recreate list. Clearing contactId, cloud id, sync status, update date
                        // and account id makes it look newly received, and local changes are
                        // flagged.
                        if (contact.isDeletedSafe() && googleContactsIdsToRecreate.contains(contactId)) {
                            Logger.i("recreating contact");
                            contactToUpdate.setDeleted(false);
                            contactToUpdate.setContactId(null);
                            contactToUpdate.setLocalChanges(true);

                            contactToUpdate.setCloudId(null);
                            contactToUpdate.setSyncStatus(null);
                            contactToUpdate.setUpdateDate(null);
                            contactToUpdate.setAccountId(null);

                            update = true;
                        }

                        if (!update) {
                            logUpdateSkippedForContact(version, contact);
                        }
                    }
                    break;
                }
                // A device contact with no stored match becomes a new wrapper keyed by the device
                // id.
                if (update && contactToUpdate == null) {
                    contactToUpdate = new ContactWrapper();
                    contactToUpdate.setGoogleContactId(contactId);
                }
                // The stored version is set to the device version, so the next pass skips this
                // contact while its raw contact is unchanged.
                contactToUpdate.setGoogleContactVersion(version);
            } else {
                //for empty contacts
                update = false;
            }
            rawContacts.close();
            // Skipped contacts still count as read for the callback.
            if (!update) {
                if (callback != null) {
                    callback.contactRead();
                }
                continue;
            }
            boolean dataChanged = false;
            // A null contactId marks a contact not yet stored locally (new or revived), so it is
            // saved even when no field below differs.
            if (contactToUpdate.getContactId() == null) {
                contactToUpdate.setReceivedDate(System.currentTimeMillis());
                dataChanged = true;
            }

            String name = contacts.getString(displayNameColumnIndex);
            Logger.i("UPDATING CONTACT: " + name);

            // Each field below follows one rule: a non-null device value that differs from the
            // stored one overwrites it and sets dataChanged, and a null device value never clears
            // the stored field.
            if (name != null && !name.equals(contactToUpdate.getUserNameAndSurname())) {
                Logger.i("name changed");
                dataChanged = true;
                contactToUpdate.setUserNameAndSurname(name);
            }

            String photo = contacts.getString(photoThumbIndex);
            if (photo != null && !photo.equals(contactToUpdate.getGoogleContactUri())) {
                Logger.i("photo changed for " + name);
                dataChanged = true;
                contactToUpdate.setGoogleContactUri(photo);
            }

            int hasPhoneNumber = contacts.getInt(hasPhoneColumnIndex);

            // HAS_PHONE_NUMBER is 1 when the contact has at least one phone; otherwise phones are
            // not queried and the stored numbers stay as they are.
            if (hasPhoneNumber == 1) {
                // The map is keyed by number, so a number listed twice keeps only the type from
                // its last row.
                phonesMap = new HashMap<String, Integer>();
                Cursor phones = getPhonesCursor(cr, contactId);
                if (numberColumnIndex < -1) {
                    numberColumnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                }
                if (phoneTypeColumnIndex < -1) {
                    phoneTypeColumnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                }
                while (phones.moveToNext()) {
                    String phoneNumber = phones.getString(numberColumnIndex);
                    int phoneNumberType = phones.getInt(phoneTypeColumnIndex);
                    if (phoneNumber != null && !phoneNumber.equals("")) {
                        phonesMap.put(phoneNumber, phoneNumberType);
                    }
                }
                phones.close();

                // resolvePhoneNumbers reads phonesMap, so the map must be filled before this call;
                // it is set to null again afterwards.
                PhonesValues phoneValues = resolvePhoneNumbers();

                if (phoneValues.mobile != null && !phoneValues.mobile.equals(contactToUpdate.getUserPhoneMobile())) {
                    contactToUpdate.setUserPhoneMobile(phoneValues.mobile);
                    Logger.i("phoneValues.mobile changed");
                    dataChanged = true;
                }
                if (phoneValues.landline != null && !phoneValues.landline.equals(contactToUpdate.getUserPhoneLandline())) {
                    contactToUpdate.setUserPhoneLandline(phoneValues.landline);
                    Logger.i("phoneValues.landline changed");
                    dataChanged = true;
                }
                if (phoneValues.fax != null && !phoneValues.fax.equals(contactToUpdate.getCompanyFax())) {
                    contactToUpdate.setCompanyFax(phoneValues.fax);
                    Logger.i("phoneValues.fax changed");
                    dataChanged = true;
                }

                phonesMap = null;
            }

            Cursor emails = getEmailsCursor(cr, contactId);
            if (emailColumnIndex < -1) {
                emailColumnIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            }
            // Only the first email row is compared.
            if (emails.moveToFirst()) {
                String email = emails.getString(emailColumnIndex);
                if (email != null && !email.equals(contactToUpdate.getUserEmail())) {
                    Logger.i("email changed");
                    dataChanged = true;
                    contactToUpdate.setUserEmail(email);
                }
            }
            emails.close();

            Cursor ims = getImsCursor(cr, contactId);
            if (imDataColumnIndex < -1) {
                imDataColumnIndex = ims.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
            }
            if (imProtocolColumnIndex < -1) {
                imProtocolColumnIndex = ims.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL);
            }

            // Only Skype entries count. The loop stops at the first Skype value that differs from
            // the stored one and passes over values equal to it.
            while (ims.moveToNext()) {
                int imProtocol = ims.getInt(imProtocolColumnIndex);
                if (imProtocol != ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE) {
                    continue;
                }

                String skype = ims.getString(imDataColumnIndex);
                if (skype != null && !skype.equals(contactToUpdate.getSkype())) {
                    contactToUpdate.setSkype(skype);
                    Logger.i("skype changed");
                    dataChanged = true;
                    break;
                }
            }
            ims.close();

            Cursor websites = getWebsitesCursor(cr, contactId);
            if (websiteUrlColumnIndex < -1) {
                websiteUrlColumnIndex = websites.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA);
            }

            // Same rule as Skype: the first URL that differs replaces the stored website.
            while (websites.moveToNext()) {
                String websiteUrl = websites.getString(websiteUrlColumnIndex);
                if (websiteUrl != null && !websiteUrl.equals(contactToUpdate.getCompanyWebsite())) {
                    contactToUpdate.setCompanyWebsite(websiteUrl);
                    Logger.i("websiteUrl changed");
                    dataChanged = true;
                    break;
                }

            }
            websites.close();

            Cursor organizations = getOrganizationsCursor(cr, contactId);
            if (companyNameColumnIndex < -1) {
                companyNameColumnIndex = organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
            }
            if (companyPositionTitleColumnIndex < -1) {
                companyPositionTitleColumnIndex = organizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
            }
            // Every organization row is applied in turn without a break, so the last non-null
            // company and title win.
            while (organizations.moveToNext()) {
                String companyName = organizations.getString(companyNameColumnIndex);
                if (companyName != null && !companyName.equals(contactToUpdate.getCompanyName())) {
                    contactToUpdate.setCompanyName(companyName);
                    Logger.i("companyName changed");
                    dataChanged = true;
                }

                String companyPositionTitle = organizations.getString(companyPositionTitleColumnIndex);
                if (companyPositionTitle != null && !companyPositionTitle.equals(contactToUpdate.getUserCorporateTitle())) {
                    contactToUpdate.setUserCorporateTitle(companyPositionTitle);
                    Logger.i("companyPositionTitle changed");
                    dataChanged = true;
                }
            }
            organizations.close();

            Cursor data = getDataCursor(cr, contactId);
            int streetColumnIndex = data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
            // The street is read from the first postal address row only.
            if (data.moveToFirst()) {
                String street = data.getString(streetColumnIndex);
                if (street != null && !street.equals(contactToUpdate.getCompanyAddress())) {
                    Logger.i("address changed");
                    dataChanged = true;
                    contactToUpdate.setCompanyAddress(street);
                }
            }

            data.close();

            // Only changed contacts are written; the account id is filled in only when the stored
            // one is empty, and the refresh-contacts-list preference is set.
            if (dataChanged) {
                if (contactToUpdate.getAccountId() == null) {
                    contactToUpdate.setAccountId(accountId);
                }
                googleContactsToInsertOrReplace.add(contactToUpdate);
                PropertiesManager.setRefreshContactsList(context, true);
            }
            if (callback != null) {
                callback.contactRead();
            }
        }

        contacts.close();

        try {
            // Deletion flags are written before the inserts; if this first call throws, the
            // collected inserts are not written either.
            dao.setDeletedFlagForGoogleContacts(contactsIdsToDelete, context, true);
            dao.insertOrReplaceGoogleContacts(googleContactsToInsertOrReplace, callback, context);
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
        }
    }

    private static void logUpdateSkippedForContact(long version, ContactWrapper contact) {
        Logger.i("contact " + contact.getUserNameAndSurname() + " won't be updated" +
                " version: " + version +
                " deleted " + contact.isDeletedSafe());
    }

    /**
     * Splits the numbers in phonesMap into mobile, landline and fax. The first pass takes, for
     * each role, the first entry of a matching type in HashMap iteration order, which is not
     * insertion order, and each entry fills at most one role.
     */
    private static PhonesValues resolvePhoneNumbers() {
        final PhonesValues phonesValues = new PhonesValues();

        for (Map.Entry<String, Integer> entry : phonesMap.entrySet()) {
            int type = entry.getValue();

            if (phonesValues.mobile == null && isMobile(type)) {
                Logger.i("found TRUE mobile");
                phonesValues.mobile = entry.getKey();

            } else if (phonesValues.landline == null && isHome(type)) {
                Logger.i("found TRUE landline");
                phonesValues.landline = entry.getKey();

            } else if (phonesValues.fax == null && isFax(type)) {
                Logger.i("found fax");
                phonesValues.fax = entry.getKey();
            }
        }

        // The chosen mobile and landline numbers are removed from phonesMap so the second pass
        // cannot reuse them; a chosen fax stays in the map.
        boolean foundMobile = false, foundLandline = false;

        String userPhoneLandline = phonesValues.landline;
        if (userPhoneLandline != null && !userPhoneLandline.equals("")) {
            foundLandline = true;
            phonesMap.remove(userPhoneLandline);
        }

        String userPhoneMobile = phonesValues.mobile;
        if (userPhoneMobile != null && !userPhoneMobile.equals("")) {
            foundMobile = true;
            phonesMap.remove(userPhoneMobile);
        }

        // Leftover numbers of any type, including one already taken as fax, fill a missing mobile
        // first and then a missing landline. Example: WORK number A and MOBILE number B give
        // mobile B in the first pass; after B is removed, A becomes the landline.
        for (Map.Entry<String, Integer> entry : phonesMap.entrySet()) {
            if (!foundMobile) {
                Logger.i("found mobile");
                phonesValues.mobile = entry.getKey();
                foundMobile = true;

            } else if (!foundLandline) {

                Logger.i("found landline");
                phonesValues.landline = entry.getKey();
                foundLandline = true;

            } else {
                Logger.i("found both, breaking the loop");
                break;
            }
        }
        return phonesValues;
    }

    /**
     * Holds the result of resolvePhoneNumbers; a null field means no number was found for that
     * role.
     */
    private static class PhonesValues {

        private String mobile;
        private String landline;
        private String fax;
    }

    protected static boolean isMobile(int type) {
        return type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    }

    protected static boolean isHome(int type) {
        return type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
    }

    /**
     * Home, work and other fax types all map to the single fax field.
     */
    protected static boolean isFax(int type) {
        return type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME || type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
                || type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
    }

    /**
     * Non-static so that onChange can start a sync on the service that owns it.
     */
    private final class ContactsContentObserver extends ContentObserver {

        private ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Every change notification starts a new pass.
            ContactsService.this.runSyncContactsTask();
        }
    }

    /**
     * Column indexes cached for the current pass, where -2 means not looked up yet. They are
     * shared by all calls and are only touched inside the synchronized syncContacts.
     */
    private static int companyPositionTitleColumnIndex;
    private static int companyNameColumnIndex;
    private static int websiteUrlColumnIndex;
    private static int imProtocolColumnIndex;
    private static int imDataColumnIndex;
    private static int phoneTypeColumnIndex;
    private static int numberColumnIndex;
    private static int versionColumnIndex;
    private static int emailColumnIndex;

    /**
     * Phones of the contact being processed, mapping number to type; filled just before
     * resolvePhoneNumbers and cleared after it.
     */
    private static HashMap<String, Integer> phonesMap;


    /**
     * The projection matches the indexes read at the start of syncContacts; IN_VISIBLE_GROUP = 1
     * drops contacts outside visible groups.
     */
    public static Cursor getContactsCursor(ContentResolver cr) {
        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        final String[] projection = new String[] {Contacts._ID, Contacts.DISPLAY_NAME,
                Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_URI};
        final String selection = Contacts.IN_VISIBLE_GROUP + "= ?";
        final String[] selectionArgs = new String[] { "1" };
        final String sortOrder = Contacts.DISPLAY_NAME;

        Cursor contacts = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        return contacts;
    }

    /**
     * A contact can aggregate several raw contacts, so this may return several VERSION rows.
     */
    private static Cursor getRawContactsCursor(ContentResolver cr, Long contactId) {
        final Uri uri = RawContacts.CONTENT_URI;
        final String[] projection = new String[] { RawContacts.VERSION };
        final String selection = RawContacts.CONTACT_ID + " = ?";
        final String[] selectionArgs = new String[] { contactId.toString() };

        Cursor rawContacts =
                cr.query(uri, projection,
                        selection, selectionArgs, null);
        return rawContacts;
    }

    private static Cursor getPhonesCursor(ContentResolver cr, Long contactId) {
        final String[] phonesProjection = new String[]{Phone.NUMBER, Phone.TYPE};
        final String selection = Phone.CONTACT_ID + " = ?";
        final String[] selectionArgs = new String[]{contactId.toString()};

        final Uri uri = Phone.CONTENT_URI;
        Cursor phones = cr.query(uri, phonesProjection, selection, selectionArgs, null);
        return phones;
    }

    private static Cursor getEmailsCursor(ContentResolver cr, Long contactId) {
        final Uri uri = Email.CONTENT_URI;
        final String[] projection = new String[] { Email.DATA };
        final String selection = Email.CONTACT_ID + " = ?";
        final String[] selectionArgs = new String[] { contactId.toString() };

        Cursor emails =
                cr.query(uri, projection,
                        selection, selectionArgs, null);
        return emails;
    }

    /**
     * The Data table holds rows of every kind, so the MIMETYPE argument limits this query to IM
     * rows; the Phone and Email URIs already carry that filter.
     */
    private static Cursor getImsCursor(ContentResolver cr, Long contactId) {
        final Uri uri = ContactsContract.Data.CONTENT_URI;
        final String[] imsProjection = new String[] { Im.DATA, Im.PROTOCOL };
        final String selection = Im.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        final String[] selectionArgs = new String[] { contactId.toString(), Im.CONTENT_ITEM_TYPE };

        Cursor ims = cr.query(uri, imsProjection, selection, selectionArgs,
                null);
        return ims;
    }

    private static Cursor getWebsitesCursor(ContentResolver cr, Long contactId) {
        final Uri uri = ContactsContract.Data.CONTENT_URI;
        final String[] websitesProjection = new String[] {Website.DATA };
        final String selection = Website.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        final String[] selectionArgs = new String[] { contactId.toString(), Website.CONTENT_ITEM_TYPE };

        Cursor websites = cr.query(uri, websitesProjection, selection, selectionArgs,
                null);
        return websites;
    }

    private static Cursor getOrganizationsCursor(ContentResolver cr, Long contactId) {
        final Uri uri = ContactsContract.Data.CONTENT_URI;
        final String[] organizationsProjection = new String[] { Organization.COMPANY, Organization.TITLE };
        final String selection = Organization.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        final String[] selectionArgs = new String[] { contactId.toString(), Organization.CONTENT_ITEM_TYPE };

        Cursor ims = cr.query(uri, organizationsProjection, selection, selectionArgs,
                null);
        return ims;
    }

    /**
     * Returns the contact's postal address rows, with only STREET projected.
     */
    private static Cursor getDataCursor(ContentResolver cr, Long contactId) {
        final Uri uri = ContactsContract.Data.CONTENT_URI;

        String[] projection = new String[] { StructuredPostal.STREET};

        String selection =
                ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
                        + ContactsContract.Data.MIMETYPE + " = ?";

        String[] selectionArgs = new String[] { contactId.toString(), StructuredPostal.CONTENT_ITEM_TYPE };

        Cursor data = cr.query(uri, projection, selection, selectionArgs, null);
        return data;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the observer again in onCreate.
        return START_STICKY;
    }

    protected void runSyncContactsTask() {
        if (task != null) {
            // cancel(true) may interrupt the old task, but that task calls syncContacts with a
            // null callback, so a scan already running still finishes and the new task waits for
            // the class lock. A cancelled task gets onCancelled instead of onPostExecute, so it
            // shows no toast.
            task.cancel(true);
        }
        try {
            task = new SyncContactsTask(getContentResolver(), getApplicationContext()) {

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            };
            // THREAD_POOL_EXECUTOR lets tasks start in parallel, but the synchronized syncContacts
            // still runs them one after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contactsObserver != null) {
            getContentResolver().unregisterContentObserver(contactsObserver);
        }
    }

    /**
     * Static, so it holds no reference to the service, only the resolver and the application
     * context.
     */
    private static class SyncContactsTask extends AsyncTask<Void, Void, Void> {
        private final ContentResolver cr;
        private final Context context;
        private boolean insufficientStorage;

        public SyncContactsTask(ContentResolver cr, Context context) {
            this.cr = cr;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // With a null callback and account id there is no progress report and no
                // cancellation check, and new contacts keep a null account id.
                syncContacts(cr, context, null, null);
            } catch (Exception e) {
                // Only an IOException is remembered, as a storage shortage; any other exception is
                // dropped.
                if (e instanceof IOException) {
                    insufficientStorage = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, where the toast can be shown.
            super.onPostExecute(result);
            if (insufficientStorage) {
                FileManager.showInsufficientStorageToast(context);
            }
        }
    }
}
