/*
 * Network response carrying a single nonce string exposed by getNonce.
 */
package mobi.valdalia.billing;

import com.evririo.android.library.network.Response;

public class GetNonceResponse extends Response {

	private String nonce;

	public String getNonce() {
		return nonce;
	}
}
