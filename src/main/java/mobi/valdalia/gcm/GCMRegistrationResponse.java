/*
 * Response with a settable registration id and a device id that has only a getter and reads 0 when
 * never filled.
 */
package mobi.valdalia.gcm;

import com.evririo.android.library.network.Response;

public class GCMRegistrationResponse extends Response {

	private String registrationId;
	private long deviceId;

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public long getDeviceId() {
		return deviceId;
	}
}
