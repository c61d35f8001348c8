/*
 * Runs a background sync of business cards between the local database and the cloud, one queued
 * intent at a time on the IntentService worker thread. onHandleIntent picks a path by login state.
 * For logged-in users it pushes locally changed contacts, then applies the server's added, updated
 * and deleted cards since the stored last sync date, and saves a new date only if every step
 * succeeded. For other users it only refreshes cards already stored locally whose remote update
 * date is newer. Remote cards are downloaded as archives, unpacked, re-zipped into the cards
 * directory and written to the database, while a bound client can read isSync and get progress
 * through a Callback.
 */
package mobi.valdalia.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.NetworkHelper;
import com.evririo.android.library.network.Response;
import com.evririo.android.library.network.SSLHttpURLConnectionHelper;
import com.evririo.internal.wysiwyg.DraggableJsonSerializer;
import com.evririo.internal.wysiwyg.LoadCardTask;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cloud.model.BusinessCardWrapper;
import mobi.valdalia.cloud.model.GetUpdatedCardsResponse;
import mobi.valdalia.cloud.model.SyncBusinessCardsResponse;
import mobi.valdalia.cloud.model.UploadBusinessCardParameter;
import mobi.valdalia.cloud.model.UploadBusinessCardResponse;
import mobi.valdalia.model.ContactWrapper;

public class SyncBusinessCardsIntentService extends IntentService {

    public static final String COMPANY_ID = "companyId";
    public static final String CONTACT = "contact";

    /**
     * Handed out by onBind so a bound client can call setCallback and isSync directly on this
     * instance.
     */
    private final IBinder binder = new ServiceBinder();
    /**
     * Both DAOs are fetched again at the start of every onHandleIntent, so they stay null until
     * the first intent is handled.
     */
    private BcbDAO bcbDAO;
    private CloudDAO cloudDAO;

    /**
     * Invoked from the worker thread, not the main thread; while it is null no progress is
     * reported.
     */
    private Callback callback;
    /**
     * True only while onHandleIntent is running.
     */
    private boolean sync;
    /**
     * Created in onCreate, which runs on the main thread, so UI work such as the storage toast can
     * be posted back to that thread.
     */
    private Handler uiHandler;

    public SyncBusinessCardsIntentService() {
        super("SyncBusinessCardsIntentService");
    }

    /**
     * Builds an explicit intent with no extras, since onHandleIntent does not read the intent's
     * content.
     */
    public static Intent prepareIntentForSyncProcess(Context context) {
        Intent intent = new Intent(context, SyncBusinessCardsIntentService.class);
        return intent;
    }


    /**
     * Returning the binder lets clients bind as well as start the service; binding alone does not
     * trigger onHandleIntent, only a start request does.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class ServiceBinder extends Binder {

        public SyncBusinessCardsIntentService getService() {
            return SyncBusinessCardsIntentService.this;
        }
    }


    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Start callbacks get a zero-based index and End callbacks get i + 1, so an End call whose
     * index equals totalCount marks the last item.
     */
    public interface Callback {
        void onSyncServiceStartAsync();

        void onSyncServiceEndAsync();

        void onLocalBusinessCardSyncStartAsync(int index, int totalCount, ContactWrapper contact);

        void onLocalBusinessCardSyncEndAsync(int index, int totalCount, ContactWrapper contact);

        void onRemoteAddedOrUpdatedBusinessCardSyncStartAsync(int index, int totalCount, BusinessCardWrapper card);

        void onRemoteAddedOrUpdatedBusinessCardSyncEndAsync(int index, int totalCount, BusinessCardWrapper card);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        uiHandler = new Handler();
    }

