/*
 * Shows a contact's business-card image in a system overlay while the phone rings, and removes it
 * when the call is answered or ends. onReceive reads the call state from the broadcast extras. On
 * ringing, it removes any earlier overlay and calls createOverlay. That method reduces the number
 * to its national part, looks the contact up through BcbDAO, and adds the view only if the
 * incoming-call setting is on and the contact has a card image. The shown view lives in a static
 * field, so a later broadcast can remove what an earlier one added. ShowOverlayTimer runs
 * createOverlay once after a one-second countdown and writes the same field.
 */
package mobi.valdalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;

import mobi.valdalia.model.ContactWrapper;

public class CallReceiver extends BroadcastReceiver {
    /**
     * The single view currently added to the WindowManager, or null when none is shown.
     */
    private static View overlay;

    private String number;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();

        Logger.i("call receiver");

        if (bundle != null) {
            try {
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                if (state != null) {
                    // States are compared case-insensitively against the TelephonyManager
                    // constants. A state matching none of the three leaves the overlay as it is.
                    if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                        number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                        // Removing first keeps a repeated RINGING broadcast from stacking a second
                        // view on top of the first.
                        if (overlay != null) {
                            removeOverlay(overlay, context);
                            overlay = null;
                        }
                        Logger.e("adding overlay");
                        overlay = createOverlay(number, context);
                    } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                        // OFFHOOK and IDLE both take the overlay down. removeOverlay ignores null,
                        // so these branches are harmless when nothing is shown.
                        removeOverlay(overlay, context);
                        overlay = null;

                    } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        removeOverlay(overlay, context);
                        overlay = null;
                    }
                }
            } catch (Exception e) {
                // Any exception, for example from addView or removeView, is printed and swallowed,
                // so the receiver returns normally.
                e.printStackTrace();
            }
        }

    }

    private static View createOverlay(String phoneNumber, Context context) {
        View overlay = null;
        if (PropertiesManager.getShowCardDuringIncomingCall(context)) {
            // The overlay spans the full width with wrapped height at the top. TYPE_SYSTEM_ALERT
            // places it above other app windows, and the not-focusable and not-touchable flags let
            // touches pass through to the call screen underneath.
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.TOP;

            if (phoneNumber != null) {
                if (!phoneNumber.equals("")) {
                    try {
                        // Parsing with a null region works only for numbers in +-prefixed
                        // international form; for example, +48 600 100 200 becomes 600100200.
                        // Otherwise the exception is printed and the raw number is used for the
                        // lookup.
                        phoneNumber = Long.toString(PhoneNumberUtil.getInstance()
                                .parse(phoneNumber, null)
                                .getNationalNumber());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ContactWrapper contact = null;
                    try {
                        contact = BcbDAO.getInstance(context).
                                getContactByPhoneNumber(phoneNumber);
                    } catch (SQLiteCheckedException e) {
                        e.printStackTrace();
                    }
                    if (contact != null && contact.getCardBitmapUrl() != null) {
                        overlay = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_card_call, null);
                        Logger.i("displaying card for " + contact.getUserNameAndSurname());
                        ImageView image = (ImageView) overlay.findViewById(R.id.image);

                        // The card file named by getCardBitmapUrl is tried first in the
                        // business-cards directory. If it is absent, the code falls back to a file
                        // called "bitmap" inside the contact's own directory.
                        String businessCardsPath = BcbApplication.getNewBusinessCardsDirectory(context);
                        File bitmapFile = new File(businessCardsPath, contact.getCardBitmapUrl());
                        if (!bitmapFile.exists()) {
                            bitmapFile = new File(businessCardsPath + "/" + contact.getDirectoryUrl(), "bitmap");
                        }
                        image.setImageBitmap(BitmapFactory.decodeFile(bitmapFile.getAbsolutePath()));
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        wm.addView(overlay, mParams);
                    }
                }
            }
        }
        // Null when the setting is off, the number is null or empty, or no contact with a card is
        // found. The caller stores this null as "no overlay".
        return overlay;
    }

    /**
     * Only detaches the view. Callers must clear the static field themselves.
     */
    private static void removeOverlay(View overlay, Context context) {
        if (overlay != null) {
            Logger.e("removing overlay");
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(overlay);
        }
    }

    private static final class ShowOverlayTimer extends CountDownTimer {

        private final String phoneNumber;

        private final Context context;

        private ShowOverlayTimer(Context context, String phoneNumber) {
            // Counts down 1000 ms in 100 ms ticks. The ticks do nothing, and only the final
            // callback builds the overlay.
            super(1000, 100);
            this.context = context;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            try {
                overlay = createOverlay(phoneNumber, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
