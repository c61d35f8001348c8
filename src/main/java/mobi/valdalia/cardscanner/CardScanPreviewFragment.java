/*
 * Shows a scanned business-card photo in a zoomable image view under a fixed card frame, and lets
 * the user accept or retry it. On "done", the part of the bitmap that lies inside the frame is
 * cropped and handed to the presenter. The presenter decides whether to ask for a back side, an
 * account, or to save, and calls back through the view-interface methods here. The fragment must
 * be created with a "scannedCardFile" argument, and the presenter is built in onCreate before any
 * view work uses it.
 */
package mobi.valdalia.cardscanner;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.widget.ScaleImageView;

import java.io.File;

import mobi.valdalia.R;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.cloud.LoginActivity;
import mobi.valdalia.cloud.OnAccountSelectListener;
import mobi.valdalia.cloud.SelectSyncAccountDialogFragment;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.model.ContactWrapper;
import mobi.valdalia.galtato.util.ShHelper;
import mobi.valdalia.view.CardScannerFrameLayout;

public class CardScanPreviewFragment extends BaseFragment implements CardScanPreviewViewInterface, OnAccountSelectListener {

	/**
	 * Overlay that draws the card frame and reports its position and size in screen pixels, which
	 * the crop math divides by the image scale.
	 */
	private CardScannerFrameLayout cardScanPreview;
	private ScaleImageView image;
	/**
	 * Holds the front/back scan state for the whole flow, so whether the activity is finished on
	 * undo depends on it.
	 */
	private CardScanPreviewPresenterInterface presenter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The image file argument is mandatory, so a missing bundle fails fast here instead of
		// failing later in onActivityCreated.
		if (getArguments() == null || !getArguments().containsKey("scannedCardFile")) {
			throw new RuntimeException("Required arguments not found");
		}

