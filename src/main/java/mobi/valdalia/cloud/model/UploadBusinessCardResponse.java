/*
 * Upload result holding the cloud ID assigned to the card and its update date, both null until
 * set.
 */
package mobi.valdalia.cloud.model;

import com.evririo.android.library.network.Response;

public class UploadBusinessCardResponse extends Response {

    private String cloudId;
    private Long updateDate;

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

}
