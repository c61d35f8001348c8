/*
 * Acts as the app's single access point to the local tables for accounts and folders and to the
 * cloud HTTP endpoints. Most database methods are synchronized on the one shared instance and get
 * their client through openDbOrThrowException, which turns any init failure into the checked
 * SQLiteCheckedException. Bulk writes run inside a transaction that is rolled back on any
 * exception. Network methods send a parameter map through the shared JsonHttpClient, many of them
 * first adding the package name as "application", then log the error code and description and
 * return the typed response unchanged. syncFolders ties both sides together: it reads the newest
 * stored folder-card timestamp, sends it to the server and rewrites the folder tables from the
 * reply, which selectFolders later merges with built-in and per-account folders.
 */
package mobi.valdalia.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.database.DatabaseClient;
import com.evririo.android.library.database.SQLQuery;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.JsonHttpClient;
import com.evririo.android.library.network.Parameter;
import com.evririo.android.library.network.RequestProgressCallback;
import com.evririo.android.library.network.Response;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.beacon.BeaconCardsResponse;
import mobi.valdalia.beacon.MajorMinor;
import mobi.valdalia.billing.GetNonceResponse;
import mobi.valdalia.cloud.folders.model.BcbFoldersCardsWrapper;
import mobi.valdalia.cloud.folders.model.BcbFoldersWrapper;
import mobi.valdalia.cloud.folders.model.DownloadFoldersResponse;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.cloud.model.CloudUserResponse;
import mobi.valdalia.cloud.model.GetContentByIdResponse;
import mobi.valdalia.cloud.model.GetUpdatedCardsResponse;
import mobi.valdalia.cloud.model.SyncBusinessCardsResponse;
import mobi.valdalia.cloud.model.UploadBusinessCardParameter;
import mobi.valdalia.cloud.model.UploadBusinessCardResponse;
import mobi.valdalia.settings.MajorMinorResponse;

public class CloudDAO {

	/**
	 * Always the application context (see getInstance), so the long-lived singleton holds no
	 * Activity.
	 */
	private final Context context;
	private static CloudDAO instance;
	
	/**
	 * Lazily creates the single instance on the first call; synchronized so two threads cannot
	 * both see null and build two. Later calls ignore their context argument.
	 */
	public synchronized static CloudDAO getInstance(Context context) {
		if (instance == null) {
			instance = new CloudDAO(context.getApplicationContext());
		}
		return instance;
	}
	
	private CloudDAO(Context context) {
		this.context = context;
	}
	
	/**
	 * Any exception from DatabaseClient.init becomes an SQLiteCheckedException; only the stack
	 * trace is copied over, not the original type or message.
	 */
	private synchronized DatabaseClient openDbOrThrowException() throws SQLiteException, SQLiteCheckedException {
		DatabaseClient dbClient;
		try {
			dbClient = DatabaseClient.init(context);
		} catch (Exception e) {
			SQLiteCheckedException ex = new SQLiteCheckedException();
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}
		return dbClient;
	}
	
	// accounts
	public synchronized boolean clearAndInsertAccounts(List<AccountWrapper> accountsToInsert) throws SQLiteCheckedException {
		DatabaseClient dbClient = openDbOrThrowException();
		
		clearAccountsTable();

		boolean insertResult = true;
		// With INSERT OR REPLACE, a row that clashes with an existing unique key replaces that row
		// instead of failing the transaction.
		SQLQuery insertQuery = new SQLQuery("INSERT OR REPLACE INTO accounts (account_id, account_type, account_name, company_name, active, valid, owner_id, can_edit, can_delete, can_create) VALUES ([:accountId], [:accountType], [:accountName], [:companyName], [:active], [:valid], [:ownerId], [:canEdit], [:canDelete], [:canCreate])");
		try {
			dbClient.beginTransaction();
			for (AccountWrapper accountWrapper : accountsToInsert) {
				Logger.i(accountWrapper.toString());
				// The one query object is reused for every account, so its parameters are reset
				// before the next account's fields are bound.
				insertQuery.resetParams();
				insertQuery.setParamsFromObject(accountWrapper);
				dbClient.execute(insertQuery);
			}
			dbClient.commitTransaction();
			// The in-memory account cache is cleared only after a successful commit; after a
			// rollback it is left as it was.
			AccountsSingleton.INSTANCE.clearAccounts();
		} catch (Exception e) {
			e.printStackTrace();
			insertResult = false;
			dbClient.rollbackTransaction();
		}
		return insertResult;
	}
	
