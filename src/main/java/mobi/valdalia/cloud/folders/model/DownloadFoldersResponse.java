/*
 * Response payload for a folder download, carrying the folders and the folder-to-card entries as
 * two separate lists; either is null until set.
 */
package mobi.valdalia.cloud.folders.model;

import com.evririo.android.library.network.Response;

import java.util.List;

public class DownloadFoldersResponse extends Response {
    private List<BcbFoldersWrapper> folders;

    private List<BcbFoldersCardsWrapper> folderCards;

    public List<BcbFoldersWrapper> getFolders() {
        return folders;
    }

    public void setFolders(List<BcbFoldersWrapper> folders) {
        this.folders = folders;
    }

    public List<BcbFoldersCardsWrapper> getFolderCards() {
        return folderCards;
    }

    public void setFolderCards(List<BcbFoldersCardsWrapper> folderCards) {
        this.folderCards = folderCards;
    }
}
