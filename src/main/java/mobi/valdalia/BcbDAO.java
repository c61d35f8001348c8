/*
 * Keeps the app's local SQLite data on contacts, card templates and card backgrounds, and exposes
 * it through one shared instance bound to the application context. Each database method first
 * obtains a client through openDbOrThrowException, which turns any open failure into the checked
 * SQLiteCheckedException. It then runs either literal SQL or a [:name] parameter query filled from
 * a wrapper object. Most writes run between beginTransaction and commitTransaction and roll back
 * on any exception, and most methods are synchronized on the single instance so their queries
 * don't interleave. The Google contact import also renders a card image, writes JSON and image
 * files, and zips them before inserting each row.
 */
package mobi.valdalia;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.DeviceIdGenerator;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.database.DatabaseClient;
import com.evririo.android.library.database.SQLQuery;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.JsonHttpClient;
import com.evririo.internal.wysiwyg.CardFrameLayout;
import com.evririo.internal.wysiwyg.DraggableJsonSerializer;
import com.evririo.internal.wysiwyg.WysiwygFieldType;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.evririo.internal.wysiwyg.model.Icon;
import com.evririo.internal.wysiwyg.model.Image;
import com.evririo.internal.wysiwyg.model.Text;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobi.valdalia.cloud.AccountsSingleton;
import mobi.valdalia.cloud.folders.model.BcbFoldersCardsWrapper;
import mobi.valdalia.cloud.folders.model.BcbFoldersWrapper;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.contacts.ContactsService;
import mobi.valdalia.gcm.GCMRegistrationResponse;
import mobi.valdalia.graphics.BitmapUtils;
import mobi.valdalia.model.CardBackgroundWrapper;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.Contact;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.push.tasks.RegisterDeviceCardAssociationTask;
import mobi.valdalia.push.tasks.UnregisterDeviceCardAssociationTask;

/**
 * Only getInstance constructs this class, so every caller shares one object and one monitor for
 * the synchronized methods.
 */
public class BcbDAO {

    /**
     * Created lazily by getInstance and never reset for the life of the process.
     */
    private static BcbDAO instance;

    /**
     * Always the application context taken in getInstance, so the singleton does not keep an
     * Activity alive. It is used for the database, preferences, resources and the content
     * resolver.
     */
    private final Context context;

    /**
     * The value equals 86,400,000 ms × 31, the product in the trailing comment. getContacts
     * subtracts it from the current time to bound the new-cards folder.
     */
    public static final long PERIOD_OF_30_DAYS = 2678400000L; // 86400000L * 31;

    /**
     * Synchronized on the class, so two threads can't both see null and build two instances. Only
     * the first call's context matters, and only through getApplicationContext(); later calls
     * ignore their argument.
     */
    public static synchronized BcbDAO getInstance(Context context) {
        if (instance == null) {
            instance = new BcbDAO(context.getApplicationContext());
        }
        return instance;
    }

    private BcbDAO(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog but does not show it. The dialog is cancelable, and its single neutral OK
     * button has a null listener, so pressing it only dismisses. With no activity it logs and
     * returns null, and showSQLiteErrorDialog passes that null on unchanged.
     */
    public static AlertDialog getSQLiteErrorDialog(Activity activity) {
        final AlertDialog alertDialog;
        if (activity == null) {
            Logger.e("activity is null? " + (activity == null));
            alertDialog = null;
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setNeutralButton(R.string.alert_button_ok, null);
            dialogBuilder.setTitle(R.string.alert_title_error);
            dialogBuilder.setMessage(R.string.no_access_to_sd_card_message);
            alertDialog = dialogBuilder.create();
        }
        return alertDialog;
    }

    /**
     * Hard-deletes every row in contacts, including soft-deleted and imported ones. It uses no
     * explicit transaction, touches no card directories and starts no unregister tasks, unlike
     * deleteContact.
     */
    public void clearContactTable() throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("DELETE FROM contacts");
        dbClient.execute(query);
    }

    /**
     * Pairs getSQLiteErrorDialog with ActivityHelper.showDialog. With a null activity, both the
     * activity and the dialog handed to showDialog are null.
     */
    public static void showSQLiteErrorDialog(Activity activity) {
        AlertDialog alertDialog = getSQLiteErrorDialog(activity);
        ActivityHelper.showDialog(activity, alertDialog);
    }

    /**
     * Every DAO query goes through here, and DatabaseClient.init runs on each call. Any exception
     * from init is replaced by a new SQLiteCheckedException that copies the caught exception's
     * stack trace but not its message or cause, so callers only have to handle the checked type.
     */
    private synchronized DatabaseClient openDbOrThrowException() throws SQLiteException, SQLiteCheckedException {
        DatabaseClient dbClient;
        try {
            dbClient = DatabaseClient.init(this.context);
        } catch (Exception e) {
            SQLiteCheckedException checkedException = new SQLiteCheckedException();
            checkedException.setStackTrace(e.getStackTrace());
            throw checkedException;
        }
        return dbClient;
    }

    /**
     * Doubles single quotes so the value can be used inside a SQL string literal.
     */
    private static String escapeSqlString(String value) {
        // Example: O'Brien becomes O''Brien, which SQLite reads back as O'Brien inside a quoted
        // literal. A null value stays null, and string concatenation then writes the four letters
        // null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the ids of rows with local_changes = 1. deleteContact,
     * setDeletedFlagForGoogleContact and the Google import set this flag, and other writes bind it
     * from the contact. Soft-deleted rows are included because there is no deleted filter. Only
     * contact_id is selected, so each mapped wrapper is used just for its id.
     */
    public synchronized List<Long> getLocallyChangedContactsIds() throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("SELECT contact_id FROM contacts WHERE local_changes = 1");
        List<ContactWrapper> contactList = dbClient.executeQuery(query, ContactWrapper.class);
        List<Long> idsList = new ArrayList<Long>(contactList.size());
        for (ContactWrapper contact : contactList) {
            idsList.add(contact.getContactId());
        }
        return idsList;
    }

