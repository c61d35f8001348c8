/*
 * An Activity that shows the caller's business card over a transparent, non-interactive window,
 * even above the lock screen. It is started through prepareIntent with the incoming number.
 * onCreate repeats CallReceiver's steps: it normalizes the number, looks up the contact through
 * BcbDAO, and finds the card file with the same directory fallback. When no contact with a card is
 * found, no content view is set, so only the transparent window exists. Any exception during setup
 * is printed, not rethrown.
 */
package mobi.valdalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.log.Logger;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;

import mobi.valdalia.model.ContactWrapper;

public class CardCallActivity extends Activity {

    private static final String PHONE_NUMBER = "phoneNumber";

    /**
     * Set in onCreate and cleared in finish and onDestroy, so getInstance returns null when no card
     * screen is open.
     */
    private static CardCallActivity activity;

    public static CardCallActivity getInstance() {
        return activity;
    }

    public static Intent prepareIntent(Context context, String phoneNuber) {
        Intent i = new Intent(context, CardCallActivity.class);
        // NEW_TASK allows starting from a non-Activity context such as a receiver, and CLEAR_TASK,
        // which takes effect with it, empties the task first. NO_HISTORY finishes the activity
        // once the user leaves it. SINGLE_TOP routes a repeat launch to onNewIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.putExtra(PHONE_NUMBER, phoneNuber);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            Logger.i("cardcall oncreate");

            // These window flags are added before super.onCreate and before any content is set.
            // The window never takes focus or touches, and it shows over the lock screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            super.onCreate(savedInstanceState);
            // Assigned after super.onCreate. The BcbDAO lookup below uses this reference as its
            // context.
            activity = this;

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            String phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
            if (phoneNumber != null) {
                if (!phoneNumber.equals("")) {
                    try {
                        // Same normalization as in CallReceiver: only +-prefixed numbers parse,
                        // and on failure the raw string is kept.
                        phoneNumber = Long.toString(PhoneNumberUtil.getInstance()
                                .parse(phoneNumber, null)
                                .getNationalNumber());

                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                    // A lookup exception here goes to the outer catch, which skips the layout
                    // entirely.
                    ContactWrapper contact = BcbDAO.getInstance(activity)
                            .getContactByPhoneNumber(phoneNumber);
                    if (contact != null && contact.getCardBitmapUrl() != null) {
                        setContentView(R.layout.activity_card_call);
                        Logger.i("displaying card for " + contact.getUserNameAndSurname());
                        ImageView image = (ImageView) findViewById(R.id.image);

                        String businessCardsPath = BcbApplication
                                .getNewBusinessCardsDirectory(getApplicationContext());
                        File bitmapFile = new File(businessCardsPath, contact.getCardBitmapUrl());
                        if (!bitmapFile.exists()) {
                            bitmapFile = new File(businessCardsPath + "/" + contact.getDirectoryUrl()
                                    , "bitmap");
                        }
                        image.setImageBitmap(BitmapFactory.decodeFile(bitmapFile.getAbsolutePath()));

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs. The card stays the one built in onCreate, and getIntent keeps returning the
        // first intent because setIntent is not called.
        super.onNewIntent(intent);

        Logger.i("cardcall onNewIntent");

    }

    @Override
    public void finish() {
        super.finish();
        // Cleared unconditionally, so getInstance returns null as soon as finishing starts.
        activity = null;
    }

    @Override
    protected void onDestroy() {
        // The identity check keeps an older instance being destroyed from wiping the reference to
        // a newer one.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
}