		presenter = new CardScanPreviewPresenter(this, getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_card_scan_preview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views are looked up here rather than in onCreateView, and processScannedCard relies
		// on image being set.
		cardScanPreview = (CardScannerFrameLayout) findViewById(R.id.card_scan_preview);
		image = (ScaleImageView) findViewById(R.id.image);

		showInfoDialog();

		// The file is read synchronously on the UI thread, and the bitmap is assigned to the view
		// later by a posted runnable.
		File scannedCardFile = (File) getArguments().getSerializable("scannedCardFile");
		processScannedCard(scannedCardFile);

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap currentBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
				Point previewFrameLocationOnScreen = cardScanPreview.getPreviewFrameLocationOnScreen();
				// calculate left and top of card frame on scalled and translated image 
				int left = (int) (-image.getTranslateX() / image.getScale() + previewFrameLocationOnScreen.x / image.getScale());
				// Example: with scale 2, translateX -100 and frame x 50, left = 100/2 + 50/2 = 75
				// bitmap pixels.
				int top = (int) (-image.getTranslateY() / image.getScale() + previewFrameLocationOnScreen.y / image.getScale());

				// The same formulas as getCroppedBitmap are checked first, so createBitmap is only
				// reached when the frame rectangle lies fully inside the bitmap. The message tells
				// the user the image cannot be smaller than the frame.
				if (left < 0 || top < 0
						|| left + (int) (cardScanPreview.getPreviewFrameWidth() / image.getScale()) > currentBitmap.getWidth()
						|| top + (int) (cardScanPreview.getPreviewFrameHeight() / image.getScale()) > currentBitmap.getHeight()) {
					new AlertDialog.Builder(getActivity()).setMessage("Zeskanowany obraz nie może być mniejszy niż ramka")
							.setNeutralButton(R.string.alert_button_ok, null).show();
				} else {
					// The cropped card area, not the whole photo, is what the presenter stores as
					// front or back.
					Bitmap b = getCroppedBitmap(currentBitmap);
					presenter.confirmScannedCard(b);
				}
			}
		});

		findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.undoScannedCard();
			}
		});
	}

	public void processScannedCard(File scannedCardFile) {
		// The image is decoded at full size, with no sampling options.
		final Bitmap bitmap = BitmapFactory.decodeFile(scannedCardFile.getAbsolutePath());

		// we are reading width and height of the view - need to be called AFTER layout got created!
		image.post(new Runnable() {
			@Override
			public void run() {
				// If the bitmap is relatively narrower than the view (for example 0.6 against
				// 0.75), horizontal scaling is forced so the image fills the view width.
				float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
				float imageViewRatio = (float) image.getMeasuredWidth() / image.getMeasuredHeight();

				image.setImageBitmap(bitmap);
				image.setAlwaysScaleHorizontally(bitmapRatio < imageViewRatio);
				// Resetting after the bitmap and scaling mode are set starts the image from its
				// base scale and translation.
				image.reset();
			}
		});
	}

	// calculates card frame coords on scalled and translated image and returns only the part with the card
	private Bitmap getCroppedBitmap(Bitmap bitmap) {
		Point previewFrameLocationOnScreen = cardScanPreview.getPreviewFrameLocationOnScreen();
		// The screen offset is converted to bitmap pixels by undoing the view translation and then
		// the scale. The width and height divide the frame size by the same scale, so a 400 px
		// frame at scale 2 crops 200 bitmap pixels.
		int left = (int) (-image.getTranslateX() / image.getScale() + previewFrameLocationOnScreen.x / image.getScale());
		int top = (int) (-image.getTranslateY() / image.getScale() + previewFrameLocationOnScreen.y / image.getScale());
		int width = (int) (cardScanPreview.getPreviewFrameWidth() / image.getScale());
		int height = (int) (cardScanPreview.getPreviewFrameHeight() / image.getScale());
		return Bitmap.createBitmap(bitmap, left, top, width, height);
	}

	private void showInfoDialog() {
		// The hint is shown once until the user presses either button; dismissing it in any other
		// way leaves the flag unset, so it appears again on the next preview.
		if (!PropertiesManager.interactiveDialogInfoShowed(getContext()) && isAdded()) {
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.interactive_scanned_card_dialog_title)
					.setMessage(R.string.interactive_scanned_card_dialog_message)
					.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							PropertiesManager.setInteractiveDialogInfoShowed(getContext(), true);
						}
					})
					.setPositiveButton(R.string.alert_button_login, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							PropertiesManager.setInteractiveDialogInfoShowed(getContext(), true);
							// Going to login abandons the scan: the hosting activity is finished
							// right after the login screen starts.
							startActivity(LoginActivity.prepareIntent(getActivity(), false));
							getActivity().finish();
						}
					})
					.show();
		}
	}

	// CardScanPreviewViewInterface impl

	@Override
	public void onScannedCardSaved(boolean saveSuccessful, final ContactWrapper contact) {
		// A failed save produces no feedback here, and the user stays on the preview.
		if (saveSuccessful) {
			FlurrySendEventHelper.sendCardScanSaveScannedCardClick();
			// These flags ask other screens to reload the contact list and run a sync after the
			// new card is added.
			PropertiesManager.setRefreshContactsList(getApplicationContext(), true);
			PropertiesManager.setPerformSync(getApplicationContext(), true);
			ShHelper.Card.TAG_SCAN_BUSINESS_CARD();

			// Opens the saved contact's details, tagged with the card-scanned source, and closes
			// the scanning screen.
			startActivity(CardDetailsActivity.prepareIntent(
					getApplicationContext(),
					contact,
					true,
					CardDetailsSource.Value.CARD_SCANNED
			));
			getActivity().finish();
		}
	}

	@Override
	public void onScannedCardCancelled() {
		// Undo always restarts the scanner. This screen is kept only when a front is already
		// confirmed, that is, while the back side is being retaken.
		startActivity(CardScannerActivity.prepareIntent(getApplicationContext()));

		if (! presenter.hasFront()) {
			getActivity().finish();
		}
	}

	@Override
	public void askAboutBacksideScan() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2);
		builder.setMessage(getString(R.string.do_you_want_to_scan_backside));
		builder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "Yes" restarts the camera to capture the back, and the next confirmed bitmap is
				// stored as the back side.
				presenter.startBacksideScan();
			}

		});
		builder.setNegativeButton(R.string.alert_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "No" skips the back, so the save uses the bundled default back image.
				presenter.askAboutAccountOrSaveScannedCardAsync();
			}
		});
		ActivityHelper.showDialog(getActivity(), builder.create());
	}

	@Override
	public void askAboutSyncAccount() {
		SelectSyncAccountDialogFragment f = SelectSyncAccountDialogFragment.newInstance(0, true, false);
		// The chooser is shown in the child fragment manager. This fragment implements
		// OnAccountSelectListener, and its onAccountSelect forwards the chosen account to the
		// presenter.
		ActivityHelper.showFragmentDialog(f, getChildFragmentManager());
	}

	// OnAccountSelectListener

	@Override
	public void onAccountSelect(AccountWrapper account) {
		// A null account or the no-sync account leads the presenter to do nothing, so no save is
		// started.
		presenter.setContactAccountAndSaveScannedCardAsync(account);
	}

	@Override
	public void startBacksideScan() {
		// Unlike onScannedCardCancelled, this never finishes the activity, so the presenter keeps
		// the front bitmap.
		startActivity(CardScannerActivity.prepareIntent(getApplicationContext()));
	}

}
