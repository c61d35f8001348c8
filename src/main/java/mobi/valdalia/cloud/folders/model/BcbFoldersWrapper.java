/*
 * Extends a folder model with predefined folders keyed by negative IDs, and with a separate
 * account-folder mode. Each factory starts from getBasePredefinedFolder, which marks the folder
 * not deleted and owned by the current owner ID. The factory then sets the matching negative ID
 * and a localized name. The folder-type checks read the ID through the superclass getter, so they
 * work on account folders, whose own getFolderId throws. Positive IDs count as custom folders.
 */
package mobi.valdalia.cloud.folders.model;

import android.content.Context;

import com.evririo.android.library.content.PropertiesManager;

import java.io.Serializable;

import mobi.valdalia.R;

public class BcbFoldersWrapper extends BcbFolders implements Serializable {

    private static final long	serialVersionUID	    = 1505767155;


    //region PREDEFINED FOLDERS

    private static final long MY_CARDS_FOLDER_ID = -1;
    /**
     * Predefined IDs run from -1 to -9 and never overlap the positive range that isCustomFolder
     * accepts. A new predefined folder needs the next unused negative value, plus a factory and a
     * check.
     */
    private static final long ALL_CARDS_FOLDER_ID = -2;
    private static final long NEW_CARDS_FOLDER_ID = -3;
    private static final long SCANNED_CARDS_FOLDER_ID = -4;
    private static final long WITHOUT_OCR_CARDS_FOLDER_ID = -5;
    private static final long PERSONAL_CARDS_FOLDER_ID = -6;
    private static final long NEARBY_CARDS_FOLDER_ID = -7;
    private static final long LAST_SEEN_CARDS_FOLDER_ID = -8;
    private static final long IMPORTED_CONTACTS_FOLDER_ID = -9;

    /**
     * When set, this folder stands for an account rather than a stored folder:
     * isAccountCardsFolder reads only this field, and getFolderId then throws.
     */
    private Long accountId;

    /**
     * Example: returns a folder with ID -1, not deleted, owned by the current owner and named from
     * the my-cards string resource. The other factories differ only in ID and name.
     */
    public static BcbFoldersWrapper newMyCardsFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.MY_CARDS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_my_cards_name));
        return folder;
    }

    public static BcbFoldersWrapper newAllCardsFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.ALL_CARDS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_all_cards_name));
        return folder;
    }

    public static BcbFoldersWrapper newNewCardsFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.NEW_CARDS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_new_cards_name));
        return folder;
    }

    public static BcbFoldersWrapper newScannedCardsFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.SCANNED_CARDS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_scanned_cards_name));
        return folder;
    }

    public static BcbFoldersWrapper newWithoutOcrCardsFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.WITHOUT_OCR_CARDS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_without_ocr_cards_name));
        return folder;
    }

    public static BcbFoldersWrapper newPersonalCardsFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.PERSONAL_CARDS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_personal_cards_name));
        return folder;
    }

    public static BcbFoldersWrapper newNearbyCardsFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.NEARBY_CARDS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_nearby_cards_name));
        return folder;
    }

    public static BcbFoldersWrapper newLastSeenFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.LAST_SEEN_CARDS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_last_seen_cards_name));
        return folder;
    }

    public static BcbFoldersWrapper newImportedContactsFolder(Context context) {
        BcbFoldersWrapper folder = BcbFoldersWrapper.getBasePredefinedFolder(context);
        folder.setFolderId(BcbFoldersWrapper.IMPORTED_CONTACTS_FOLDER_ID);
        folder.setName(context.getString(R.string.folder_predefined_imported_contacts));
        return folder;
    }

    /**
     * Reads the ID through super.getFolderId, so an account folder gets false instead of an
     * exception. The null check guards the unboxing in the comparison, and every other folder-type
     * check follows the same pattern.
     */
    public boolean isMyCardsFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.MY_CARDS_FOLDER_ID;
    }

    public boolean isAllCardsFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.ALL_CARDS_FOLDER_ID;
    }

    public boolean isNewCardsFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.NEW_CARDS_FOLDER_ID;
    }

    public boolean isScannedCardsFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.SCANNED_CARDS_FOLDER_ID;
    }

    public boolean isWithoutOcrCardsFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.WITHOUT_OCR_CARDS_FOLDER_ID;
    }

    public boolean isPersonalCardsFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.PERSONAL_CARDS_FOLDER_ID;
    }

    /**
     * True whenever an account ID is set, whatever the folder ID, so a predefined folder given an
     * account ID also counts as an account folder.
     */
    public boolean isAccountCardsFolder() {
        return accountId != null;
    }

    public Long getAccountId() {
        return accountId;
    }

    /**
     * A non-null value switches getFolderId into throwing mode, and null switches it back.
     */
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    /**
     * Null, zero and the negative predefined IDs all give false. For example, ID 12 gives true and
     * -3 gives false.
     */
    public boolean isCustomFolder() {
        return super.getFolderId() != null && super.getFolderId() > 0;
    }

    /**
     * Callers must check isAccountCardsFolder first or use getAccountId, because any account
     * folder makes this throw a RuntimeException. Code in this class that must not throw calls
     * super.getFolderId directly.
     */
    @Override
    public Long getFolderId() {
        if( isAccountCardsFolder() ) {
            throw new RuntimeException( "Call of #BcbFoldersWrapper#getFolderId() on account folder. Accounts folders have no folder ID, Please use #getAccountId()" );
        }
        return super.getFolderId();
    }

    //endregion

    private static BcbFoldersWrapper getBasePredefinedFolder(Context context) {
        // Fresh instance with only the shared defaults; the caller sets the ID and name.
        BcbFoldersWrapper folder = new BcbFoldersWrapper();
        folder.setDeleted( false );
        // Ties each predefined folder to the owner ID read from the app's properties through the
        // given context.
        folder.setUserId( PropertiesManager.getOwnerId( context ) );
        return folder;
    }

    /**
     * Same null-guarded superclass lookup as the other checks, here matching ID -7; the two below
     * match -8 and -9.
     */
    public boolean isNearbyFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.NEARBY_CARDS_FOLDER_ID;
    }

    public boolean isLastSeenFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.LAST_SEEN_CARDS_FOLDER_ID;
    }

    public boolean isImportedContactsFolder() {
        return super.getFolderId() != null && super.getFolderId() == BcbFoldersWrapper.IMPORTED_CONTACTS_FOLDER_ID;
    }
}
