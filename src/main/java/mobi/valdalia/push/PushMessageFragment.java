/*
 * Shows a pushed text message and, when its arguments name a card found in the local database, a
 * preview image of that card that opens card details on tap. Callers build the Bundle with
 * createArguments and pass it to newInstance. onCreate reads the message and looks up the contact,
 * and onActivityCreated fills the views inflated in onCreateView. The message and contact fields
 * carry state from onCreate to the display methods.
 */
package mobi.valdalia.push;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.android.common.imageloader.ImageDownloader;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cards.CardDetailsActivity;
import mobi.valdalia.model.ContactWrapper;

public class PushMessageFragment extends BaseFragment {

  /**
   * Bundle keys shared by createArguments and onCreate; both must agree.
   */
  private static final String MESSAGE = "message";
  private static final String CARD_ID = "cardId";
  private String message;
  private ContactWrapper contact;

  public static PushMessageFragment newInstance(Bundle arguments) {
    PushMessageFragment fragment = new PushMessageFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  public static Bundle createArguments(String cardId, String message) {
    Bundle arguments = new Bundle();
    arguments.putString(CARD_ID, cardId);
    arguments.putString(MESSAGE, message);
    return arguments;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only a top-level fragment asks to be retained, because Android refuses to retain a fragment
    // nested in another fragment.
    setRetainInstance(getParentFragment() == null);

    // A missing Bundle or key becomes the empty string, so the text view is never given null.
    message = getArguments() != null ? getArguments().getString(MESSAGE, "") : "";
    String cardId = getArguments() != null ? getArguments().getString(CARD_ID, "") : "";
    // With an empty card id, or a failed lookup below, contact stays null; getBitmapFile then
    // returns null and the preview image is hidden.
    if (!cardId.isEmpty()) {
      try {
        contact = BcbDAO.getInstance(getApplicationContext())
            .getContactByCardId(cardId);
      } catch (SQLiteCheckedException e) {
        // A database failure is only printed; the fragment still shows the message without a
        // preview.
        e.printStackTrace();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_push_message, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Runs here rather than in onCreate because the views from onCreateView exist by this point.
    showMessage();
    showBusinessCardPreview();
  }

  private void showMessage() {
    TextView text = (TextView) findViewById(R.id.text);
    text.setText(message);
  }

  private void showBusinessCardPreview() {
    ImageView image = (ImageView) findViewById(R.id.image);
    image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The image is hidden whenever contact is null, so a tap can only reach this with a loaded
        // contact.
        startActivity(CardDetailsActivity.prepareIntent(getApplicationContext(), contact, true,
            true, CardDetailsSource.Value.CARD_RECEIVED_FROM_PUSH));
      }
    });

    File bitmapFile = getBitmapFile();

    // bitmapFile is null exactly when contact is null, because getBitmapFile always assigns a file
    // once a contact exists.
    if (bitmapFile != null) {
      ImageDownloader.downloadImage("file:/" + bitmapFile.getAbsolutePath(), image,
          getDisplayImageOptions(), getApplicationContext());
    } else {
      image.setVisibility(View.GONE);
    }
  }

  /**
   * First tries the card's own bitmap name in the new-cards directory and, if that file is absent,
   * falls back to a file named "bitmap" inside the card's directory. The fallback is not checked
   * for existence. For example, with directory "/d", a missing "x.png" and directoryUrl "c1", the
   * result is "/d/c1/bitmap".
   */
  private File getBitmapFile() {
    File fileBitmap = null;
    if (contact != null) {
      String businessCardsPath = BcbApplication.getNewBusinessCardsDirectory(getApplicationContext());

      fileBitmap = new File(businessCardsPath, contact.getCardBitmapUrl());
      if (!fileBitmap.exists()) {
        fileBitmap = new File(businessCardsPath + "/" + contact.getDirectoryUrl(), "bitmap");
      }
    }
    return fileBitmap;
  }

  /**
   * Copies the default loader options, then decodes at a power-of-two reduced size and turns off
   * disc and memory caching, so each display reads the file again. SimpleBitmapDisplayer sets the
   * bitmap with no animation.
   */
  protected DisplayImageOptions getDisplayImageOptions() {
    DisplayImageOptions.Builder displayImageOptions = new DisplayImageOptions.Builder()
        .cloneFrom(ImageDownloader.getDefaultOptions());
    displayImageOptions.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);

    displayImageOptions.cacheOnDisc(false);
    displayImageOptions.cacheInMemory(false);
    displayImageOptions.displayer(new SimpleBitmapDisplayer());
    return displayImageOptions.build();
  }

}