    /**
     * Uses the same filter as getLocallyChangedContactsIds, but counts in SQL instead of loading
     * rows.
     */
    public synchronized int getLocallyChangedContactsCount() throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("SELECT COUNT(*) FROM contacts WHERE local_changes = 1");
        int contactCount = dbClient.executeCount(query);
        return contactCount;
    }

    /**
     * Returns null in three cases: a null id, no matching row, or a database that can't be opened.
     * In the last case the checked exception is printed and swallowed here, whereas most other
     * readers throw it to the caller.
     */
    public synchronized String getSyncStatusByContactId(Long contactId) {
        String syncStatus = null;

        try {
            if (contactId != null) {
                DatabaseClient dbClient = this.openDbOrThrowException();

                // contactId is a non-null Long at this point, so it is appended as a bare number
                // with no quoting.
                SQLQuery query = new SQLQuery("SELECT sync_status FROM contacts WHERE contact_id = " + contactId);
                ContactWrapper w = dbClient.executeSingleRowQuery(query, ContactWrapper.class);
                syncStatus = w != null ? w.getSyncStatus() : null;
            }
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
        }
        return syncStatus;
    }

    /**
     * Performs device registration in "Push Notification" system
     *
     * @return device registered or error message
     */
    public GCMRegistrationResponse registerDeviceForPushNotifications(HashMap<String, String> params) {
        if (!params.containsKey("application")) {
            params.put("application", this.context.getPackageName());
        }
        JsonHttpClient httpClient = JsonHttpClient.sharedInstance(this.context);
        GCMRegistrationResponse response = (GCMRegistrationResponse) httpClient.post("/communication/registerDeviceForPushNotifications.json", params,
                GCMRegistrationResponse.class);
        Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
        if (response.isSuccess()) {
            // The device id is logged only when the response reports success.
            Logger.d(Long.toString(response.getDeviceId()));
        }
        return response;
    }

    /**
     * Builds one SELECT in three parts: the base filter on owner and not-deleted, one folder
     * condition, then an ORDER BY. A null folder adds no folder condition, and so does a folder
     * that matches none of the checks. The checks run in order and the first match wins, so a
     * folder that reports two kinds is filtered only by the earlier check.
     */
    public synchronized List<ContactWrapper> getContacts(boolean onlyOwner, ContactWrapper.ContactsSort sort, BcbFoldersWrapper folder) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        StringBuilder querySb = new StringBuilder();
        querySb.append("SELECT * FROM contacts WHERE owner = ");
        querySb.append(onlyOwner ? "1" : "0");
        querySb.append(" AND deleted = 0");
        // When no user is logged in, only rows without an account are visible. Rows later given an
        // account by setAccountIdForContactsWithNullAccountId drop out of this view.
        if (!PropertiesManager.isLoggedIn(this.context)) {
            querySb.append(" AND account_id IS NULL");
        }
        if (folder != null) {
            // New cards are rows with a received date inside the last PERIOD_OF_30_DAYS, excluding
            // imported contacts. Example: at now = 3,000,000,000,000 the lower bound is
            // 3,000,000,000,000 − 2,678,400,000 = 2,997,321,600,000.
            if (folder.isNewCardsFolder()) {
                querySb.append(" AND received_date IS NOT NULL AND received_date > ");
                querySb.append(System.currentTimeMillis() - PERIOD_OF_30_DAYS);
                querySb.append(" AND google_contact_id IS NULL");
            } else if (folder.isAllCardsFolder()) {
                querySb.append(" AND google_contact_id IS NULL");
            } else if (folder.isWithoutOcrCardsFolder()) {
                // Scanned cards not yet OCR-processed. The scanned folder below is the wider set
                // that drops the ocr condition.
                querySb.append(" AND scanned = 1 AND ocr = 0");
            } else if (folder.isScannedCardsFolder()) {
                querySb.append(" AND scanned = 1");
            } else if (folder.isImportedContactsFolder()) {
                querySb.append(" AND google_contact_id IS NOT NULL");
            } else if (folder.isAccountCardsFolder()) {
                // The folder's account id is appended as a bare value, so only that account's rows
                // match.
                querySb.append(" AND account_id = ");
                querySb.append(folder.getAccountId());
            } else if (folder.isPersonalCardsFolder() && AccountsSingleton.INSTANCE.getPersonalAccount() != null) {
                AccountWrapper personalAccount = AccountsSingleton.INSTANCE.getPersonalAccount();
                querySb.append(" AND account_id = ");
                querySb.append(personalAccount.getAccountId());
            } else if (folder.isCustomFolder()) {
                // A custom folder takes two queries. The first reads this folder's non-deleted
                // membership rows; the second keeps only contacts whose card_id is one of their
                // external ids. Example: external ids 7 and 9 give card_id IN ('7', '9'). With no
                // membership rows the list is empty, card_id IN (), which SQLite accepts and which
                // matches no row.
                SQLQuery bcbFoldersCardsQuery = new SQLQuery("SELECT * FROM bcb_folders_cards WHERE deleted = 0 AND folder_id = " + folder.getFolderId());
                List<BcbFoldersCardsWrapper> bcbFoldersCardsWrappers = dbClient.executeQuery(bcbFoldersCardsQuery, BcbFoldersCardsWrapper.class);
                querySb.append(" AND card_id IN (");
                for (BcbFoldersCardsWrapper bfc : bcbFoldersCardsWrappers) {
                    querySb.append('\'');
                    // Each id is quoted and escaped as text so that it compares against card_id as
                    // a string. A null external id becomes the text null.
                    querySb.append(escapeSqlString(String.valueOf(bfc.getExternalId())));
                    querySb.append('\'');
                    // The comma goes between items only: the element's position from indexOf is
                    // compared with the last index, so the final id gets no separator.
                    if (bcbFoldersCardsWrappers.indexOf(bfc) < bcbFoldersCardsWrappers.size() - 1) {
                        querySb.append(", ");
                    }
                }
                querySb.append(")");
            }
        }

        // A null sort falls back to the default from ContactsSort. A sort value not handled below
        // adds no ORDER BY, which leaves row order to SQLite.
        if (sort == null) {
            sort = ContactWrapper.ContactsSort.getDefaultContactSort();
        }
        if (sort == ContactWrapper.ContactsSort.RECENTLY_ADDED) {
            // contact_id descending shows the most recently inserted rows first.
            querySb.append(" ORDER BY contact_id DESC");
        } else if (sort == ContactWrapper.ContactsSort.COMPANY_NAME) {
            // The CASE gives rows with an empty or null company name the key 1 and named rows 0,
            // so unnamed rows sort last. Names then sort with Android SQLite's LOCALIZED collation
            // for the current locale. The user-name and surname sorts below work the same way.
            querySb.append(" ORDER BY CASE WHEN company_name='' OR company_name IS NULL THEN 1 ELSE 0 END, company_name COLLATE LOCALIZED");
        } else if (sort == ContactWrapper.ContactsSort.MOST_USED) {
            // Uses the counter kept by updateTimestampAndUsageCount and restored by insertContact
            // after a replace.
            querySb.append(" ORDER BY usage_count DESC");
        } else if (sort == ContactWrapper.ContactsSort.USER_NAME) {
            querySb.append(" ORDER BY CASE WHEN user_name='' OR user_name IS NULL THEN 1 ELSE 0 END, user_name COLLATE LOCALIZED");
        } else if (sort == ContactWrapper.ContactsSort.RECENTLY_USED) {
            querySb.append(" ORDER BY last_usage_timestamp DESC");
        } else if (sort == ContactWrapper.ContactsSort.USER_SURNAME) {
            querySb.append(" ORDER BY CASE WHEN user_surname='' OR user_surname IS NULL THEN 1 ELSE 0 END, user_surname COLLATE LOCALIZED");
        }

        SQLQuery query = new SQLQuery(querySb.toString());
        List<ContactWrapper> contactsList = dbClient.executeQuery(query, ContactWrapper.class);

        return contactsList;
    }

    /**
     * Counts non-deleted rows with the given owner flag, excluding imported rows. Unlike
     * getContacts it ignores login state and account_id.
     */
    public synchronized Integer getContactsCount(boolean owner) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        StringBuilder querySb = new StringBuilder();
        querySb.append("SELECT COUNT(*)  FROM contacts WHERE owner = ");
        querySb.append(owner ? "1" : "0");
        querySb.append(" AND deleted = 0 AND google_contact_id IS NULL");
        SQLQuery query = new SQLQuery(querySb.toString());
        Integer contactsCount = dbClient.executeCount(query);
        return contactsCount;
    }

    /**
     * Counts the rows that getContactsCount(false) leaves out: non-deleted, non-owner rows that
     * have a google_contact_id.
     */
    public synchronized Integer getGoogleContactsCount() throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        StringBuilder querySb = new StringBuilder();
        querySb.append("SELECT COUNT(*)  FROM contacts WHERE owner = 0 AND deleted = 0 AND google_contact_id IS NOT NULL");
        SQLQuery query = new SQLQuery(querySb.toString());
        Integer contactsCount = dbClient.executeCount(query);
        return contactsCount;
    }

    /**
     * Sets the last-use time to now and increments the usage count carried on the passed contact;
     * the count is not re-read from the table. Example: getUsageCount() of 4 writes 5, while a
     * null count writes 0 rather than 1. Write failures are printed and rolled back; only a failed
     * open throws.
     */
    public synchronized void updateTimestampAndUsageCount(Contact contact) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();
        long usageTimestamp = System.currentTimeMillis();
        long usageCount = 0;
        if (contact.getUsageCount() != null) {
            usageCount = contact.getUsageCount();
            usageCount++;
        }

        Long contactId = contact.getContactId();
        // String.valueOf on a null Long gives the text null, so a contact without an id builds
        // WHERE contact_id=null. That condition matches no row.
        String contactIdStr = String.valueOf(contactId);

        SQLQuery query = new SQLQuery("UPDATE contacts SET last_usage_timestamp=" + usageTimestamp + ", " + "usage_count=" + usageCount
                + " WHERE contact_id=" + contactIdStr);
        try {
            dbClient.beginTransaction();
            dbClient.execute(query);
            dbClient.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * The database is opened before the null check, so a null id still throws if the database
     * can't be opened. Returns null when the id is null or when no template row matches.
     */
    public synchronized CardTemplateWrapper getCardTemplateById(Long cardTemplateId) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();
        CardTemplateWrapper cardTemplateWrapper = null;
        if (cardTemplateId == null) {
            return null;
        }
        SQLQuery query = new SQLQuery("SELECT * FROM card_templates WHERE template_id=" + cardTemplateId);
        cardTemplateWrapper = dbClient.executeSingleRowQuery(query, CardTemplateWrapper.class);
        return cardTemplateWrapper;
    }

    /**
     * Follows the same order as getCardTemplateById: open first, then return null for a null id or
     * a missing row.
     */
    public synchronized CardBackgroundWrapper getCardBackgroundById(Long cardBackgroundId) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();
        CardBackgroundWrapper cardBackgroundWrapper = null;
        if (cardBackgroundId == null) {
            return null;
        }
        SQLQuery query = new SQLQuery("SELECT * FROM card_backgrounds WHERE background_id=" + cardBackgroundId);
        cardBackgroundWrapper = dbClient.executeSingleRowQuery(query, CardBackgroundWrapper.class);
        return cardBackgroundWrapper;
    }

    /**
     * Returns every stored background of type personal, then appends two entries built in code:
     * custom (id -1) and then transparent (id 0). cardTemplate and its type must be non-null,
     * because getType().toLowerCase() runs before the query.
     */
    public synchronized List<CardBackgroundWrapper> getCardBackgrounds(CardTemplateWrapper cardTemplate, Context ctx) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();
        String templateType = cardTemplate.getType().toLowerCase();
        List<CardBackgroundWrapper> backgrounds;
        SQLQuery query = new SQLQuery("SELECT * FROM card_backgrounds WHERE type='personal'");
        backgrounds = dbClient.executeQuery(query, CardBackgroundWrapper.class);
        backgrounds.add(getCustomCardBackground());
        backgrounds.add(getTransparentCardBackground());
        return backgrounds;
    }

    /**
     * Not a database row. It is built fresh on each call with type personal and background id 0,
     * and getCardBackgrounds appends it as the last entry.
     */
    public static CardBackgroundWrapper getTransparentCardBackground() {
        CardBackgroundWrapper transparent = new CardBackgroundWrapper();
        transparent.setType("personal");
        transparent.setBackgroundId(0L);
        return transparent;
    }

    /**
     * Not a database row either. It carries background id -1 and comes just before the transparent
     * entry in getCardBackgrounds.
     */
    public static CardBackgroundWrapper getCustomCardBackground() {
        CardBackgroundWrapper custom = new CardBackgroundWrapper();
        custom.setType("personal");
        custom.setBackgroundId(-1L);
        return custom;
    }

    /**
     * Caches the SQL text from createContactInsertQuery. Whichever insert method runs first fills
     * it, and it is then reused for the life of the singleton. Only the text is shared; each call
     * wraps it in a new SQLQuery, so bound parameters never leak between calls.
     */
    private String contactInsertQuery;

    /**
     * Writes the whole contact through INSERT OR REPLACE without the card_id lookup that
     * insertContact does, so the passed contact_id alone decides which row is replaced. Returns
     * false after a rollback on any failure. After the commit, for a contact that is not owned
     * while nobody is logged in: a soft-deleted contact starts an unregister task, and a contact
     * with no id starts a register task.
     */
    public synchronized boolean insertOrReplaceContact(ContactWrapper contact) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        if (this.contactInsertQuery == null) {
            this.contactInsertQuery = this.createContactInsertQuery();
        }
        SQLQuery query = new SQLQuery(this.contactInsertQuery);
        boolean success = true;
        // A null contact_id marks a first insert, which gets the current time as its received
        // date. A replace of a known row keeps whatever received date the caller set, even a null
        // one.
        if (contact.getContactId() == null && contact.getReceivedDate() == null) {
            contact.setReceivedDate(System.currentTimeMillis());
        }
        try {
            dbClient.beginTransaction();
            // resetParams clears earlier bindings. setParamsFromObject then fills every [:name]
            // placeholder from the contact property of the same name.
            query.resetParams();
            query.setParamsFromObject(contact);
            dbClient.execute(query);
            dbClient.commitTransaction();

            if(!contact.isOwner() && !PropertiesManager.isLoggedIn(this.context)) {
                if(contact.isDeletedSafe()) {
                    UnregisterDeviceCardAssociationTask.prepareAndExecuteAsync(contact, this.context);
                }
                else if(contact.getContactId() == null) {
                    RegisterDeviceCardAssociationTask.prepareAndExecuteAsync(contact, this.context);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
            success = false;
        }
        return success;
    }

    /**
     * Defaults forceUpdate to false, and through the next overload nullContactId to true.
     */
    public synchronized long insertContact(ContactWrapper contact, boolean fromEditor) throws SQLiteCheckedException {
        return this.insertContact(contact, fromEditor, false);
    }

    /**
     * Always clears the incoming contact id, so the stored row's id comes from the card_id lookup
     * or from SQLite.
     */
    public synchronized long insertContact(ContactWrapper contact, boolean fromEditor, boolean forceUpdate) throws SQLiteCheckedException {
        return this.insertContact(contact, fromEditor, forceUpdate, true);
    }

    /**
     * Upserts by card_id. The contact is marked not deleted, and its id is cleared when
     * nullContactId is set. The id is then taken from any row with the same card_id, so INSERT OR
     * REPLACE rewrites that row instead of adding a second one. Returns getLastInsertId for
     * contacts on success and 0 on failure. It also returns 0 without writing when an owned, live
     * card arrives with neither fromEditor nor forceUpdate set.
     */
    public synchronized long insertContact(ContactWrapper contact, boolean fromEditor, boolean forceUpdate, boolean nullContactId) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();
        if (nullContactId) {
            contact.setContactId(null);
        }
        contact.setDeleted(false);
        contact.setGoogleContactId(contact.getGoogleContactId());
        if (this.contactInsertQuery == null) {
            this.contactInsertQuery = this.createContactInsertQuery();
        }
        SQLQuery query = new SQLQuery(this.contactInsertQuery);
        boolean newContactOrRestoredFromDeleted;
        // The lookup runs before the transaction and includes soft-deleted rows.
        // getContactByCardId returns null for a null card id, so a contact without a card_id is
        // always written as new.
        ContactWrapper c = this.getContactByCardId(contact.getCardId());
        boolean oldContactWasDeleted = false;
        if (c != null) {
            // Example: the user's own live card comes back through a plain receive (fromEditor and
            // forceUpdate both false). The method logs and returns 0, and the stored owned card is
            // left untouched.
            if (!forceUpdate && !fromEditor && !c.isDeletedSafe() && c.isOwner() && c.getCardId().equals(contact.getCardId())) {
                Logger.d("we have received card that we own");
                return 0;
            }
            // Reusing the stored id makes the REPLACE target the existing row. A cloud id already
            // stored is copied over when the incoming contact has none, so the write doesn't blank
            // cloud_id.
            contact.setContactId(c.getContactId());
            if (contact.getCloudId() == null && c.getCloudId() != null) {
                contact.setCloudId(c.getCloudId());
            }
            // With forceUpdate the stored owner flag wins over the incoming one. Otherwise the
            // incoming flag is written.
            if (forceUpdate) {
                contact.setOwner(c.isOwner());
            }
            // A match that was soft-deleted counts as a restore. Below, a restore gets the same
            // received-date stamping and register task as a brand-new contact.
            oldContactWasDeleted = c.isDeletedSafe();
            Logger.d("we have contact with the same cardId so we replace instead of insert oldContactWasDeleted " + oldContactWasDeleted);
        }

        long insertRow;
        try {
            // Example: no match and a null id gives true. A match whose row has deleted = 1 gives
            // true. A match on a live row gives false. The received date is stamped only when the
            // flag is true and the contact has neither a cloud id nor a received date.
            newContactOrRestoredFromDeleted = contact.getContactId() == null || oldContactWasDeleted;
            if (newContactOrRestoredFromDeleted && contact.getCloudId() == null && contact.getReceivedDate() == null) {
                contact.setReceivedDate(System.currentTimeMillis());
            }
            dbClient.beginTransaction();
            query.resetParams();
            query.setParamsFromObject(contact);
            dbClient.execute(query);
            // The parameters are bound from c, the row read before the write, not from the
            // incoming contact. c carries the same contact_id that was copied onto contact above,
            // so this statement updates the row just written, within the same transaction.
            if (c != null) {
                SQLQuery usageQuery = new SQLQuery("UPDATE contacts SET last_usage_timestamp = [:lastUsageTimestamp], usage_count = [:usageCount] WHERE contact_id = [:contactId]");
                usageQuery.resetParams();
                usageQuery.setParamsFromObject(c);
                dbClient.execute(usageQuery);
            }
            dbClient.commitTransaction();
            // Read after the commit. The value returned is whatever getLastInsertId reports for
            // contacts; on failure the catch sets 0 instead.
            Long lastInsertId = dbClient.getLastInsertId("contacts");
            Logger.i("newContactOrRestoredFromDeleted " + newContactOrRestoredFromDeleted + " isOwner "+contact.isOwner()+" isLoggedId"+PropertiesManager.isLoggedIn(this.context));
            // The register task starts only after a successful commit, for a new or restored
            // contact that the user does not own while nobody is logged in.
            if(newContactOrRestoredFromDeleted && !contact.isOwner() && !PropertiesManager.isLoggedIn(this.context)) {
                RegisterDeviceCardAssociationTask.prepareAndExecuteAsync(contact, this.context);
            }
            insertRow = lastInsertId;

        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
            insertRow = 0;
        }
        return insertRow;
    }

    /**
     * Soft delete: sets deleted and local_changes on the row. After the commit it starts an
     * unregister task for a card the user does not own while nobody is logged in, then removes the
     * card's directory. Exceptions inside are printed, not thrown; only a failed open reaches the
     * caller.
     */
    public synchronized void deleteContact(ContactWrapper contact) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();
        // A contact with a null id builds contact_id = null, which updates no row.
        SQLQuery query = new SQLQuery("UPDATE contacts SET deleted = 1, local_changes = 1 WHERE contact_id = " + contact.getContactId());
        try {
            dbClient.beginTransaction();
            dbClient.execute(query);
            dbClient.commitTransaction();

            if(!contact.isOwner() && !PropertiesManager.isLoggedIn(this.context)) {
                UnregisterDeviceCardAssociationTask.prepareAndExecuteAsync(contact, this.context);
            }

            //try to delete associated directory - if exists
            File directory = new File(BcbApplication.getNewBusinessCardsDirectory(this.context), contact.getDirectoryUrl());
            // The path is the directory url resolved under the app's new-business-cards folder,
            // the same base the Google import writes to. A null directory url makes the File
            // constructor throw NullPointerException, which the catch below prints.
            Logger.i("removing directory = " + directory.getAbsolutePath());
            FileManager.deleteDirectory(directory);
        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * A null id returns null before the database is opened. Soft-deleted rows are returned as
     * well, which insertContact needs to detect a restore.
     */
    public synchronized ContactWrapper getContactByCardId(String cardId) throws SQLiteCheckedException {
        if (cardId == null) {
            return null;
        }

        DatabaseClient dbClient = this.openDbOrThrowException();

        // The card id is escaped and quoted as a text literal. Example: an id containing a quote
        // such as a'b is written as 'a''b'.
        SQLQuery query = new SQLQuery("SELECT * FROM contacts WHERE card_id = '" + escapeSqlString(cardId) + "'");
        ContactWrapper contact = dbClient.executeSingleRowQuery(query, ContactWrapper.class);

        return contact;
    }

    /**
     * Same pattern as getContactByCardId: a null id returns null without opening, and the escaped
     * cloud id is compared as text.
     */
    public synchronized ContactWrapper getContactByCloudId(String cloudId) throws SQLiteCheckedException {
        if (cloudId == null) {
            return null;
        }

        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("SELECT * FROM contacts WHERE cloud_id = '" + escapeSqlString(cloudId) + "'");
        ContactWrapper contact = dbClient.executeSingleRowQuery(query, ContactWrapper.class);

        return contact;
    }

    /**
     * Returns soft-deleted rows as well. A missing id yields whatever executeSingleRowQuery
     * returns for no row.
     */
    public synchronized ContactWrapper getContactById(long id) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("SELECT * FROM contacts WHERE contact_id = " + id);
        ContactWrapper contact = dbClient.executeSingleRowQuery(query, ContactWrapper.class);
        return contact;
    }

    /**
     * Compares google_contact_id as a bare number and includes soft-deleted rows.
     */
    public synchronized ContactWrapper getContactByGoogleContactId(long googleContactId) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("SELECT * FROM contacts WHERE google_contact_id = " + googleContactId);
        ContactWrapper contact = dbClient.executeSingleRowQuery(query, ContactWrapper.class);
        return contact;
    }

    /**
     * Does a substring match on phones_normalized. Example: 555123 matches any stored value that
     * contains 555123 anywhere. Only quotes are escaped, so % and _ in the argument keep their
     * LIKE meaning. A null number becomes '%null%'.
     */
    public synchronized ContactWrapper getContactByPhoneNumber(String phoneNumber) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("SELECT * FROM contacts WHERE phones_normalized LIKE '%" + escapeSqlString(phoneNumber) + "%'");
        ContactWrapper contact = dbClient.executeSingleRowQuery(query, ContactWrapper.class);
        return contact;
    }

    /**
     * Returns every imported row, soft-deleted ones included, ordered by google_contact_id
     * ascending.
     */
    public synchronized List<ContactWrapper> getGoogleContacts() throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("SELECT * FROM contacts WHERE google_contact_id IS NOT NULL ORDER BY google_contact_id");
        List<ContactWrapper> contacts = dbClient.executeQuery(query, ContactWrapper.class);
        return contacts;
    }

    /**
     * Sets or clears deleted on every row whose google_contact_id is in the list, and does nothing
     * for a null or empty list. Unlike setDeletedFlagForGoogleContact, it leaves local_changes
     * alone. Example: ids [3, 8] with delete true build UPDATE contacts SET deleted = 1 WHERE
     * google_contact_id IN (3,8);
     */
    public synchronized void setDeletedFlagForGoogleContacts(List<Long> contactsGoogleIds, Context ctx, boolean delete)
            throws SQLiteCheckedException {
        if (contactsGoogleIds != null && !contactsGoogleIds.isEmpty()) {
            DatabaseClient dbClient = this.openDbOrThrowException();

            StringBuilder querySb = new StringBuilder();
            querySb.append("UPDATE contacts SET deleted = ");
            querySb.append(delete ? "1" : "0");
            querySb.append(" WHERE google_contact_id IN (");
            for (int i = 0; i < contactsGoogleIds.size(); i++) {
                Long gcId = contactsGoogleIds.get(i);
                querySb.append(gcId);
                // A comma goes between ids and the closing parenthesis after the last one. The
                // non-empty check above guarantees that the loop reaches the last id and closes
                // the list.
                if (i < contactsGoogleIds.size() - 1) {
                    querySb.append(',');
                } else {
                    querySb.append(");");
                }
            }

            SQLQuery query = new SQLQuery(querySb.toString());
            try {
                dbClient.beginTransaction();
                dbClient.execute(query);
                dbClient.commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                dbClient.rollbackTransaction();
            }
        }
    }

    /**
     * Soft-deletes every row with the contact's google id and flags local_changes, so
     * getLocallyChangedContactsIds reports it. The method returns quietly when the contact or its
     * google id is null.
     */
    public synchronized void setDeletedFlagForGoogleContact(ContactWrapper contact) throws SQLiteCheckedException {
        if (contact != null && contact.getGoogleContactId() != null) {
            DatabaseClient dbClient = this.openDbOrThrowException();

            SQLQuery query = new SQLQuery("UPDATE contacts SET deleted = 1, local_changes = 1  WHERE google_contact_id = " + contact.getGoogleContactId());
            try {
                dbClient.beginTransaction();
                dbClient.execute(query);
                dbClient.commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                dbClient.rollbackTransaction();
            }
        }
    }

    /**
     * Gives the account to every contact that has none, including deleted and imported rows. These
     * rows then drop out of getContacts while nobody is logged in, because that view keeps only
     * account_id IS NULL.
     */
    public synchronized void setAccountIdForContactsWithNullAccountId(long accountId) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("UPDATE contacts SET account_id = " + accountId + " WHERE account_id IS NULL");
        try {
            dbClient.beginTransaction();
            dbClient.execute(query);
            dbClient.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Loads every matching row and returns the list size instead of using COUNT(*). Deleted and
     * imported rows are counted too, and a null list counts as 0.
     */
    public synchronized int getContactsWithNullAccountIdCount() throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();
        SQLQuery query = new SQLQuery("SELECT * FROM contacts WHERE account_id IS NULL");
        List<ContactWrapper> list = dbClient.executeQuery(query, ContactWrapper.class);
        return (list == null) ? 0 : list.size();
    }

    /**
     * Hard-deletes all imported rows, soft-deleted ones included. Their card directories on disk
     * are not touched here.
     */
    public synchronized void deleteAllGoogleContacts(Context ctx) throws SQLiteCheckedException {
        DatabaseClient dbClient = this.openDbOrThrowException();

        SQLQuery query = new SQLQuery("DELETE FROM contacts WHERE google_contact_id IS NOT NULL");
        try {
            dbClient.beginTransaction();
            dbClient.execute(query);
            dbClient.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Shared brush for the Google import rendering. Each insertOrReplaceGoogleContacts call
     * replaces it with a new black Paint, and each field drawn then changes its size, typeface,
     * alignment and color filter.
     */
    private Paint paint;

    /**
     * For each contact: fills card fields, draws a front image from the layout template and drops
     * layout items with no data. It then writes card_json.txt, contact_json.txt, bitmap,
     * bitmapBack and userPhoto into a per-card directory, zips them into <directory>.bc, and
     * inserts the row. All rows share one transaction, so any exception rolls back every row of
     * the call while files already written stay on disk. Cancelling through syncCallback stops the
     * loop, and the rows done so far are committed.
     */
    public synchronized void insertOrReplaceGoogleContacts(List<ContactWrapper> contactsList, ContactsService.ContactsSyncCallback syncCallback, Context ctx)
            throws SQLiteCheckedException, IOException {
        if (contactsList == null || contactsList.isEmpty()) {
            return;
        }
        DatabaseClient dbClient = this.openDbOrThrowException();

        if (this.contactInsertQuery == null) {
            this.contactInsertQuery = this.createContactInsertQuery();
        }
        SQLQuery query = new SQLQuery(this.contactInsertQuery);
        try {
            dbClient.beginTransaction();
            paint = new Paint();
            paint.setColor(Color.BLACK);
            // Registers DraggableJsonSerializer for Draggable items in both directions.
            // serializeNulls makes the saved JSON keep null fields instead of omitting them.
            Gson gson = new GsonBuilder().registerTypeAdapter(Draggable.class, new DraggableJsonSerializer()).serializeNulls().create();
            // The template is read once per call. It is parsed again for each contact below,
            // because each card removes and edits layout items in place.
            String cardJson = ActivityHelper.getRawFileContent(R.raw.google_card_json, ctx);
            BitmapFactory.Options bOptions = new BitmapFactory.Options();
            bOptions.inPurgeable = true;
            bOptions.inInputShareable = true;
            // Canvas requires a mutable bitmap, and the background decoded with these options is
            // drawn on. inSampleSize 1 decodes the four field icons at full size.
            bOptions.inMutable = true;
            bOptions.inSampleSize = 1;
            // load bitmaps
            Bitmap websiteBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_wysiwyg_website_import, bOptions);
            Bitmap emailBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_wysiwyg_email_import, bOptions);
            Bitmap phoneMobileBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_wysiwyg_phone_cell_import, bOptions);
            Bitmap phoneLanlineBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_wysiwyg_phone_landline_import, bOptions);

            bOptions.inSampleSize = 4;
            // inSampleSize 4 decodes the map and Skype icons at a quarter of their width and
            // height, one sixteenth of the pixels.
            Bitmap placeOnMapBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_wysiwyg_location_map, bOptions);
            Bitmap skypeBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_wysiwyg_social_skype, bOptions);

            // Everything decoded inside the loop, the card front and back backgrounds, uses sample
            // size 2, which gives half their width and height.
            bOptions.inSampleSize = 2;
            for (ContactWrapper c : contactsList) {
                // Cancellation is checked once per contact, before any work on it. Rows finished
                // so far are still committed after the loop.
                if (syncCallback != null && syncCallback.syncCancelled()) {
                    break;
                }
                // Imported cards are stored live and locally changed, and are marked neither
                // scanned nor OCR-processed. These are the flags the scanned, without-OCR and
                // local-changes queries filter on.
                c.setDeleted(false);
                c.setLocalChanges(true);
                c.setOcr(false);
                c.setScanned(false);
                // A missing card id is generated from the device id, an underscore and the current
                // milliseconds. Example: device id D at time 12345 gives D_12345.
                if (c.getCardId() == null) {
                    c.setCardId(DeviceIdGenerator.getId(ctx) + "_" + System.currentTimeMillis());
                }
                // The directory name is name + surname + card id with no separators, and each name
                // part is included only when present. Example: name Ann, surname Lee and card id
                // x_5 give AnnLeex_5.
                String directoryName = c.getCardId();
                if (c.getUserSurname() != null) {
                    directoryName = c.getUserSurname() + directoryName;
                }
                if (c.getUserName() != null) {
                    directoryName = c.getUserName() + directoryName;
                }

                // Both url fields are relative to the new-business-cards folder, where baseDir is
                // created below.
                c.setCardBitmapUrl(directoryName + "/" + "bitmap");
                c.setDirectoryUrl(directoryName);
                // A fresh background is decoded for each contact because drawing onto it changes
                // its pixels.
                Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.google_card_background, bOptions);
                // Scales from the layout's numbers to this bitmap: 9600 divided by the decoded
                // width. Example: a width of 1200 gives 8.0, so a text size of 320 in the layout
                // is drawn at 320 / 8 = 40 px.
                double scalingRatioX = 9600 / (double) b.getWidth();
                Canvas canvas = new Canvas(b);
                CardLayout cardLayout = gson.fromJson(cardJson, CardLayout.class);

                // prepare field values
                String text1 = c.getUserNameAndSurname();
                String text2 = c.getUserEmail();
                String text3 = c.getCompanyName();
                String text4 = c.getUserPhoneMobile();
                String text5 = c.getUserPhoneLandline();
                String text6 = c.getCompanyWebsite();
                String text7 = c.getUserCorporateTitle();
                String text8 = c.getCompanyFax();
                String text9 = c.getCompanyAddress();
                String text10 = c.getSkype();
                String imageSrc = c.getGoogleContactUri();
                // The photo is loaded before the layout loop. loadContactPhotoThumbnail returns
                // the placeholder drawable on a null uri, a decode failure or an exception.
                Bitmap userPhotoBitmap = this.loadContactPhotoThumbnail(imageSrc);
                // An explicit iterator lets empty fields be removed from the layout while walking
                // it. Removed items are missing from the saved card_json.txt and from the z
                // numbering below.
                Iterator<Draggable> iterator = cardLayout.getDraggable().iterator();
                // MULTIPLY with opaque black sets every color channel of an icon to zero and keeps
                // its alpha, so each icon is drawn as a black shape.
                ColorFilter filter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

                while (iterator.hasNext()) {
                    Draggable drag = iterator.next();
                    int y = CardFrameLayout.getCardFrameSize(drag.getY(), false, scalingRatioX);
                    int x = CardFrameLayout.getCardFrameSize(drag.getX(), false, scalingRatioX);
                    WysiwygFieldType wft = WysiwygFieldType.getFieldType(drag.getReference());
                    if (drag instanceof Text) {
                        Text t = (Text) drag;
                        // The size is divided by the same ratio as above, so a larger bitmap gets
                        // proportionally smaller layout text.
                        float textSize = new Double((t.getSize() / scalingRatioX)).floatValue();
                        paint.setTextSize(textSize);
                        paint.setTypeface(Typeface.DEFAULT);
                        // Each text item resets the color filter, because an icon drawn for the
                        // previous item leaves it set on the shared paint.
                        paint.setColorFilter(null);

                        if (wft == WysiwygFieldType.TEXT_USER_NAME_AND_SURNAME) {
                            if (isEmptyOrNull(text1)) {
                                iterator.remove();
                            } else {
                                t.setText(text1);
                                paint.setTypeface(Typeface.DEFAULT_BOLD);
                                paint.setTextAlign(Paint.Align.LEFT);
                                // drawText takes a baseline, so adding the text size puts the
                                // baseline one text height below the item's y.
                                canvas.drawText(text1, x, y + paint.getTextSize(), paint);
                            }
                        } else if (wft == WysiwygFieldType.TEXT_USER_EMAIL) {
                            if (isEmptyOrNull(text2)) {
                                iterator.remove();
                            } else {
                                t.setText(text2);
                                paint.setTextAlign(Paint.Align.LEFT);
                                // Email, landline and mobile text start at a fixed x of 10, not
                                // the layout x, and the icon goes 5 px past the measured text.
                                // Example: text 200 px wide puts the icon at 215. With a 48 px
                                // icon and 40 px text, its top is at y + 8.
                                canvas.drawText(text2, 10, y + paint.getTextSize(), paint);
                                paint.setColorFilter(filter);
                                canvas.drawBitmap(emailBitmap, 15 + paint.measureText(text2), y + (emailBitmap.getHeight() - paint.getTextSize()), paint);
                            }
                        } else if (wft == WysiwygFieldType.TEXT_COMPANY_NAME) {
                            if (isEmptyOrNull(text3)) {
                                iterator.remove();
                            } else {
                                t.setText(text3);
                                paint.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(text3, x, y + paint.getTextSize(), paint);
                            }
                        } else if (wft == WysiwygFieldType.TEXT_COMPANY_FAX) {
                            if (isEmptyOrNull(text8)) {
                                iterator.remove();
                            } else {
                                t.setText(text8);
                                paint.setTextAlign(Paint.Align.RIGHT);
                                // With Align.RIGHT the given x is where the text ends, so the fax
                                // number ends 10 px from the card's right edge.
                                canvas.drawText(text8, canvas.getWidth() - 10, y + paint.getTextSize(), paint);
                            }
                        } else if (wft == WysiwygFieldType.TEXT_COMPANY_WEBSITE) {
                            if (isEmptyOrNull(text6)) {
                                iterator.remove();
                            } else {
                                t.setText(text6);
                                paint.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(text6, x, y + paint.getTextSize(), paint);
                                paint.setColorFilter(filter);
                                // Unlike the email and phone rows, the website icon follows the
                                // text from the layout x, placed at x + 5 + text width.
                                canvas.drawBitmap(websiteBitmap, x + 5 + paint.measureText(text6), y + (websiteBitmap.getHeight() - paint.getTextSize()),
                                        paint);
                            }
                        } else if (wft == WysiwygFieldType.TEXT_USER_CORPORATE_TITLE) {
                            if (isEmptyOrNull(text7)) {
                                iterator.remove();
                            } else {
                                t.setText(text7);
                                paint.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(text7, x, y + paint.getTextSize(), paint);
                            }
                        } else if (wft == WysiwygFieldType.TEXT_USER_PHONE_LANDLINE) {
                            if (isEmptyOrNull(text5)) {
                                iterator.remove();
                            } else {
                                t.setText(text5);
                                paint.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(text5, 10, y + paint.getTextSize(), paint);
                                paint.setColorFilter(filter);
                                canvas.drawBitmap(phoneLanlineBitmap, 15 + paint.measureText(text5),
                                        y + (phoneLanlineBitmap.getHeight() - paint.getTextSize()), paint);
                            }
                        } else if (wft == WysiwygFieldType.TEXT_USER_PHONE_MOBILE) {
                            if (isEmptyOrNull(text4)) {
                                iterator.remove();
                            } else {
                                t.setText(text4);
                                paint.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(text4, 10, y + paint.getTextSize(), paint);
                                paint.setColorFilter(filter);
                                canvas.drawBitmap(phoneMobileBitmap, 15 + paint.measureText(text4),
                                        y + (phoneMobileBitmap.getHeight() - paint.getTextSize()), paint);
                            }
                        } else if (wft == WysiwygFieldType.TEXT_COMPANY_ADDRESS) {
                            if (isEmptyOrNull(text9)) {
                                iterator.remove();
                            } else {
                                t.setText(text9);
                                paint.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(text9, x, y + paint.getTextSize(), paint);
                            }
                        }
                    }

                    if (drag instanceof Icon) {
                        Icon ic = (Icon) drag;
                        // The Skype icon is pinned 10 px from the right edge and drawn from y plus
                        // half its height. Its layout item takes the Skype name as its url.
                        if (wft == WysiwygFieldType.IMAGE_SKYPE) {
                            if (isEmptyOrNull(text10))
                                iterator.remove();
                            else {
                                ic.setUrl(text10);

                                paint.setColorFilter(filter);
                                int xx = canvas.getWidth() - skypeBitmap.getWidth() - 10;
                                canvas.drawBitmap(skypeBitmap, xx, y + (skypeBitmap.getHeight() / 2), paint);
                            }
                        }
                        // The map icon depends on the address text. It is removed when the address
                        // is empty, otherwise drawn at the layout y, shifted left by one twelfth
                        // of its width.
                        if (wft == WysiwygFieldType.IMAGE_PLACE_ON_MAP) {
                            if (isEmptyOrNull(text9)) {
                                iterator.remove();
                            } else {
                                paint.setColorFilter(filter);
                                canvas.drawBitmap(placeOnMapBitmap, x - (placeOnMapBitmap.getWidth() / 12), y, paint);
                            }
                        }
                    }
                    if (drag instanceof Image) {
                        Image im = (Image) drag;

                        // The user photo item is never removed. It points at /userPhoto, matching
                        // the userPhoto file written below. The photo is scaled to the item's
                        // frame size and drawn from the item's top-left corner.
                        if (wft == WysiwygFieldType.IMAGE_USER_IMAGE) {
                            im.setImagePath("/userPhoto");
                            int width = CardFrameLayout.getCardFrameSize(im.getWidth(), false, scalingRatioX);
                            int height = CardFrameLayout.getCardFrameSize(im.getHeight(), false, scalingRatioX);
                            Bitmap scaledUserPhotoBitmap = Bitmap.createScaledBitmap(userPhotoBitmap, width, height, false);
                            canvas.drawBitmap(scaledUserPhotoBitmap, x, y, paint);
                        }
                    }
                }// end of matching with gson

                // After removals, z is renumbered 1..n in list order, so the saved layout has no
                // gaps. Front and back lists are numbered separately. Example: items A, B, C with
                // B removed become A z=1, C z=2.
                if (cardLayout.getDraggable() != null) {
                    for (int i = 0; i < cardLayout.getDraggable().size(); i++) {
                        Draggable d = cardLayout.getDraggable().get(i);
                        d.setZ(i + 1);
                    }
                }
                if (cardLayout.getDraggableBack() != null) {
                    for (int i = 0; i < cardLayout.getDraggableBack().size(); i++) {
                        Draggable d = cardLayout.getDraggableBack().get(i);
                        d.setZ(i + 1);
                    }
                }

                // The contact JSON is taken after the card id, bitmap url and directory fields
                // were set above, so it matches the row inserted later.
                String cardJsonString = gson.toJson(cardLayout);
                String contactJson = gson.toJson(c);
                File baseDir = new File(BcbApplication.getNewBusinessCardsDirectory(ctx), directoryName);
                baseDir.mkdirs();
                File cardJsonFile = new File(baseDir, "card_json.txt");
                File contactJsonFile = new File(baseDir, "contact_json.txt");
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                FileOutputStream outStream = new FileOutputStream(cardJsonFile);
                try {
                    outStream.write(cardJsonString.getBytes());
                } finally {
                    closeQuietly(outStream);
                }
                FileOutputStream densityOutStream = new FileOutputStream(contactJsonFile);
                try {
                    densityOutStream.write(contactJson.getBytes());
                } finally {
                    closeQuietly(densityOutStream);
                }
                File f = new File(baseDir, "bitmap");
                File fBack = new File(baseDir, "bitmapBack");

                File fUserPhoto = new File(baseDir, "userPhoto");
                // The back image is the plain back background resource, decoded per contact at
                // sample size 2, with nothing drawn on it.
                Bitmap backgroundBackCardBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.back_card_background, bOptions);

                FileOutputStream out1 = null;
                FileOutputStream out = null;
                FileOutputStream userPhotoOut = null;
                try {
                    out1 = new FileOutputStream(fBack);
                    // The front and back are saved as JPEG at quality 80. The user photo is saved
                    // as JPEG only when BitmapUtils reports it opaque; otherwise it is saved as
                    // PNG, which keeps transparency and ignores the quality argument.
                    backgroundBackCardBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out1);
                    out = new FileOutputStream(f);
                    b.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    userPhotoOut = new FileOutputStream(fUserPhoto);
                    // save user photo
                    if (BitmapUtils.isOpaque(userPhotoBitmap)) {
                        userPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, userPhotoOut);
                    } else {
                        userPhotoBitmap.compress(Bitmap.CompressFormat.PNG, 100, userPhotoOut);
                    }
                    // The explicit flush and close raise write errors as IOException inside the
                    // try. The finally block then closes again quietly, which also covers paths
                    // where an earlier step threw; closing an already closed stream has no effect.
                    out.flush();
                    out1.flush();
                    userPhotoOut.flush();
                    out.close();
                    out1.close();
                    userPhotoOut.close();
                } finally {
                    closeQuietly(out);
                    closeQuietly(out1);
                    closeQuietly(userPhotoOut);
                }
                // The archive is created inside the directory it zips, named <directoryName>.bc.
                // An IOException here is printed and rethrown, and the outer catch rolls back
                // every row of the batch.
                File zipDirectory = new File(baseDir, directoryName + ".bc");
                try {
                    FileManager.zipDirectory(baseDir, zipDirectory, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                Logger.i("image saved : " + f.getAbsolutePath());
                // The row is written only after all its files exist, using the same cached INSERT
                // OR REPLACE as insertContact, bound from c.
                query.resetParams();
                query.setParamsFromObject(c);
                dbClient.execute(query);
                // The callback fires per row before the final commit, so a later failure can still
                // roll back rows it has already counted.
                if (syncCallback != null) {
                    syncCallback.contactInserted();
                }

            }
            // The single commit covers every row inserted by this call.
            dbClient.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
            // Only an IOException from file writing or zipping reaches the caller. Example: a
            // SQLite error on one row is printed, rolls back all rows, and the method then returns
            // normally.
            if(e instanceof IOException) {
                throw (IOException)e;
            }
        }
    }

    /**
     * Opens the photo uri read-only through the application context's content resolver and decodes
     * it. A decoded photo is scaled to 512 × 512 without filtering, ignoring its aspect ratio. A
     * null uri, a null descriptor, an undecodable stream or any exception, including a null result
     * from the resolver, gives the user_placeholder_2 drawable instead. Both the stream and the
     * asset descriptor are closed on every path.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData) {
        AssetFileDescriptor afd = null;
        // Creates an asset file descriptor for the thumbnail file.
        Uri thumbUri;
        Bitmap bitmap = null;
        try {
            if (photoData == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_placeholder_2);
            } else {
                // Creates a holder for the URI.
                thumbUri = Uri.parse(photoData);

                Logger.w(thumbUri.toString());
                afd = context.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
                FileDescriptor fileDescriptor = afd.getFileDescriptor();
                if (fileDescriptor != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inInputShareable = true;
                    options.inPurgeable = true;
                    FileInputStream inputStream = new FileInputStream(fileDescriptor);
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_placeholder_2);
                        }
                        else {
                            // Example: a 96 × 96 thumbnail is enlarged to 512 × 512, about 5.3
                            // times, and a 640 × 480 photo is stretched to a square.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, false);
                        }
                    } finally {
                        try {
                            inputStream.close();
                        } catch (Throwable e) {
                        }
                    }
                } else {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_placeholder_2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_placeholder_2);
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Whitespace is not trimmed, so a single space counts as present and keeps its field on the
     * card.
     */
    private boolean isEmptyOrNull(String text) {
        return text == null || text.equals("");
    }

    /**
     * Ignores a null stream and drops any IOException from close, so calls in finally blocks never
     * throw.
     */
    private static void closeQuietly(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The column list and the [:name] placeholders must stay in the same order and count. Each
     * placeholder is filled from the contact property of that name by setParamsFromObject.
     * last_usage_timestamp and usage_count are not in this list. When REPLACE removes a
     * conflicting row, insertContact writes the stored values of those two columns back.
     */
    protected String createContactInsertQuery() {
        StringBuilder querySb = new StringBuilder();
        // OR REPLACE deletes a row that conflicts on a unique key and inserts the new one instead
        // of failing. insertContact and insertOrReplaceContact rely on this to overwrite the row
        // whose contact_id they bind.
        querySb.append("INSERT OR REPLACE INTO contacts ");
        querySb.append("(");
        querySb.append("contact_id, ");
        querySb.append("company_name, ");
        querySb.append("company_address, ");
        querySb.append("company_postcode, ");
        querySb.append("company_city, ");
        querySb.append("company_country, ");
        querySb.append("company_latitude, ");
        querySb.append("company_longitude, ");
        querySb.append("company_nip, ");
        querySb.append("company_logo, ");
        querySb.append("company_website, ");
        querySb.append("company_phone_landline, ");
        querySb.append("company_phone_mobile, ");
        querySb.append("company_email, ");
        querySb.append("company_fax, ");

        querySb.append("user_name, ");
        querySb.append("user_surname, ");
        querySb.append("user_corporate_title, ");
        querySb.append("user_image, ");
        querySb.append("user_phone_landline, ");
        querySb.append("user_phone_mobile, ");
        querySb.append("user_email, ");
        querySb.append("facebook, ");
        querySb.append("twitter, ");
        querySb.append("youtube, ");
        querySb.append("google_plus, ");
        querySb.append("linked_in, ");
        querySb.append("skype, ");
        querySb.append("card_bitmap_url, ");

        querySb.append("keywords, ");
        querySb.append("owner, ");
        querySb.append("metadata, ");
        querySb.append("directory_url, ");
        querySb.append("card_id, ");
        querySb.append("phones, ");
        querySb.append("phones_normalized, ");
        querySb.append("google_contact_id, ");
        querySb.append("google_contact_version, ");
        querySb.append("deleted, ");
        querySb.append("owner_can_edit, ");
        querySb.append("local_changes, ");
        querySb.append("sync_status, ");
        querySb.append("account_id, ");
        querySb.append("cloud_id, ");

        querySb.append("update_date, ");
        querySb.append("local_update_date, ");
        querySb.append("received_date, ");
        querySb.append("ocr, ");
        querySb.append("scanned");
        querySb.append(") ");
        querySb.append("VALUES ");
        querySb.append("(");
        // Every value is a named placeholder, never concatenated text, so quotes in contact data
        // need no escaping on this path.
        querySb.append("[:contactId], ");
        querySb.append("[:companyName], ");
        querySb.append("[:companyAddress], ");
        querySb.append("[:companyPostcode], ");
        querySb.append("[:companyCity], ");
        querySb.append("[:companyCountry], ");
        querySb.append("[:companyLatitude], ");
        querySb.append("[:companyLongitude], ");
        querySb.append("[:companyNip], ");
        querySb.append("[:companyLogo], ");
        querySb.append("[:companyWebsite], ");
        querySb.append("[:companyPhoneLandline], ");
        querySb.append("[:companyPhoneMobile], ");
        querySb.append("[:companyEmail], ");
        querySb.append("[:companyFax], ");

        querySb.append("[:userName], ");
        querySb.append("[:userSurname], ");
        querySb.append("[:userCorporateTitle], ");
        querySb.append("[:userImage], ");
        querySb.append("[:userPhoneLandline], ");
        querySb.append("[:userPhoneMobile], ");
        querySb.append("[:userEmail], ");
        querySb.append("[:facebook], ");
        querySb.append("[:twitter], ");
        querySb.append("[:youtube], ");
        querySb.append("[:googlePlus], ");
        querySb.append("[:linkedIn], ");
        querySb.append("[:skype], ");
        querySb.append("[:cardBitmapUrl], ");

        querySb.append("[:keywords], ");
        querySb.append("[:owner], ");
        querySb.append("[:metadata], ");
        querySb.append("[:directoryUrl], ");
        querySb.append("[:cardId], ");
        querySb.append("[:phones], ");
        querySb.append("[:phonesNormalized], ");
        querySb.append("[:googleContactId], ");
        querySb.append("[:googleContactVersion], ");
        querySb.append("[:deleted], ");
        querySb.append("[:ownerCanEdit], ");
        querySb.append("[:localChanges], ");
        querySb.append("[:syncStatus], ");
        querySb.append("[:accountId], ");
        querySb.append("[:cloudId], ");
        querySb.append("[:updateDate], ");
        querySb.append("[:localUpdateDate], ");
        querySb.append("[:receivedDate], ");
        querySb.append("[:ocr], ");
        querySb.append("[:scanned]");
        querySb.append(")");

        return querySb.toString();
    }

    /**
     * Updates the rows whose cloud_id matches, and returns without opening the database for a null
     * or empty cloud id. Unlike the insert, this update also writes last_usage_timestamp and
     * usage_count from the passed contact. No matching row means no change and no error. Failures
     * are printed and rolled back.
     */
    public synchronized void updateContactByCloudId(ContactWrapper contact) throws SQLiteCheckedException {
        if (contact == null || contact.getCloudId() == null || contact.getCloudId().equals("")) {
            return;
        }
        DatabaseClient dbClient = this.openDbOrThrowException();
        SQLQuery query = new SQLQuery(this.createContactUpdateByCloudIdQuery());
        try {
            query.resetParams();
            query.setParamsFromObject(contact);
            dbClient.beginTransaction();
            dbClient.execute(query);
            dbClient.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Updates the row with this contact_id, including cloud_id and card_id. It returns early for a
     * null contact or id, and failures are printed and rolled back.
     */
    public synchronized void updateContactByContactId(ContactWrapper contact) throws SQLiteCheckedException {
        if (contact == null || contact.getContactId() == null) {
            return;
        }
        DatabaseClient dbClient = this.openDbOrThrowException();
        SQLQuery query = new SQLQuery(this.createContactUpdateByContactIdQuery());
        try {
            query.resetParams();
            query.setParamsFromObject(contact);
            dbClient.beginTransaction();
            dbClient.execute(query);
            dbClient.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    /**
     * Updates by card_id. It returns early for a null contact or card id, and failures are printed
     * and rolled back like the other two update methods.
     */
    public synchronized void updateContactByCardId(ContactWrapper contact) throws SQLiteCheckedException {
        if (contact == null || contact.getCardId() == null) {
            return;
        }
        DatabaseClient dbClient = this.openDbOrThrowException();
        SQLQuery query = new SQLQuery(this.createContactUpdateByCardIdQuery());
        try {
            query.resetParams();
            query.setParamsFromObject(contact);
            dbClient.beginTransaction();
            dbClient.execute(query);
            dbClient.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            dbClient.rollbackTransaction();
        }
    }

    protected String createContactUpdateByCloudIdQuery() {
        // [:cloudId] appears only in the WHERE clause, so matching rows keep their cloud id. Every
        // placeholder name must match a ContactWrapper property for setParamsFromObject to bind
        // it.
        String sb = "UPDATE contacts SET " +
                "company_name = [:companyName], " +
                "company_address = [:companyAddress], " +
                "company_postcode = [:companyPostcode], " +
                "company_city = [:companyCity], " +
                "company_country = [:companyCountry], " +
                "company_latitude = [:companyLatitude], " +
                "company_longitude = [:companyLongitude], " +
                "company_nip = [:companyNip], " +
                "company_logo = [:companyLogo], " +
                "company_website = [:companyWebsite], " +
                "company_phone_landline = [:companyPhoneLandline], " +
                "company_phone_mobile = [:companyPhoneMobile], " +
                "company_email = [:companyEmail], " +
                "company_fax = [:companyFax], " +

                "user_name = [:userName], " +
                "user_surname = [:userSurname], " +
                "user_corporate_title = [:userCorporateTitle], " +
                "user_image = [:userImage], " +
                "user_phone_landline = [:userPhoneLandline], " +
                "user_phone_mobile = [:userPhoneMobile], " +
                "user_email = [:userEmail], " +
                "facebook = [:facebook], " +
                "twitter = [:twitter], " +
                "youtube = [:youtube], " +
                "google_plus = [:googlePlus], " +
                "linked_in = [:linkedIn], " +
                "skype = [:skype], " +
                "directory_url = [:directoryUrl], " +

                "card_bitmap_url = [:cardBitmapUrl], " +
                "last_usage_timestamp = [:lastUsageTimestamp], " +
                "usage_count = [:usageCount], " +
                "keywords = [:keywords], " +
                "metadata = [:metadata], " +
                "owner = [:owner], " +
                "card_id = [:cardId], " +
                "phones = [:phones], " +
                "phones_normalized = [:phonesNormalized], " +
                "google_contact_id = [:googleContactId], " +
                "google_contact_version = [:googleContactVersion], " +
                "deleted = [:deleted], " +
                "owner_can_edit = [:ownerCanEdit], " +
                "local_changes = [:localChanges], " +
                "account_id = [:accountId], " +
                "sync_status = [:syncStatus], " +
                "update_date = [:updateDate], " +
                "local_update_date = [:localUpdateDate], " +
                "received_date = [:receivedDate], " +
                "ocr = [:ocr], " +
                "scanned = [:scanned]" +
                " WHERE cloud_id = [:cloudId]";
        return sb;
    }

    protected String createContactUpdateByContactIdQuery() {
        // Sets every column except contact_id, which only selects the row. This makes it the one
        // update here that can change a row's cloud_id or card_id.
        String sb = "UPDATE contacts SET " +
                "company_name = [:companyName], " +
                "company_address = [:companyAddress], " +
                "company_postcode = [:companyPostcode], " +
                "company_city = [:companyCity], " +
                "company_country = [:companyCountry], " +
                "company_latitude = [:companyLatitude], " +
                "company_longitude = [:companyLongitude], " +
                "company_nip = [:companyNip], " +
                "company_logo = [:companyLogo], " +
                "company_website = [:companyWebsite], " +
                "company_phone_landline = [:companyPhoneLandline], " +
                "company_phone_mobile = [:companyPhoneMobile], " +
                "company_email = [:companyEmail], " +
                "company_fax = [:companyFax], " +

                "user_name = [:userName], " +
                "user_surname = [:userSurname], " +
                "user_corporate_title = [:userCorporateTitle], " +
                "user_image = [:userImage], " +
                "user_phone_landline = [:userPhoneLandline], " +
                "user_phone_mobile = [:userPhoneMobile], " +
                "user_email = [:userEmail], " +
                "facebook = [:facebook], " +
                "twitter = [:twitter], " +
                "youtube = [:youtube], " +
                "google_plus = [:googlePlus], " +
                "linked_in = [:linkedIn], " +
                "skype = [:skype], " +
                "directory_url = [:directoryUrl], " +

                "card_bitmap_url = [:cardBitmapUrl], " +
                "last_usage_timestamp = [:lastUsageTimestamp], " +
                "usage_count = [:usageCount], " +
                "keywords = [:keywords], " +
                "metadata = [:metadata], " +
                "owner = [:owner], " +
                "card_id = [:cardId], " +
                "phones = [:phones], " +
                "phones_normalized = [:phonesNormalized], " +
                "google_contact_id = [:googleContactId], " +
                "google_contact_version = [:googleContactVersion], " +
                "deleted = [:deleted], " +
                "owner_can_edit = [:ownerCanEdit], " +
                "local_changes = [:localChanges], " +
                "account_id = [:accountId], " +
                "sync_status = [:syncStatus], " +
                "update_date = [:updateDate], " +
                "local_update_date = [:localUpdateDate], " +
                "cloud_id = [:cloudId], " +
                "received_date = [:receivedDate], " +
                "ocr = [:ocr], " +
                "scanned = [:scanned]" +
                " WHERE contact_id = [:contactId]";
        return sb;
    }

    protected String createContactUpdateByCardIdQuery() {
        // card_id appears both in SET and in WHERE with the same bound value, so it never changes
        // here.
        String sb = "UPDATE contacts SET " +
                "company_name = [:companyName], " +
                "company_address = [:companyAddress], " +
                "company_postcode = [:companyPostcode], " +
                "company_city = [:companyCity], " +
                "company_country = [:companyCountry], " +
                "company_latitude = [:companyLatitude], " +
                "company_longitude = [:companyLongitude], " +
                "company_nip = [:companyNip], " +
                "company_logo = [:companyLogo], " +
                "company_website = [:companyWebsite], " +
                "company_phone_landline = [:companyPhoneLandline], " +
                "company_phone_mobile = [:companyPhoneMobile], " +
                "company_email = [:companyEmail], " +
                "company_fax = [:companyFax], " +

                "user_name = [:userName], " +
                "user_surname = [:userSurname], " +
                "user_corporate_title = [:userCorporateTitle], " +
                "user_image = [:userImage], " +
                "user_phone_landline = [:userPhoneLandline], " +
                "user_phone_mobile = [:userPhoneMobile], " +
                "user_email = [:userEmail], " +
                "facebook = [:facebook], " +
                "twitter = [:twitter], " +
                "youtube = [:youtube], " +
                "google_plus = [:googlePlus], " +
                "linked_in = [:linkedIn], " +
                "skype = [:skype], " +
                "directory_url = [:directoryUrl], " +

                "card_bitmap_url = [:cardBitmapUrl], " +
                "last_usage_timestamp = [:lastUsageTimestamp], " +
                "usage_count = [:usageCount], " +
                "keywords = [:keywords], " +
                "metadata = [:metadata], " +
                "owner = [:owner], " +
                "card_id = [:cardId], " +
                "phones = [:phones], " +
                "phones_normalized = [:phonesNormalized], " +
                "google_contact_id = [:googleContactId], " +
                "google_contact_version = [:googleContactVersion], " +
                "deleted = [:deleted], " +
                "owner_can_edit = [:ownerCanEdit], " +
                "local_changes = [:localChanges], " +
                "account_id = [:accountId], " +
                "sync_status = [:syncStatus], " +
                "update_date = [:updateDate], " +
                "local_update_date = [:localUpdateDate], " +
                "cloud_id = [:cloudId], " +
                "received_date = [:receivedDate], " +
                "ocr = [:ocr], " +
                "scanned = [:scanned]" +
                " WHERE card_id = [:cardId]";
        return sb;
    }
}
