/*
 * Holds the state of a card scan, an optional back image and the new contact, and decides when and
 * how the card is saved. Confirmed bitmaps fill front first, then back. After each step it either
 * asks the view a question or saves. Saving writes the images into the contact's directory, fills
 * a card layout loaded from a bundled JSON template, and runs a SaveCardTask. The task's callbacks
 * report the outcome to the view.
 */
package mobi.valdalia.cardscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.internal.wysiwyg.DraggableJsonSerializer;
import com.evririo.internal.wysiwyg.SaveCardTask;
import com.evririo.internal.wysiwyg.WysiwygFragment;
import com.evririo.internal.wysiwyg.model.CardLayout;
import com.evririo.internal.wysiwyg.model.Draggable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;

import mobi.valdalia.R;
import mobi.valdalia.cloud.AccountsSingleton;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.graphics.BitmapUtils;
import mobi.valdalia.model.ContactWrapper;

public class CardScanPreviewPresenter implements CardScanPreviewPresenterInterface {

	private CardScanPreviewViewInterface view;
	private Context context;

	private ContactWrapper contact;
	private Bitmap front;
	private Bitmap back;

	public CardScanPreviewPresenter(CardScanPreviewViewInterface view, Context context) {
		// The contact starts from the base contact that WysiwygFragment builds from an empty
		// ContactWrapper.
		this(view, WysiwygFragment.createContactBase(new ContactWrapper(), context), context);
	}

	public CardScanPreviewPresenter(CardScanPreviewViewInterface view, ContactWrapper contact, Context context) {
		this.view = view;
		this.contact = contact;
		this.context = context;
	}

	@Override
	public boolean hasFront() {
		return (front != null);
	}

	@Override
	public boolean hasBack() {
		return (back != null);
	}

	@Override
	public void setContactAccountAndSaveScannedCardAsync(AccountWrapper account) {
		// Nothing is saved when the account is null, has no id, or is the no-sync choice, so
		// picking "no sync" in the dialog leaves the card unsaved.
		if (account != null && account.getAccountId() != null) {
			if (!account.getAccountId().equals(AccountWrapper.NO_SYNC_ACCOUNT_ID)) {
				contact.setAccountId(account.getAccountId());
				saveScannedCardAsync();
			}
		}
	}

	@Override
	public void confirmScannedCard(Bitmap bitmap) {
		if (bitmap == null) {
			throw new RuntimeException("Bitmap parameter in confirmScannedCard(Bitmap) cannot be null");
		}

		// Only two confirmations are used: the first becomes front, the second back, and any later
		// call is ignored. Each is rescaled by width through BitmapUtils before being stored.
		if (front == null) {
			front = BitmapUtils.createScaledBitmap(bitmap, BitmapUtils.BitmapScaleType.BY_WIDTH, 1024);
			view.askAboutBacksideScan();

		} else if (back == null) {
			back = BitmapUtils.createScaledBitmap(bitmap, BitmapUtils.BitmapScaleType.BY_WIDTH, 1024);
			askAboutAccountOrSaveScannedCardAsync();
		}

	}

