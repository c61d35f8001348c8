/*
 * Hosts one card-details fragment whose content is chosen from the launching intent built by the
 * prepareIntent factories. showCardDetailsFragment checks in turn for a contact, a QR code
 * message, an http link to a .bc file, a raw byte array and a content or file attachment, and
 * falls back to an empty fragment. Links are fetched by BcFileDownloaderTask behind a progress
 * dialog, optionally after a cloud check on the card id, and the fragment is built once the bytes
 * arrive. onResume rebuilds the fragment unless a scan result or new intent came first, and back
 * navigation returns to PagerActivity unless the card came from a push message.
 */
package mobi.valdalia.cards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Patterns;
import android.view.OrientationEventListener;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.bcb.flurry.params.CardDetailsSource;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.io.FileDownloaderTaskAbstract;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.RotationDetector;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.IsBusinessCardInCloudParameter;
import mobi.valdalia.cloud.IsBusinessCardInCloudResponse;
import mobi.valdalia.model.ContactWrapper;

public class CardDetailsActivity extends BaseFragmentActivity {

    /**
     * Current fragment; stays null until a branch of showCardDetailsFragment or a finished
     * download assigns it, so each use checks for null.
     */
    private CardDetailsFragment fragment;

    private static final String FROM_PUSH_MESSAGE = "fromPushMessage";

    private static final String CARD_ID = "cardId";

    /**
     * Delegates with fromPushMessage false, so goBack returns to PagerActivity.
     */
    public static Intent prepareIntent(Context context, ContactWrapper contact, boolean askAboutAccountIfNotSpecified, CardDetailsSource.Value cardSource) {
        return prepareIntent(context, contact, askAboutAccountIfNotSpecified, false, cardSource);
    }

    public static Intent prepareIntent(Context context, ContactWrapper contact, boolean askAboutAccountIfNotSpecified, boolean fromPushMessage, CardDetailsSource.Value cardSource) {
        final Intent i = new Intent(context, CardDetailsActivity.class);
        // These key names must match the lookups in showCardDetailsFragment and goBack; the
        // contact and the source travel as Serializable extras.
        i.putExtra("contact", contact);
        i.putExtra("askAboutAccountIfNotSpecified", askAboutAccountIfNotSpecified);
        i.putExtra(FROM_PUSH_MESSAGE, fromPushMessage);
        i.putExtra("cardSource", cardSource);
        return i;
    }

    public static Intent prepareIntent(Context context, String qrCodeMessage, CardDetailsSource.Value cardSource) {
        final Intent i = new Intent(context, CardDetailsActivity.class);
        // Whether this message is downloaded, opened externally or shown as card text is decided
        // later in showCardDetailsFragment.
        i.putExtra("QR_CODE_MESSAGE", qrCodeMessage);
        i.putExtra("cardSource", cardSource);
        return i;
    }

    public static Intent prepareIntentWithBcUrl(Context context, String url, boolean forceUpdate, String cardId, CardDetailsSource.Value cardSource) {
        Intent i = new Intent(context, CardDetailsActivity.class);
        // The link goes into the intent data, where hasUrlToBCFile finds it; a non-null cardId
        // makes the downloader ask the cloud about the card first.
        i.setData(Uri.parse(url));
        i.putExtra("forceUpdate", forceUpdate);
        i.putExtra(CARD_ID, cardId);
        i.putExtra("cardSource", cardSource);
        return i;
    }

    public static  Intent prepareIntentWithBytes(Context context, byte[] receivedBytes) {
        Intent i = new Intent(context, CardDetailsActivity.class);
        // No cardSource is stored, so showCardDetailsFragment passes a null source for this
        // intent.
        i.putExtra("RECEIVED_BYTE_ARRAY", receivedBytes);
        return i;
    }

