/*
 * Presenter operations the preview fragment calls: scan-state queries, confirming or undoing a
 * scan, starting the back side, and saving.
 */
package mobi.valdalia.cardscanner;

import android.graphics.Bitmap;

import mobi.valdalia.cloud.model.AccountWrapper;

public interface CardScanPreviewPresenterInterface {
	boolean hasFront();

	boolean hasBack();

	void confirmScannedCard(Bitmap bitmap);

	void setContactAccountAndSaveScannedCardAsync(AccountWrapper account);

	void undoScannedCard();

	void askAboutAccountOrSaveScannedCardAsync();

	void startBacksideScan();

}
