/*
 * Lists the ways a card can be shared, each tied to a string resource that getTitleResId returns
 * as its display title; declaration order sets each constant's ordinal.
 */
package mobi.valdalia.cards;

import mobi.valdalia.R;

public enum ShareType {
    SEND_NFC(R.string.send_by_nfc),
    SEND_BT(R.string.send_by_bluetooth),
    SAVE_B(R.string.save_on_beacon),
    GENERATE_QR(R.string.generate_qr_with_link),
    SCAN_QR(R.string.scan_qr_code),
    SHARE_WHATSAPP(R.string.share_whats_app),
    SEND_SMS(R.string.send_by_sms),
    SEND_MAIL(R.string.send_by_email),
    SEND_MAIL_MULTI(R.string.send_by_email_multiple_recipients);

    private int titleResId;

    ShareType(int titleResId) {
        this.titleResId = titleResId;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
