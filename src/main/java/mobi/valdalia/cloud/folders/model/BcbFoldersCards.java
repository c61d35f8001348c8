/*
 * Mutable holder for one link between a folder and a card. It carries its own id, the folder and
 * card ids, the user id, a timestamp, a deleted flag and an external id. Every field is nullable
 * and is set through a plain setter.
 */
package mobi.valdalia.cloud.folders.model;

import java.io.Serializable;

// One row of the bcb_folders_cards table and a folder-card link of the server's JSON.
public class BcbFoldersCards implements Serializable {

    /**
     * A fixed version id keeps the serialized form from depending on a computed class hash.
     */
    private static final long serialVersionUID = -1672939316467442379L;

    private Long folderCardId;
    private Long folderId;
    private Long cardId;
    private Long userId;
    private Long timestamp;
    private Boolean deleted;
    /**
     * A text id kept beside the numeric cardId; nothing in this class ties the two together.
     */
    private String externalId;

    public Long getFolderCardId() {
        return folderCardId;
    }

    public void setFolderCardId(Long folderCardId) {
        this.folderCardId = folderCardId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public Long getCardId() {
        return cardId;
    }

    public void setCardId(Long cardId) {
        this.cardId = cardId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Null until set, so callers that unbox it need a null check first.
     */
    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