    private OrientationEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.frame);

        // A boolean resource decides the lock, so it can differ between device configurations.
        if (getBoolean(R.bool.cardDetailsLandscapeOnly))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);


        listener = new RotationDetector(this, null);
    }




    @Override
    protected void displayFragment() {
        showCardDetailsFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Logger.d("Config changed");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result sets the flag so the onResume that follows does not rebuild the fragment
        // and drop the scanned data; with no fragment the scan is not delivered anywhere.
        if (requestCode == CardDetailsFragment.SCAN_QR_REQUEST_CODE && resultCode == RESULT_OK) {
            Logger.i("cards details result 1");
            hasResultToConsume = true;
            if (fragment != null) {
                Logger.i("cards details result 2");
                fragment.onQrCodeScanned(data);
            }
        } else {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Set by onActivityResult or onNewIntent and cleared by the next onResume, so exactly one
     * resume skips rebuilding the fragment.
     */
    boolean hasResultToConsume;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent still returns the first intent because setIntent is not called, and the flag
        // keeps the current fragment in place.
        this.hasResultToConsume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean actionNdefDiscovered = NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction());
        Logger.i("ACTION_NDEF_DISCOVERED " + actionNdefDiscovered);
        if (!hasResultToConsume) {
            Logger.i("showing cards details");
            // An NFC launch with Bluetooth off prompts to enable it, and the display call below
            // runs either way.
            if (actionNdefDiscovered && !BTNFCUtils.isBluetoothEnabled()) {
                BTNFCUtils.showEnableBluetoothDialog(getActivity(), true);
            }
            displayFragmentOrShowSqlError();
        }
        hasResultToConsume = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getBcbTheme() {
        // Blue full-screen theme unless the stored theme is DARK, which selects brown.
        int i = R.style.Bcb_Theme_Blue_NoActionBar_Fullscreen;
        switch (PropertiesManager.getBcbTheme(getApplicationContext())) {
            case DARK:
                i = R.style.Bcb_Theme_Brown_NoActionBar_Fullscreen;
                break;
            default:
                break;
        }
        return i;
    }

    private void showCardDetailsFragment() {

        // Read once up front so every branch hands the fragment the same source, which may be
        // null.
        final CardDetailsSource.Value cardSource = (CardDetailsSource.Value) (getIntent().getSerializableExtra("cardSource"));

        if (getIntent().hasExtra("contact")) {
            Logger.i("QWERTY HAS CONTACT");
            ContactWrapper contact = ((ContactWrapper)(getIntent().getSerializableExtra("contact")));
            Logger.i("QWERTY " + contact.toString());
            boolean askAboutAccountIfNotSpecified = (getIntent().getBooleanExtra("askAboutAccountIfNotSpecified", false));
            fragment = CardDetailsFragment.newInstance(contact, askAboutAccountIfNotSpecified, cardSource);
        } else if (getIntent().hasExtra("QR_CODE_MESSAGE")) {
            String qrCodeMessage = (getIntent().getStringExtra("QR_CODE_MESSAGE"));

            // A web URL containing .bc is downloaded as a card, any other web URL is opened with
            // an ACTION_VIEW intent, and anything else goes to the fragment as card text; a URL
            // with .bc matches the first test, so it never reaches the second branch.
            if (Patterns.WEB_URL.matcher(qrCodeMessage).matches() && qrCodeMessage.contains(".bc")) {

                Logger.i("BC WEB URL in QR CODE message recognized " + qrCodeMessage);
                downloadCard(qrCodeMessage);

            } else if (isUrl(qrCodeMessage)) {
                Logger.i("WEB URL in QR CODE message recognized " + qrCodeMessage);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(qrCodeMessage));
                startActivity(i);
                // Finishing leaves no empty details screen behind; fragment is not assigned on
                // this path.
                finish();
            } else {
                Logger.i("CardDetailsFragment.newInstance(qrCodeMessage)");
                fragment = CardDetailsFragment.newInstance(qrCodeMessage, cardSource);
            }
        } else if (hasUrlToBCFile(getIntent())) {
            Logger.w("hasUrlToBCFile");
            downloadCard(getIntent().getDataString());
        } else {
            // Reached only when there is no contact, no QR message and no .bc link in the intent.
            if (getIntent().hasExtra("RECEIVED_BYTE_ARRAY")) {
                byte[] receivedBytes = (byte[]) (getIntent().getByteArrayExtra("RECEIVED_BYTE_ARRAY"));
                fragment = CardDetailsFragment.newInstance(receivedBytes, false, null, cardSource);
            } else {
                // Falls back to reading an attached content or file URI, and to an empty fragment
                // if that yields nothing.
                final byte[] attachmentByteArray = getAttachmentByteArray();
                if (attachmentByteArray != null) {
                    fragment = CardDetailsFragment.newInstance(attachmentByteArray, false, null, cardSource);
                } else {
                    fragment = CardDetailsFragment.newInstance();
                }
            }
        }

        // Download branches leave fragment unassigned here, and BcFileDownloaderTask adds it once
        // the bytes arrive; a failed replacement is printed and the frame left unchanged.
        if (fragment != null) {
            try {
                this.replaceFragment(R.id.frame, fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isUrl(String str) {
        return Patterns.WEB_URL.matcher(str).matches();
    }

    private static boolean hasUrlToBCFile(Intent i) {
        // Requires data that starts with http, so https passes too, and contains .bc anywhere in
        // the string.
        return i.getDataString() != null && i.getDataString().contains(".bc") && i.getDataString().startsWith("http");
    }

    private void downloadCard(String url) {
        Logger.e("data = " + url);

        // The dialog is shown before the task starts so progress updates have somewhere to go;
        // onTaskFinished dismisses it.
        CardDownloadProgressDialogFragment progressDialogFragment = new CardDownloadProgressDialogFragment();
        ActivityHelper.showFragmentDialog(progressDialogFragment, getSupportFragmentManager());
        new BcFileDownloaderTask(url, getApplicationContext(), progressDialogFragment).execute();
    }

    private byte[] getAttachmentByteArray() {
        byte[] result = null;

        // Only content and file schemes are read; a missing URI or any other scheme gives null.
        if (getIntent().getData() != null && getIntent().getData().getScheme() != null) {
            Uri uri = getIntent().getData();
            String scheme = uri.getScheme();
            if ("content".equals(scheme) || "file".equals(scheme)) {
                try {
                    AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(uri, "r");
                    InputStream is = afd.createInputStream();
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int n;
                    byte[] data = new byte[256];
                    // Copies in 256-byte chunks until read returns -1; a 600-byte attachment may
                    // arrive as reads of 256, 256 and 88 bytes.
                    while (-1 != (n = is.read(data))) {
                        baos.write(data, 0, n);
                    }
                    is.close();
                    baos.close();
                    result = baos.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // An open menu is closed first; otherwise the fragment may consume the press, and the
        // activity leaves only when it does not or no fragment exists.
        if (fragment != null && fragment.menuOpened()) {
            fragment.hideMenu();
        } else if (fragment == null || !fragment.onBackPressed()) {
            goBack();
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation skips the fragment's own back handling and leaves at once.
        goBack();
        return true;
    }

    private void goBack() {
        // Cards opened from a push message just finish; otherwise PagerActivity is brought
        // forward, reusing an existing instance through CLEAR_TOP and SINGLE_TOP.
        if (!getIntent().getBooleanExtra(FROM_PUSH_MESSAGE, false)) {
            Intent i = new Intent(getApplicationContext(), PagerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        finish();
    }

    /**
     * Inner class so a finished download can assign the outer fragment and read the launching
     * intent's extras.
     */
    private class BcFileDownloaderTask extends FileDownloaderTaskAbstract {

        /**
         * Update time from the cloud check; stays null when no card id was given and is passed to
         * the fragment as is.
         */
        private Long updateDate;

        private CardDownloadProgressDialogFragment progressDialogFragment;

        public BcFileDownloaderTask(String url, Context context, CardDownloadProgressDialogFragment progressDialogFragment) {
            super(url, context);
            this.progressDialogFragment = progressDialogFragment;
        }

        @Override
        protected void onProgress(long downloaded, long total, long percent) {
            progressDialogFragment.setProgressPercent((int) (percent));
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            final String cloudId = CardDetailsActivity.this.getIntent().getStringExtra(CARD_ID);
            // With a card id the cloud is asked about the card first, and an unsuccessful answer
            // returns null without downloading the file.
            if (cloudId != null) {

                IsBusinessCardInCloudParameter isBusinessCardInCloudParameter = new IsBusinessCardInCloudParameter(cloudId);
                IsBusinessCardInCloudResponse response = CloudDAO.getInstance(CardDetailsActivity.this.getApplicationContext()).isBusinessCardInCloud(isBusinessCardInCloudParameter);

                if (response.isSuccess()) {
                    // Kept so onSuccess can hand the cloud update time to the new fragment.
                    this.updateDate = response.getUpdateDate();
                    return super.doInBackground(params);
                } else {
                    return null;
                }
            } else {
                return super.doInBackground(params);
            }
        }

        @Override
        protected void onSuccess(byte[] result) {
            // An empty download counts as an error; the dialog finishes the activity when
            // dismissed.
            if (result.length > 0) {
                Logger.i("result byte array > 0 show fragment");
                // Both extras come from prepareIntentWithBcUrl; for a link found in a QR message
                // forceUpdate is absent and defaults to false.
                boolean forceUpdate = CardDetailsActivity.this.getIntent().getBooleanExtra("forceUpdate", false);
                final CardDetailsSource.Value cardSource = (CardDetailsSource.Value) (CardDetailsActivity.this.getIntent().getSerializableExtra("cardSource"));
                fragment = CardDetailsFragment.newInstance(result, forceUpdate, updateDate, cardSource);
                if (fragment != null) {
                    try {
                        replaceFragment(R.id.frame, fragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Logger.e("empty result byte array");
                ActivityHelper.showSimpleDialog(CardDetailsActivity.this.getActivity(), R.string.alert_title_error, R.string.error_card_send_message, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CardDetailsActivity.this.finish();
                    }

                });
            }
        }

        @Override
        protected void onFail(Exception e, byte[] result) {
            // A card that the cloud check does not find fails with no exception.
            if (e != null) {
                e.printStackTrace();
            }
            // Dismissing the error closes the activity, since the download produced no card to
            // show.
            ActivityHelper.showSimpleDialog(CardDetailsActivity.this.getActivity(), R.string.alert_title_error, R.string.error_card_send_message, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    CardDetailsActivity.this.finish();
                }

            });
        }

        @Override
        protected void onTaskFinished(byte[] result) {
            // Dismisses the progress dialog shown by downloadCard once the task ends.
            super.onTaskFinished(result);
            ActivityHelper.dismissFragmentDialog(progressDialogFragment);
        }
    }
}