    /**
     * Runs on the worker thread, and IntentService queues start requests, so two syncs never run
     * at once in this instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.i("SyncBusinessCardsIntentService # onHandleIntent");
        sync = true;
        if (callback != null) {
            callback.onSyncServiceStartAsync();
        }
        // The fields must be set here before either path runs, because the helper methods and the
        // download code read them.
        bcbDAO = BcbDAO.getInstance(getApplicationContext());
        cloudDAO = CloudDAO.getInstance(getApplicationContext());
        if (PropertiesManager.isLoggedIn(getApplicationContext())) {
            cloudSyncForLoggedUsers();
        } else {
            cloudSyncForNotLoggedUsers();
        }
        sync = false;
        if (callback != null) {
            callback.onSyncServiceEndAsync();
        }
    }


    /**
     * Only cards already in the local database are refreshed: the device's ANDROID_ID is sent as
     * registrationId, and a returned card is queued when its remote update date is later than the
     * local one. For example, a local date of 1000 against a remote 2000 queues the card, and a
     * missing local date counts as 0, so any positive remote date wins.
     */
    private void cloudSyncForNotLoggedUsers() {

        try {
            CloudDAO cloudDAO = CloudDAO.getInstance(getApplicationContext());
            GetUpdatedCardsResponse response = null;
            HashMap<String, String> getCardsParameters = new HashMap<String, String>();
            getCardsParameters.put("registrationId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            response = cloudDAO.getUpdatedCards(getCardsParameters);
            ArrayList<BusinessCardWrapper> cardsToUpdate = new ArrayList<BusinessCardWrapper>();
            for (BusinessCardWrapper businessCard : response.getCards()) {
                ContactWrapper contact = bcbDAO.getContactByCardId(businessCard.getExternalId());
                if (contact != null) {
                    Long localUpdateDate = 0l;

                    if (contact.getUpdateDate() != null)
                        localUpdateDate = contact.getUpdateDate().longValue();


                    String cardId = contact.getCardId();
                    // A contact with this one fixed card id is never overwritten by the cloud
                    // copy.
                    if (cardId != null && cardId.equals("j1omqati6hn-ypip7251srx1lhh1zbtzrmkg_1418572015876")) {
                        Logger.w("Found example card - prevent override");
                        continue;
                    }

                    if (localUpdateDate < businessCard.getUpdateDate().longValue()) {
                        cardsToUpdate.add(businessCard);
                    }
                }
            }
            // Downloads start only after the whole response is scanned; an IOException on one card
            // is printed and the loop moves on, and a false result is ignored.
            for (BusinessCardWrapper businessCard : cardsToUpdate) {
                try {
                    downloadUnzipAndSaveBusinessCard(businessCard);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.i("NIE WYSZLO" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }


    /**
     * Works in three phases: push local changes, apply remote adds and updates, then apply remote
     * deletes. syncSuccess starts from the server's flag and turns false at the first failed step.
     * Later steps still run, but the last sync date advances and folders sync only if it stayed
     * true, so a failed run asks again from the old date next time.
     */
    private void cloudSyncForLoggedUsers() {
        try {
            List<Long> locallyChangedContactsIds = bcbDAO.getLocallyChangedContactsIds();
            // The login state is checked again before each contact, so the push stops as soon as
            // the user logs out mid-sync.
            for (int i = 0; i < locallyChangedContactsIds.size() && PropertiesManager.isLoggedIn(getApplicationContext()); i++) {
                // With wifi-only sync on and no wifi, the push stops here and the remaining
                // contacts are left untouched.
                if (!getSyncOnWifiOnly() || NetworkHelper.isWifiNetworkConnectionAvailable(getApplicationContext())) {
                    Long contactId = locallyChangedContactsIds.get(i);
                    ContactWrapper contact = bcbDAO.getContactById(contactId);
                    if (callback != null) {
                        callback.onLocalBusinessCardSyncStartAsync(i, locallyChangedContactsIds.size(), contact);
                    }
                    // The contact is saved as IN_SYNC before any network work.
                    // handleLocalBusinessCard overwrites this with SYNCED, NOT_SYNCED or CONFLICT
                    // only on the branches that reach those states, and otherwise IN_SYNC stays.
                    contact.setSyncStatus("IN_SYNC");
                    bcbDAO.insertOrReplaceContact(contact);
                    handleLocalBusinessCard(contact);
                    if (callback != null) {
                        callback.onLocalBusinessCardSyncEndAsync(i + 1, locallyChangedContactsIds.size(), contact);
                    }
                } else {
                    break;
                }
            }
            Long lastSyncDate = PropertiesManager.getLastSyncDate(getApplicationContext());
            // Asks the server for cards added, updated or deleted since the stored date.
            SyncBusinessCardsResponse syncBusinessCardsResponse = cloudDAO.syncBusinessCards(lastSyncDate);
            boolean syncSuccess = syncBusinessCardsResponse.isSuccess();
            List<BusinessCardWrapper> remotelyAddedAndUpdatedCards = syncBusinessCardsResponse.getNewAndUpdatedCards();
            try {
                // Once syncSuccess is false, later cards are still processed but their results no
                // longer change it. The progress total comes from getNewAndUpdatedCardsCount, not
                // from the list size.
                for (int i = 0; i < remotelyAddedAndUpdatedCards.size() && PropertiesManager.isLoggedIn(getApplicationContext()); i++) {
                    // Losing wifi under wifi-only sync counts as a failure, so the sync date is
                    // not advanced.
                    if (getSyncOnWifiOnly() && !NetworkHelper.isWifiNetworkConnectionAvailable(getApplicationContext())) {
                        syncSuccess = false;
                        break;
                    }
                    BusinessCardWrapper businessCard = remotelyAddedAndUpdatedCards.get(i);

                    if (callback != null) {
                        callback.onRemoteAddedOrUpdatedBusinessCardSyncStartAsync(i, syncBusinessCardsResponse.getNewAndUpdatedCardsCount(),
                                businessCard);
                    }
                    if (syncSuccess) {
                        syncSuccess = handleAddedOrUpdatedRemoteBusinessCard(businessCard);
                    } else {
                        handleAddedOrUpdatedRemoteBusinessCard(businessCard);
                    }
                    if (callback != null) {
                        callback.onRemoteAddedOrUpdatedBusinessCardSyncEndAsync(i + 1, syncBusinessCardsResponse.getNewAndUpdatedCardsCount(),
                                businessCard);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                syncSuccess = false;
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        FileManager.showInsufficientStorageToast(getApplicationContext());
                    }
                });
            }
            // Remote deletions are applied even after an earlier failure. A deleted card with no
            // local contact counts as success.
            List<BusinessCardWrapper> remotelyDeletedCards = syncBusinessCardsResponse.getDeletedBusinessCards();
            for (BusinessCardWrapper businessCard : remotelyDeletedCards) {
                ContactWrapper localContactToDelete = bcbDAO.getContactByCloudId(businessCard.getCloudId());
                if (syncSuccess) {
                    syncSuccess = deleteCardFromDb(localContactToDelete);
                } else {
                    deleteCardFromDb(localContactToDelete);
                }
            }
            // The server's syncDate, not the device clock, becomes the lower bound for the next
            // request.
            if (syncSuccess) {
                PropertiesManager.setLastSyncDate(getApplicationContext(), syncBusinessCardsResponse.getSyncDate());
                Logger.d("JARO LAST SYNC DATE");
                CloudDAO.getInstance(getApplicationContext()).syncFolders();
            }
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    private boolean getSyncOnWifiOnly() {
        return PropertiesManager.getSyncOnWifiOnly(getApplicationContext());
    }


    public boolean isSync() {
        return sync;
    }

    /**
     * Skips the download when the local copy has a cloud id and the same update date, or when it
     * is marked CONFLICT; otherwise it downloads and saves the card. Any failure returns false,
     * but an IOException is rethrown so the caller can stop the batch.
     */
    private boolean handleAddedOrUpdatedRemoteBusinessCard(BusinessCardWrapper businessCard) throws IOException {
        boolean result = true;
        try {
            ContactWrapper oldContact = bcbDAO.getContactByCardId(businessCard.getExternalId());
            // The card's external id is matched against the local card id.
            if (oldContact != null && oldContact.getCloudId() != null && oldContact.getUpdateDate() != null
                            && oldContact.getUpdateDate().equals(businessCard.getUpdateDate())) {
                //in sync - do nothing
            } else if (oldContact != null && !oldContact.getSyncStatus().equals("CONFLICT")) {
                result = downloadUnzipAndSaveBusinessCard(businessCard);
            } else if (oldContact == null) {
                //not in local db - add card to db
                result = downloadUnzipAndSaveBusinessCard(businessCard);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }
        return result;
    }

    /**
     * Reads the archive at the base URL plus bcUrl into memory and writes it to temp.bc. It
     * unpacks it twice: first into a temp folder to read its JSON, then into the folder of the
     * archive path named in contact_json.txt. It then rewrites properties_json.txt, re-zips that
     * folder into the archive file and stores the contact. A network error, a missing contact JSON
     * or a rejected path returns false, and file errors throw IOException.
     */
    private boolean downloadUnzipAndSaveBusinessCard(BusinessCardWrapper businessCard) throws IOException {
        Logger.i("downloading card : " + businessCard.getBcUrl());
        try {
            // Waits one second before each download, so a batch of n cards takes at least n
            // seconds.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Logger.e("Sleep failed", e);
        }
        long start = System.currentTimeMillis();
        byte[] baf = null;
        URL url = new URL(getString(R.string.bcCardsBaseUrl) + businessCard.getBcUrl());
        HttpURLConnection connection = null;
        BufferedInputStream bin = null;
        try {
            SSLHttpURLConnectionHelper.trustCert();
            URLConnection urlConnection = url.openConnection();
            connection = (HttpURLConnection) urlConnection;
            connection.setDoInput(true);
            connection.setDoOutput(false);
            bin = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
            byte buff[] = new byte[8192];
            int readBytes = 0;
            // Copies the stream in 8192-byte chunks until read returns -1, so the whole archive is
            // held in memory.
            do {
                readBytes = bin.read(buff, 0, 8192);
                if (readBytes >= 0) {
                    baos.write(buff, 0, readBytes);
                } else {
                    break;
                }
            } while (true);
            baf = baos.toByteArray();
            connection.disconnect();
            bin.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        long delta = System.currentTimeMillis() - start;
        Logger.i("DOWNLOAD TIME = " + delta + " FORMATTED = " + new SimpleDateFormat("mm:ss").format(new Date(delta)));
        // Every download reuses temp.bc in the cards directory and overwrites the previous file.
        File bc = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()), "temp.bc");
        FileOutputStream fos = new FileOutputStream(bc);
        try {
            if (baf != null) {
                fos.write(baf);
            }
        } finally {
            fos.close();
        }
        File unzipDir = bc.getParentFile();
        // The name is always temp.bc, so the unpack folder is always a temp subfolder beside it.
        if (bc.getAbsolutePath().endsWith("temp.bc")) {
            unzipDir = new File(unzipDir, "temp");
        }
        FileManager.unzip(bc, unzipDir);
        File propertiesJson = new File(unzipDir, "properties_json.txt");
        HashMap<String, String> properties = null;
        if (propertiesJson.exists()) {
            // Reading is tried up to three times. If all three return null, properties stays null
            // and is later written as the JSON literal null.
            properties = LoadCardTask.readCardProperties(propertiesJson);
            if (properties == null) {
                properties = LoadCardTask.readCardProperties(propertiesJson);
                if (properties == null)
                    properties = LoadCardTask.readCardProperties(propertiesJson);
            }
            // When a company card is received, PaymentHelper records that flag for the application
            // context.
            if (properties != null && LoadCardTask.isCompanyCard(properties.get("companyCard"))) {
                PaymentHelper.setCompanyCardReceived(getApplicationContext(), true);
            }
        }
        ContactWrapper contact = null;
        File contactJson = new File(unzipDir, "contact_json.txt");
        if (contactJson.exists()) {
            contact = LoadCardTask.readContact(contactJson);
            // Reads up to 11 times in all: one read before the loop, then at most ten retries
            // while the result is null.
            int i = 0;
            for (; i < 10 && contact == null; contact = LoadCardTask.readContact(contactJson), i++)
                ;

            // JsonParseException is unchecked, so it escapes this method.
            // handleAddedOrUpdatedRemoteBusinessCard catches it as a plain failure, while in the
            // not-logged-in path it reaches the outer catch and ends that whole sync.
            if (contact == null) {
                throw new JsonParseException("Exception while parsing contact json");
            }
            File cardsDirectory = new File(BcbApplication.getNewBusinessCardsDirectory(getApplicationContext()));
            // The archive path comes from the downloaded contact JSON, so it is checked against
            // the cards directory before anything is written there.
            File destFile = new File(cardsDirectory, contact.getArchiveUrl());
            if (!isInsideDirectory(cardsDirectory, destFile)) {
                Logger.w("Archive path outside cards directory: " + contact.getArchiveUrl());
                FileManager.deleteDirectory(unzipDir);
                FileManager.deleteFile(bc.getAbsolutePath());
                return false;
            }
            // The same archive is unpacked a second time, directly into the folder of its final
            // path.
            FileManager.unzip(bc, destFile.getParentFile());

            Gson gson = new GsonBuilder().registerTypeAdapter(Draggable.class, new DraggableJsonSerializer())
                            .serializeNulls().create();
            File propertiesJsonFile = new File(destFile.getParentFile(), "properties_json.txt");
            String propertiesString = gson.toJson(properties);
            FileOutputStream propertiesFos = new FileOutputStream(propertiesJsonFile);
            // Login state is read once here. It decides which cloud fields are copied and how the
            // existing row is found.
            boolean isLoggedIn = PropertiesManager.isLoggedIn(getApplicationContext());
            try {
                propertiesFos.write(propertiesString.getBytes("UTF-8"));
            } finally {
                propertiesFos.close();
            }
            // Re-zips the folder that holds the rewritten properties into destFile. The temp
            // folder and temp.bc are removed afterwards.
            FileManager.zipDirectory(destFile.getParentFile(), destFile, false);
            FileManager.deleteDirectory(unzipDir);
            FileManager.deleteFile(bc.getAbsolutePath());
            // The user owns the card only when it is a PERSONAL card whose owner id equals the
            // stored owner id.
            contact.setOwner(businessCard.getOwnerId().longValue() == PropertiesManager.getOwnerId(getApplicationContext())
                            && businessCard.getCardType().equals("PERSONAL"));
            contact.setCloudId(businessCard.getCloudId());
            contact.setUpdateDate(businessCard.getUpdateDate());
            // Logged-in users take the account and deleted flag from the cloud. Otherwise the card
            // is forced to not deleted and stamped with the device's current time as its local
            // update date.
            if (isLoggedIn) {
                contact.setAccountId(businessCard.getAccountId());
                contact.setDeleted(businessCard.isDeleted());
            } else {
                contact.setDeleted(Boolean.FALSE);
                contact.setLocalUpdateDate(System.currentTimeMillis());
            }
            contact.setScanned(businessCard.isScanned());
            contact.setOcr(businessCard.isOcr());
            contact.setReceivedDate(businessCard.getReceivedDate());
            contact.setSyncStatus("SYNCED");
            contact.setLocalChanges(false);
            try {
                ContactWrapper oldContact = null;
                // The existing row is looked up by cloud id when logged in and by card id
                // otherwise, matching the update method used below.
                if (isLoggedIn) {
                    oldContact = bcbDAO.getContactByCloudId(businessCard.getCloudId());
                } else {
                    oldContact = bcbDAO.getContactByCardId(businessCard.getExternalId());
                }
                if (oldContact != null) {
                    // A missing usage count is set to 0 before an existing row is updated.
                    if (contact.getUsageCount() == null) {
                        contact.setUsageCount(0l);
                    }
                    if (isLoggedIn) {
                        bcbDAO.updateContactByCloudId(contact);
                    } else {
                        bcbDAO.updateContactByCardId(contact);
                    }
                } else {
                    bcbDAO.insertContact(contact, contact.isOwner(), true);
                }
                return true;
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Pushes one locally changed contact. With no account id (null or 0) it is marked NOT_SYNCED
     * and nothing is sent, and a deleted contact is removed from the cloud. A contact that is
     * neither linked to a Google contact nor owned is looked up in the cloud by card id, then
     * either linked to the account's contacts or uploaded. Any other contact has its version
     * checked and is uploaded, or marked CONFLICT when the server answers CARD_UPDATED.
     */
    private void handleLocalBusinessCard(ContactWrapper contact) {
        try {
            long localAccountId = 0l;
            if (contact.getAccountId() != null) {
                localAccountId = contact.getAccountId().longValue();
            }

            if (localAccountId == 0) {
                // account missing, mark card as not synced
                contact.setSyncStatus("NOT_SYNCED");
                bcbDAO.insertOrReplaceContact(contact);
                Logger.w("no account to sync for " + contact.getUserNameAndSurname());
                return;
            } else {
                Logger.w("sync " + contact.getUserNameAndSurname());
            }
            if (contact.isDeletedSafe()) {
                Logger.w("deleteCardFromCloud");
                deleteCardFromCloud(contact);
            } else if (contact.getCloudId() != null) {
                if (contact.getGoogleContactId() == null && !contact.isOwner()) {
                    IsBusinessCardInCloudParameter parameter = new IsBusinessCardInCloudParameter(contact.getCardId());
                    IsBusinessCardInCloudResponse isBusinessCardInCloudResponse = cloudDAO.isBusinessCardInCloud(parameter);
                    if (isBusinessCardInCloudResponse.isSuccess()) {
                        if (isBusinessCardInCloudResponse.getCloudId() != null) {
                            Logger.w("addBusinessCardToContactsInCloud");
                            contact.setCloudId(isBusinessCardInCloudResponse.getCloudId());
                            addBusinessCardToContactsInCloud(localAccountId, contact);
                        } else {
                            Logger.w("uploadBusinessCardToCloud with cloudId");
                            uploadBusinessCardToCloud(contact, localAccountId);
                        }
                    } else {
                        contact.setSyncStatus("NOT_SYNCED");
                        bcbDAO.insertOrReplaceContact(contact);
                    }
                } else {
                    // Uploads only if the server accepts the local update date. Any error code
                    // other than CARD_UPDATED leaves the IN_SYNC status set by the caller.
                    Response checkBusinessCardVersionResponse = cloudDAO.checkBusinessCardVersion(contact.getCloudId(),
                                    contact.getUpdateDate());
                    if (checkBusinessCardVersionResponse.isSuccess()) {
                        Logger.w("uploadBusinessCardToCloud with cloudId");
                        uploadBusinessCardToCloud(contact, localAccountId);

                    } else {
                        if (checkBusinessCardVersionResponse.getErrorCode().equals("CARD_UPDATED")) {
                            Logger.w("setBusinessCardConflictInDb");
                            setBusinessCardConflictInDb(contact);
                        }
                    }
                }
            } else {
                IsBusinessCardInCloudResponse isBusinessCardInCloudResponse = null;
                // A contact linked to a Google contact skips the server lookup. A freshly
                // constructed response is used instead, and its isSuccess and getCloudId decide
                // the branch below.
                if (contact.getGoogleContactId() == null) {
                    IsBusinessCardInCloudParameter parameter = new IsBusinessCardInCloudParameter(contact.getCardId());
                    isBusinessCardInCloudResponse = cloudDAO.isBusinessCardInCloud(parameter);
                } else {
                    isBusinessCardInCloudResponse = new IsBusinessCardInCloudResponse();
                }
                if (isBusinessCardInCloudResponse.isSuccess()) {
                    if (isBusinessCardInCloudResponse.getCloudId() != null) {
                        contact.setCloudId(isBusinessCardInCloudResponse.getCloudId());
                        // The update date from the lookup is copied onto the contact only in this
                        // branch, before linking.
                        if (contact.getGoogleContactId() == null && !contact.isOwner()) {
                            Logger.w("addBusinessCardToContactsInCloud");
                            contact.setUpdateDate(isBusinessCardInCloudResponse.getUpdateDate());
                            addBusinessCardToContactsInCloud(localAccountId, contact);
                        } else {
                            Response checkBusinessCardVersionResponse = cloudDAO.checkBusinessCardVersion(contact.getCloudId(),
                                            contact.getUpdateDate());
                            if (checkBusinessCardVersionResponse.isSuccess()) {
                                Logger.w("uploadBusinessCardToCloud with cloudId");
                                uploadBusinessCardToCloud(contact, localAccountId);
                            } else {
                                if (checkBusinessCardVersionResponse.getErrorCode().equals("CARD_UPDATED")) {
                                    setBusinessCardConflictInDb(contact);
                                }

                            }
                        }
                    } else {
                        Logger.w("uploadBusinessCardToCloud without cloudId");
                        uploadBusinessCardToCloud(contact, localAccountId);

                    }
                } else {
                    contact.setSyncStatus("NOT_SYNCED");
                    bcbDAO.insertOrReplaceContact(contact);
                }
            }
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure nothing is saved, so the contact keeps the IN_SYNC status written by the push
     * loop.
     */
    private void uploadBusinessCardToCloud(ContactWrapper contact, long localAccountId) throws SQLiteCheckedException {
        UploadBusinessCardParameter parameters = new UploadBusinessCardParameter(contact, localAccountId);
        UploadBusinessCardResponse response = cloudDAO.uploadBusinessCard(parameters, null);
        if (response.isSuccess()) {
            contact.setCloudId(response.getCloudId());
            contact.setUpdateDate(response.getUpdateDate());
            contact.setSyncStatus("SYNCED");
            contact.setLocalChanges(false);
            bcbDAO.insertOrReplaceContact(contact);
        }
    }

    private void setBusinessCardConflictInDb(ContactWrapper contact) throws SQLiteCheckedException {
        contact.setSyncStatus("CONFLICT");
		bcbDAO.insertOrReplaceContact(contact);
    }

    /**
     * A card that was never uploaded just has its local-changes flag cleared. Otherwise error code
     * 2001 is handled like success, and any other failure leaves the contact as it was.
     */
    private void deleteCardFromCloud(ContactWrapper contact) throws SQLiteCheckedException {
        if (contact.getCloudId() != null) {
            Response r = cloudDAO.deleteBusinessCard(contact.getCloudId());
            if (r.isSuccess() || r.getErrorCode().equals("2001")) {
                contact.setSyncStatus("SYNCED");
                setLocalChanges(contact, false);
            }
        } else {
            setLocalChanges(contact, false);
        }
    }

    /**
     * Soft delete: the row is kept with deleted set to true. A null contact, meaning there is no
     * local copy, returns true.
     */
    private boolean deleteCardFromDb(ContactWrapper contact) throws SQLiteCheckedException {
        boolean result = true;
        if (contact != null) {
            contact.setDeleted(Boolean.TRUE);
            contact.setLocalChanges(false);
            result = bcbDAO.insertOrReplaceContact(contact);
        }
        return result;
    }

    /**
     * Links a card that already exists in the cloud to the account's contacts instead of uploading
     * it again. The stored row is updated only on success.
     */
    private void addBusinessCardToContactsInCloud(long localAccountId, ContactWrapper contact) throws SQLiteCheckedException {
        String cloudId = contact.getCloudId();
        Boolean isOcr = contact.isOcr();
        Boolean isScanned = contact.isScanned();
        Long receivedDate = contact.getReceivedDate();
        Long googleContactId = contact.getGoogleContactId();
        Response response = cloudDAO.addBusinessCardToContacts(localAccountId, cloudId, isOcr, isScanned, receivedDate, googleContactId);
        if (response.isSuccess()) {
            contact.setSyncStatus("SYNCED");
            contact.setLocalChanges(false);
            bcbDAO.insertOrReplaceContact(contact);
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links. The added trailing separator makes a
     * sibling such as /cards2/x fail the prefix test against /cards.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    private void setLocalChanges(ContactWrapper contact, boolean flag) throws SQLiteCheckedException {
        contact.setLocalChanges(flag);
		bcbDAO.insertOrReplaceContact(contact);
    }

}
