/*
 * Callback a parent fragment implements to receive the chosen account.
 */
package mobi.valdalia.cloud;

import mobi.valdalia.cloud.model.AccountWrapper;

public interface OnAccountSelectListener {

	public void onAccountSelect(AccountWrapper account);
	
}
