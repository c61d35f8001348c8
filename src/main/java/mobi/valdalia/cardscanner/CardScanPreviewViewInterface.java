/*
 * Callbacks the presenter uses to tell the preview screen about save results, undo, and questions
 * to show.
 */
package mobi.valdalia.cardscanner;

import mobi.valdalia.model.ContactWrapper;

public interface CardScanPreviewViewInterface {
	void onScannedCardSaved(boolean saveSuccessful, ContactWrapper contact);

	void onScannedCardCancelled();

	void askAboutBacksideScan();

	void askAboutSyncAccount();

	void startBacksideScan();
}