	public synchronized void clearAccountsTable() throws SQLiteCheckedException {
		DatabaseClient dbClient = openDbOrThrowException();
		SQLQuery query = new SQLQuery("DELETE FROM accounts");
		dbClient.execute(query);
	}
	
	/**
	 * Returns every stored account row, with columns mapped onto AccountWrapper by the database
	 * library.
	 */
	public synchronized List<AccountWrapper> selectAccounts() throws SQLiteCheckedException {
		DatabaseClient dbClient = openDbOrThrowException();		
		
		SQLQuery query = new SQLQuery("SELECT * FROM accounts");
		return dbClient.executeQuery(query, AccountWrapper.class);
	}
	
	// user API
	public CloudUserResponse registerPersonalAccount(HashMap<String, String> params) {
		if (!params.containsKey("application")) {
			params.put("application", context.getPackageName());
		}
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		CloudUserResponse response = httpClient.post("/cloud/registerPersonalAccount.json",
												  	 params, CloudUserResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * Same flow as registerPersonalAccount, but the "application" entry is put into the map that
	 * parameter.getParameters() returned.
	 */
	public CloudUserResponse addPersonalAccount(Parameter parameter) {
		HashMap<String, String> params = parameter.getParameters();
		if (!params.containsKey("application")) {
			params.put("application", context.getPackageName());
		}
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		CloudUserResponse response = httpClient.post("/cloud/addPersonalAccount.json",
												  	 params, CloudUserResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * Posts the caller's map as given; only the error code and description are logged, never the
	 * parameters.
	 */
	public CloudUserResponse login(HashMap<String, String> params) {
		if (!params.containsKey("application")) {
			params.put("application", context.getPackageName());
		}
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		CloudUserResponse response = httpClient.post("/cloud/users/login.json", params, CloudUserResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * Same pattern as login, but the map comes from a Parameter object and goes to the profile
	 * endpoint.
	 */
	public CloudUserResponse getProfile(Parameter parameter) {
		HashMap<String, String> params = parameter.getParameters();
		if (!params.containsKey("application")) {
			params.put("application", context.getPackageName());
		}
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		CloudUserResponse response = httpClient.post("/cloud/users/profile.json", params, CloudUserResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	// sync api
	public GetUpdatedCardsResponse getUpdatedCards(HashMap<String, String> params) {
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		GetUpdatedCardsResponse response = httpClient.get("/cloud/sync/getCardsForDevice.json", params, GetUpdatedCardsResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		if (response.getErrorCode().equals("0")) {
			Logger.d("Cards to update count: [" + response.getCards().size() + "]");
		}
		return response;		
	}
	
	/**
	 * On error code "0" the content object is dereferenced three times, so a success reply must
	 * carry content or a NullPointerException follows.
	 */
	public GetContentByIdResponse getContentById(HashMap<String, String> params) {
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		GetContentByIdResponse response = httpClient.get("/news/getContentById.json", params, GetContentByIdResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		if (response.getErrorCode().equals("0")) {
			Logger.d(response.getContent().getContentId() + " : " + response.getContent().getTitle() + " : " + response.getContent().getContent());
		}
		return response;		
	}
	
	
	/**
	 * Posts the caller's map unchanged; unlike the account calls it adds no "application" entry.
	 */
	public GetNonceResponse getNonce(HashMap<String, String> params) {

		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		GetNonceResponse response = httpClient.post("/cloud/sync/initPurchase.json", params, GetNonceResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * Adds "application" only when it is missing, then posts the map and returns the plain
	 * Response.
	 */
	public Response changeBusinessCardAccount(Parameter parameter) {
		HashMap<String, String> params = parameter.getParameters();
		if (!params.containsKey("application")) {
			params.put("application", context.getPackageName());
		}
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		Response response = httpClient.post("/cloud/sync/changeBusinessCardAccount.json", params, Response.class);		
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * Builds a new map that holds only cloudId; a null cloudId is stored as a null value.
	 */
	public Response deleteBusinessCard(String cloudId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cloudId", cloudId);
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		Response response = httpClient.post("/cloud/sync/deleteBusinessCard.json", params, Response.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * A null updateDate is sent as "0": checkBusinessCardVersion("abc", null) posts updateDate=0,
	 * while 1234L posts "1234".
	 */
	public Response checkBusinessCardVersion(String cloudId, Long updateDate) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cloudId", cloudId);
		params.put("updateDate", updateDate != null ? updateDate.toString() : "0");
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		Response response = httpClient.post("/cloud/sync/checkBusinessCardVersion.json", params, Response.class);		
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * Same add-if-missing "application" handling as the account calls, with a response type
	 * specific to this check.
	 */
	public IsBusinessCardInCloudResponse isBusinessCardInCloud(Parameter parameter) {
		HashMap<String, String> params = parameter.getParameters();
		if (!params.containsKey("application")) {
			params.put("application", context.getPackageName());
		}
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		IsBusinessCardInCloudResponse response = httpClient.post("/cloud/sync/isBusinessCardInCloud.json", params, IsBusinessCardInCloudResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * accountId, ocr and scanned are converted with toString and must be non-null, or a
	 * NullPointerException is thrown before any request. A missing receivedDate is sent as an
	 * empty string, while a missing googleContactId is put as a null map value.
	 */
	public Response addBusinessCardToContacts(Long accountId, String cloudId, Boolean ocr, Boolean scanned, Long receivedDate, Long googleContactId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("accountId", accountId.toString());
		params.put("cloudId", cloudId);
		params.put("ocr", ocr.toString());
		params.put("scanned", scanned.toString());
		params.put("receivedDate", receivedDate != null ? receivedDate.toString() : "");
		params.put("googleContactId", googleContactId != null ? googleContactId.toString() : null);
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		Response response = httpClient.post("/cloud/sync/addBusinessCardToContacts.json", params, Response.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	// folders
	public synchronized void syncFolders() throws SQLiteCheckedException {
		HashMap<String, String> params = new HashMap<String, String>();
		Long timestamp = getMaxTimestamp();
		params.put("timestamp", timestamp != null ? timestamp.toString() : "0");
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		DownloadFoldersResponse response = httpClient.post("/cloud/sync/downloadFolders.json", params, DownloadFoldersResponse.class);		
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		if (response.isSuccess()) {
			clearFoldersTable();
			DatabaseClient db = openDbOrThrowException();
			SQLQuery insertFolder = new SQLQuery("INSERT INTO bcb_folders (folder_id, name, user_id, deleted) VALUES ( [:folderId],  [:name],  [:userId],  [:deleted])");
			SQLQuery insertFolderCard = new SQLQuery("INSERT INTO bcb_folders_cards (folder_card_id, folder_id, card_id, user_id, timestamp, deleted, external_id) VALUES ( [:folderCardId],  [:folderId],  [:cardId],  [:userId],  [:timestamp],  [:deleted],  [:externalId])");
			
			// Folder cards are never cleared here. Each incoming link is looked up by id and
			// either updated or inserted, so links from earlier downloads are kept.
			SQLQuery updateFolderCard = new SQLQuery("UPDATE bcb_folders_cards SET folder_id = [:folderId], card_id = [:cardId], user_id = [:userId], timestamp = [:timestamp], deleted = [:deleted], external_id = [:externalId] WHERE folder_card_id = [:folderCardId]");
			try {
				db.beginTransaction();
				for (BcbFoldersWrapper folder : response.getFolders()) {
					insertFolder.resetParams();
					insertFolder.setParamsFromObject(folder);
					db.execute(insertFolder);
				}
				for (BcbFoldersCardsWrapper folderCard : response.getFolderCards()) {
					// The lookup uses the same client this loop writes through, between
					// beginTransaction and commitTransaction.
					if (isFolderCardAssociationInDb(db, folderCard)) {
						updateFolderCard.resetParams();
						updateFolderCard.setParamsFromObject(folderCard);
						db.execute(updateFolderCard);
					} else {
						insertFolderCard.resetParams();
						insertFolderCard.setParamsFromObject(folderCard);
						db.execute(insertFolderCard);
					}
				}
				db.commitTransaction();
			} catch (Exception e) {
				e.printStackTrace();
				db.rollbackTransaction();
			}
		}
	}
	
	/**
	 * Gets its client from DatabaseClient.init directly rather than openDbOrThrowException, and is
	 * not synchronized. The result comes in this order: predefined folders, then account folders,
	 * then stored folders whose deleted flag is 0. dbFolders gathers the last two before they are
	 * appended to the predefined list.
	 */
	public List<BcbFoldersWrapper> selectFolders() {
		DatabaseClient dbClient = DatabaseClient.init(context);
		
		SQLQuery query = new SQLQuery("SELECT * FROM bcb_folders WHERE deleted = 0");
		List<BcbFoldersWrapper> dbFolders = new ArrayList<BcbFoldersWrapper>();
		List<BcbFoldersWrapper> folders = getPredefinedFolders();
		dbFolders.addAll(getAccountsFolders());
		dbFolders.addAll(dbClient.executeQuery(query, BcbFoldersWrapper.class));		
		folders.addAll(dbFolders);
		return folders;
	}
	
	/**
	 * Built-in folders in fixed display order. The last-seen and nearby folders come first, and
	 * only when Bluetooth LE is available. The accounts loop must finish before the end, because
	 * the personal-cards folder needs at least one personal and one non-personal account; a lone
	 * personal account adds no such folder.
	 */
	private List<BcbFoldersWrapper> getPredefinedFolders() {
		List<BcbFoldersWrapper> folders = new ArrayList<BcbFoldersWrapper>();
		if (BTNFCUtils.isBtLeAvailable(context)) {
			folders.add(BcbFoldersWrapper.newLastSeenFolder(context));
			folders.add(BcbFoldersWrapper.newNearbyCardsFolder(context));
		}
		folders.add(BcbFoldersWrapper.newMyCardsFolder(context));
		folders.add(BcbFoldersWrapper.newAllCardsFolder(context));
		List<AccountWrapper> accounts = AccountsSingleton.INSTANCE.getAccounts(context);
		boolean hasCompanyAccount = false;
		boolean hasPersonalAccount = false;
		for (AccountWrapper accountWrapper : accounts) {
			if (accountWrapper.isPersonal()) {
				hasPersonalAccount = true;
			} else {
				hasCompanyAccount = true;
			}
		}
		folders.add(BcbFoldersWrapper.newNewCardsFolder(context));
		folders.add(BcbFoldersWrapper.newImportedContactsFolder(context));
		folders.add(BcbFoldersWrapper.newScannedCardsFolder(context));
		folders.add(BcbFoldersWrapper.newWithoutOcrCardsFolder(context));
		if (hasPersonalAccount && hasCompanyAccount) {
			folders.add(BcbFoldersWrapper.newPersonalCardsFolder(context));
		}
		
		return folders;
	}
	
	/**
	 * One folder per non-personal account, but only when two or more accounts exist, so a single
	 * company account yields none. Each folder carries the account's id and name, is marked not
	 * deleted and takes the stored owner id as its user; no folder id is set.
	 */
	private List<BcbFoldersWrapper> getAccountsFolders() {
		List<AccountWrapper> accounts = AccountsSingleton.INSTANCE.getAccounts(context);
		List<BcbFoldersWrapper> folders = new ArrayList<BcbFoldersWrapper>();		
		if (accounts.size() > 1) {
			for (AccountWrapper account : accounts) {
				if (!account.isPersonal()) {
					BcbFoldersWrapper folder = new BcbFoldersWrapper();
					folder.setAccountId(account.getAccountId());
					folder.setName(account.getAccountName());
					folder.setDeleted(false);
					folder.setUserId(PropertiesManager.getOwnerId(context));
					folders.add(folder);
				}
			}			
		}
		return folders;		
	}
	
	/**
	 * True when a row with this folderCardId already exists. The id is concatenated into the SQL
	 * as the getter returns it.
	 */
	private boolean isFolderCardAssociationInDb(DatabaseClient dbClient, BcbFoldersCardsWrapper folderCard) {

		SQLQuery selectQuery = new SQLQuery("SELECT * FROM bcb_folders_cards WHERE folder_card_id = " + folderCard.getFolderCardId());
		BcbFoldersCardsWrapper folderCardAssociation = dbClient.executeSingleRowQuery(selectQuery, BcbFoldersCardsWrapper.class);
		return folderCardAssociation != null;
	}
	
	/**
	 * IFNULL turns the NULL that MAX returns on an empty table into 0, so an empty
	 * bcb_folders_cards yields 0 rather than null.
	 */
	public synchronized Long getMaxTimestamp() {
		DatabaseClient dbClient = DatabaseClient.init(context);
		SQLQuery select = new SQLQuery("SELECT IFNULL(MAX(timestamp), 0) FROM bcb_folders_cards");
		return dbClient.executeSingleLongValueQuery(select);
	}
	
		
	/**
	 * Failure to open the database is printed and swallowed, so callers get no signal that the
	 * delete did not run.
	 */
	public synchronized void clearFoldersTable() {
		try {
			DatabaseClient dbClient = openDbOrThrowException();
			SQLQuery query = new SQLQuery("DELETE FROM bcb_folders");
			dbClient.execute(query);
		} catch (SQLiteCheckedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * syncFolders does not call this, so folder-card links survive a folder sync unless it is
	 * called separately.
	 */
	public synchronized void clearFoldersCardTable() {
		try {
			DatabaseClient dbClient = openDbOrThrowException();
			SQLQuery query = new SQLQuery("DELETE FROM bcb_folders_cards");
			dbClient.execute(query);
		} catch (SQLiteCheckedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A lastSyncDate of 0 leaves the parameter out entirely, so the request carries no
	 * lastSyncDate rather than the value 0.
	 */
	public SyncBusinessCardsResponse syncBusinessCards(long lastSyncDate) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (lastSyncDate != 0) {
			params.put("lastSyncDate", Long.toString(lastSyncDate));
		}
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		SyncBusinessCardsResponse response = httpClient.post("/cloud/sync/syncBusinessCards.json", params, SyncBusinessCardsResponse.class);		
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * Uploads the file from getBcFile under the form field "bcFile", using the file's own name,
	 * together with the parameter map. The callback goes straight to the client. A null file fails
	 * at getName before anything is sent.
	 */
	public UploadBusinessCardResponse uploadBusinessCard(UploadBusinessCardParameter parameters, 
			RequestProgressCallback callback) {
    	File bcFile = parameters.getBcFile(context); 
    	String fileName = bcFile.getName();
		Logger.i("bcFile = " + bcFile.getAbsolutePath());
		Logger.i("fileName = " + fileName);
		HashMap<String, String> params = parameters.getParameters();

		if (!params.containsKey("application")) {
			params.put("application", context.getPackageName());
		}

		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		UploadBusinessCardResponse response = httpClient.uploadFile("/cloud/sync/uploadBusinessCard.json",
																    params,
																    bcFile, fileName, "bcFile", callback, UploadBusinessCardResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * Posts the caller's map unchanged, with no "application" entry added.
	 */
	public Response updatePurchase(HashMap<String, String> param) {
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		Response response = httpClient.post("/cloud/sync/updatePurchase.json", param, Response.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}
	
	/**
	 * The whole beacon list is serialised with Gson into one JSON array string and sent as the
	 * single "beacons" parameter of a GET.
	 */
	public BeaconCardsResponse getBusinessCardForBeacon(List<MajorMinor> majorMinorList) {
		HashMap<String, String> params = new HashMap<String, String>();
		Gson gson = new Gson();
		String beaconsListJson = gson.toJson(majorMinorList);
		params.put("beacons", beaconsListJson);
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		BeaconCardsResponse response = httpClient.get("/cloud/sync/getBusinessCardForBeacon.json", params, BeaconCardsResponse.class);
		Logger.d("errorCode: " + response.getErrorCode() + ", errorDesc: " + response.getErrorDesc());
		return response;
	}

	/**
	 * Sends an empty parameter map and, unlike the other calls, returns the response without
	 * logging it.
	 */
	public MajorMinorResponse getAccountBeacons() {
		HashMap<String, String> params = new HashMap<String, String>();
		JsonHttpClient httpClient = JsonHttpClient.sharedInstance(context);
		return httpClient.get("/cloud/sync/getMyBeacons.json", params, MajorMinorResponse.class);
	}
}