	private void saveScannedCardAsync() {
		if (front == null) {
			throw new RuntimeException(
					"You can't call saveScannedCardAsync without at least one valid call to confirmScanned(Bitmap)");
		}

		Gson gson = new GsonBuilder().registerTypeAdapter(Draggable.class, new DraggableJsonSerializer()).serializeNulls().create();
		// The layout starts from the raw JSON template, and the custom serializer is registered so
		// that Draggable elements deserialize.
		String scannedCardJson = ActivityHelper.getRawFileContent(R.raw.scanned_card_json, context);
		CardLayout cardLayout = gson.fromJson(scannedCardJson, CardLayout.class);

		contact.setSyncStatus("NOT_SYNCED");
		contact.setOwner(false);
		contact.setScanned(true);
		contact.setOcr(false);

		contact.setFacebook(context.getString(R.string.facebook_prefix));
		contact.setLinkedIn(context.getString(R.string.linkedin_prefix));
		contact.setGooglePlus(context.getString(R.string.googleplus_prefix));
		contact.setTwitter(context.getString(R.string.twitter_prefix));
		contact.setYoutube(context.getString(R.string.youtube_prefix));

		try {
			// The front is written twice, as the background image and as "bitmap", and the back is
			// handled the same way below.
			BitmapUtils.saveBCBCardBitmap(contact.getDirectoryUrl(), "backgroundImage.jpg", front,
					context);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inMutable = true;
			// These options apply only when decoding the bundled back-side placeholder, which is
			// read at half size.
			options.inSampleSize = 2;

			BitmapUtils.saveBCBCardBitmap(contact.getDirectoryUrl(), "bitmap",
					front, context);
			if (back == null) {
				back = BitmapFactory.decodeResource(context.getResources(), R.drawable.back_card_background, options);
			}
			BitmapUtils.saveBCBCardBitmap(contact.getDirectoryUrl(), "bitmapBack",
					back, context);
			BitmapUtils.saveBCBCardBitmap(contact.getDirectoryUrl(), "backgroundImageBack.jpg", back, context);
		} catch (IOException e) {
			// On an image-write failure the view is told directly and no task is started.
			e.printStackTrace();
			view.onScannedCardSaved(false, contact);
			return;
		}

		cardLayout.setBackgroundColor(Color.WHITE);
		cardLayout.setCardBackgroundId(0L);
		cardLayout.setBackgroundImage("backgroundImage.jpg");
		cardLayout.setBackgroundImageBack("backgroundImageBack.jpg");

		// The save result arrives later through SaveScannedCardTask, which calls
		// onScannedCardSaved.
		new SaveScannedCardTask(context, contact, false).execute(cardLayout);

	}

	@Override
	public void askAboutAccountOrSaveScannedCardAsync() {
		boolean isSubscribed = PropertiesManager.isSubscriptionActive(context);
		boolean shouldAlwaysAsk = PropertiesManager.getAlwaysAskAboutSyncAccount(context);
		long defaultAccountId = PropertiesManager.getDefaultAccountId(context);

		// Cases: without a subscription, save at once; with a default account and no always-ask
		// setting, save (possibly with that account); otherwise show the account chooser unless
		// the contact already has an account.
		if (!isSubscribed) {
			//no action needed
			saveScannedCardAsync();
		} else if (!shouldAlwaysAsk && defaultAccountId > 0) {

			AccountWrapper defaultAccountWrapper = AccountsSingleton.INSTANCE.getAccountById(defaultAccountId, context);
			if (contact.getAccountId() != null) {
				// An account id of -1 is cleared to null before saving.
				if (contact.getAccountId() == -1L) {
					contact.setAccountId(null);
				}
				saveScannedCardAsync();
			} else {
				// The default account is set only if it can be found and allows creation;
				// otherwise the card is saved with no account.
				if (defaultAccountWrapper != null && defaultAccountWrapper.isCanCreate()) {
					contact.setAccountId(defaultAccountId);
					saveScannedCardAsync();
				} else {
					saveScannedCardAsync();
				}
			}
		} else {
			// When the contact has no account, saving waits for the user's choice in
			// setContactAccountAndSaveScannedCardAsync.
			if (contact.getAccountId() == null) {
				view.askAboutSyncAccount();
			} else {
				saveScannedCardAsync();
			}
		}

	}

	@Override
	public void undoScannedCard() {
		view.onScannedCardCancelled();
	}

	@Override
	public void startBacksideScan() {
		view.startBacksideScan();
	}

	/**
	 * Every outcome other than success, including failure, exception and low storage, is reported
	 * to the view as an unsuccessful save of the task's contact.
	 */
	private class SaveScannedCardTask extends SaveCardTask {

		private SaveScannedCardTask(Context context, ContactWrapper contactWrapper, boolean isEditor) {
			super(context, contactWrapper, isEditor);
		}

		@Override
		public void onTaskStarted() {
		}

		@Override
		public void onSuccess(File result) {
			view.onScannedCardSaved(true, getContact());
		}

		@Override
		public void onFail(File result) {
			view.onScannedCardSaved(false, getContact());
		}

		@Override
		public void onException(Exception e) {
			view.onScannedCardSaved(false, getContact());
		}

		@Override
		public void onInsufficientStorage(IOException e) {
			view.onScannedCardSaved(false, getContact());
		}
	}

}
