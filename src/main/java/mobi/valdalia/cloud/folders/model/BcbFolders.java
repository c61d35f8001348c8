/*
 * Mutable holder for one folder: its id, name, owning user id and deleted flag. All are nullable
 * boxed types, and the whole object can be passed through Java serialization.
 */
package mobi.valdalia.cloud.folders.model;

import java.io.Serializable;

// One row of the bcb_folders table and a folder of the server's JSON.
public class BcbFolders implements Serializable {

    /**
     * A fixed version id, so serialization does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 8937286018775466213L;

    private Long folderId;
    private String name;
    private Long userId;
    private Boolean deleted;

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Returns a Boolean that stays null until set; unboxing it in a condition would then throw.
     */
    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
