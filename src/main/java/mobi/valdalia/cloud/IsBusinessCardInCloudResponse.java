/*
 * Response subclass carrying two nullable fields, a cloud id string and an update date as a boxed
 * Long, through plain getters and setters.
 */
package mobi.valdalia.cloud;

import com.evririo.android.library.network.Response;

public class IsBusinessCardInCloudResponse extends Response {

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
