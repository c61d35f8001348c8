/*
 * Base fragment that lets the user save a card to the card holder and runs that save as a chain of
 * asynchronous tasks. prepareDialog shows a one-option list and a yes/no confirmation, and a yes
 * calls downloadCard. downloadCard shows a progress dialog and starts BcFileDownloaderTask.
 * Non-empty bytes from that download go to onByteArrayReceived, which checks the free-version
 * contact limit before CardByteArrayToFileConverterTask writes them to a file.
 * LoadReceivedCardTask then parses that file and inserts the result as a contact. The inner task
 * classes are non-static, so each callback reaches the fragment's activity, child fragment manager
 * and application context, and most failure paths end in the same error dialog.
 */
package mobi.valdalia.beacon;

import android.content.Context;
import android.content.DialogInterface;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.io.FileDownloaderTaskAbstract;
import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.wysiwyg.LoadCardTask;
import com.evririo.internal.wysiwyg.model.CardLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.PaymentHelper;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cards.ByteArrayToFileConverter;
import mobi.valdalia.cards.CardDetailsFragment;
import mobi.valdalia.cards.CardDownloadProgressDialogFragment;
import mobi.valdalia.cards.CardOptions;
import mobi.valdalia.model.ContactWrapper;

public abstract class BeaconFragment extends BaseFragment {

    /**
     * url and cloudId are final because the two nested click listeners capture them and pass them
     * unchanged to downloadCard once the user confirms.
     */
    protected void prepareDialog(final String url, final String cloudId) {
        // The adapter and the click listener share this list, so the row index 'which' maps
        // straight back to an option; with one entry, row 0 is SAVE_TO_CARD_HOLDER.
        final List<CardOptions> items = new ArrayList<>();

        items.add(CardOptions.SAVE_TO_CARD_HOLDER);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CardOptionsAdapter adapter = new CardOptionsAdapter(getActivity(), items);
        builder.setTitle(R.string.select_action);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CardOptions option = items.get(which);
                if (option == CardOptions.SAVE_TO_CARD_HOLDER) {
                    // This second builder shadows the outer one and only asks for confirmation;
                    // choosing no closes it without downloading.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.select_action).setMessage(R.string.save_from_beacon_question)
                            .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadCard(url, cloudId);
                                }
                            }).setNegativeButton(R.string.alert_button_no, null).show();
                }
            }
        });
        // Cancel only closes the list dialog; no task has been started at this point.
        builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.dismissDialog(dialog);
            }
        });

        builder.show();
    }

    protected void downloadCard(String url, String cloudId) {
        Logger.e("data = " + url);
        CardDownloadProgressDialogFragment downloadProgressDialogFragment = new CardDownloadProgressDialogFragment();
        // The progress dialog is shown before the task starts, so onProgress already has a dialog
        // to update.
        ActivityHelper.showFragmentDialog(downloadProgressDialogFragment, getChildFragmentManager());
        new BcFileDownloaderTask(url, cloudId, getApplicationContext(), downloadProgressDialogFragment).execute();
    }

    /**
     * Download task that mirrors progress into the dialog fragment, hands the downloaded bytes to
     * onByteArrayReceived and closes the dialog in onTaskFinished.
     */
    private class BcFileDownloaderTask extends FileDownloaderTaskAbstract {

        private CardDownloadProgressDialogFragment progressDialogFragment;
        private String cloudId;

        public BcFileDownloaderTask(String url, String cloudId, Context context,
                                    CardDownloadProgressDialogFragment progressDialogFragment) {
            super(url, context);
            this.cloudId = cloudId;
            this.progressDialogFragment = progressDialogFragment;
        }

        @Override
        protected void onProgress(long downloaded, long total, long percent) {
            // The percentage arrives as a long and is narrowed to int for the dialog's setter.
            progressDialogFragment.setProgressPercent((int) percent);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            // Only delegates; the download itself is done by the superclass.
            return super.doInBackground(params);
        }

        @Override
        protected void onSuccess(byte[] result) {
            // A zero-length body counts as a failed send, so the error dialog is shown instead of
            // starting the conversion; the dismiss listener does nothing.
            if (result.length > 0) {
                Logger.i("result byte array > 0 show fragment");
                onByteArrayReceived(result);
            } else {
                Logger.e("empty result byte array");
                ActivityHelper.showSimpleDialog(BeaconFragment.this.getActivity(), R.string.alert_title_error,
                        R.string.error_card_send_message, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });

            }
        }

        @Override
        protected void onFail(Exception e, byte[] result) {
            e.printStackTrace();
            ActivityHelper.showSimpleDialog(BeaconFragment.this.getActivity(), R.string.alert_title_error, R.string.error_card_send_message);
        }

        @Override
        protected void onTaskFinished(byte[] result) {
            // The progress dialog is closed here rather than in onSuccess or onFail; onSuccess has
            // already run by this point, so the conversion can be under way when the dialog
            // disappears.
            super.onTaskFinished(result);

            ActivityHelper.dismissFragmentDialog(progressDialogFragment);
        }
    }

    /**
     * Writes the received bytes to a file and, on success, passes that file to
     * LoadReceivedCardTask; each failure hook hides the activity indicator and shows the
     * send-error dialog.
     */
    private class CardByteArrayToFileConverterTask extends ByteArrayToFileConverter {

        public CardByteArrayToFileConverterTask(Context c) {
            super(c);
        }

        @Override
        public void onSuccess(File result) {
            Logger.e("success " + result.getAbsolutePath());

            // The loader gets the application context and forceUpdate false.
            LoadReceivedCardTask loadReceivedCardTask = new LoadReceivedCardTask(BcbApplication.getApplication(), false);
            loadReceivedCardTask.execute(result);
        }
        @Override
        public void onException(Exception e) {
            super.onException(e);

            // The exception may be null, so it is only printed when present.
            if (e != null) {
                e.printStackTrace();
            }
            ActivityHelper.hideActivityIndicator();
            ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.error_card_send_message);
        }
        @Override
        public void onInsufficientStorage(IOException e) {
            // The insufficient-storage dialog needs the activity, so it is only shown while the
            // fragment is attached; otherwise the error is dropped.
            if (isAdded()) {
                FileManager.showInsufficientStorageDialog(getActivity(), true);
            }
        }
        @Override
        public void onFail(File result) {
            super.onFail(result);

            Logger.e("CardByteArrayToFileConverterTask error");
            ActivityHelper.hideActivityIndicator();
            ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.error_card_send_message);
        }
    }

    /**
     * Gate between the download and the conversion. Any one of three conditions lets the bytes
     * through: a paid version, a received company card, or fewer than 30 stored contacts.
     * Otherwise the buy dialog is shown and the bytes are discarded. A database error while
     * counting contacts shows the SQLite error dialog.
     */
    public void onByteArrayReceived(byte[] result) {

        try {
            Context appContext = getApplicationContext();
            Integer contactCount = BcbDAO.getInstance(appContext).getContactsCount(false);

            // Example: on the free version with no company card, 29 contacts passes (29 < 30),
            // while 30 contacts falls to the buy-paid-version dialog.
            if (PaymentHelper.isPaidVersion(appContext) || PaymentHelper.hasCompanyCardReceived(appContext) || contactCount < 30) {

                // Null or empty bytes are silently ignored even after the limit check passes.
                if (result != null && result.length > 0) {

                    CardByteArrayToFileConverterTask converterTask = new CardByteArrayToFileConverterTask(BcbApplication.getApplication());
                    converterTask.execute(result);
                }
            } else {
                PaymentHelper.showBuyPaidVersionDialog(R.string.free_version_max_contacts_message, true,
                        getChildFragmentManager());
            }

        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
            BcbDAO.showSQLiteErrorDialog(getActivity());
        }
    }

    /**
     * Parses the saved card file into a CardLayout and a ContactWrapper. On success it prepares
     * the wrapper as a received, already-synced contact and inserts it; on failure it shows an
     * error dialog or an update-app dialog.
     */
    private class LoadReceivedCardTask extends LoadCardTask {

        public LoadReceivedCardTask(Context context, boolean forceUpdate) {
            super(context, forceUpdate);
        }

        @Override
        public void onSuccess(CardLayout cardLayout, ContactWrapper cardLayoutWrapper, boolean hasToUpdate) {

            // A null wrapper means there is nothing to store, so the host activity is simply
            // finished.
            if (cardLayoutWrapper != null) {
                // The contact is marked as locally changed and stamped with the current time in
                // milliseconds.
                cardLayoutWrapper.setLocalChanges(true);
                cardLayoutWrapper.setLocalUpdateDate(System.currentTimeMillis());

                Context context = getApplicationContext();
                // The default account is only assigned when the user is not asked each time and a
                // default id above zero exists; otherwise the account id stays as loaded. Example:
                // default id 0 leaves it unchanged.
                if (!PropertiesManager.getAlwaysAskAboutSyncAccount(context)
                        && PropertiesManager.getDefaultAccountId(context) > 0) {
                    cardLayoutWrapper.setAccountId(PropertiesManager.getDefaultAccountId(context));
                }

                // A received card is stored as someone else's card that was neither scanned nor
                // read by OCR.
                cardLayoutWrapper.setOwner(false);
                cardLayoutWrapper.setScanned(false);
                cardLayoutWrapper.setOcr(false);

                // The refresh and sync flags are set before the insert, so they stay set even if
                // the insert below fails.
                PropertiesManager.setRefreshContactsList(getApplicationContext(), true);

                PropertiesManager.setPerformSync(context, true);

                try {
                    // The status is set before insertion so the stored row already carries it.
                    cardLayoutWrapper.setSyncStatus("SYNCED");
                    BcbDAO.getInstance(BcbApplication.getApplication()).insertContact(cardLayoutWrapper, false, false);
                } catch (SQLiteCheckedException e) {
                    e.printStackTrace();
                    //Show Dialog with information about problem and finish activity after dialog dismiss event
                    AlertDialog alertDialog = BcbDAO.getSQLiteErrorDialog(getActivity());
                    // The error dialog can be null; in that case no dismiss listener is attached
                    // and the activity is not finished from here.
                    if (alertDialog != null) {
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        });
                    }
                    ActivityHelper.showDialog(getActivity(), alertDialog);
                }
            } else {
                getActivity().finish();
            }

        }

        @Override
        public void onFail(CardLayout result, ContactWrapper errorObject) {
            Logger.e("LoadReceivedCardTask error");
            ActivityHelper.hideActivityIndicator();
            ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.error_card_send_message);
        }

        @Override
        public void onException(Exception e, boolean hasToUpdate) {

            if (e != null) {
                e.printStackTrace();
            }
            ActivityHelper.hideActivityIndicator();
            // hasToUpdate selects the update-app dialog instead of the generic send error.
            if (hasToUpdate) {
                //Need to update Application
                ActivityHelper.showFragmentDialog(CardDetailsFragment.UpdateAppDialog.newInstance(), getChildFragmentManager());
            } else {
                ActivityHelper.showSimpleDialog(getActivity(), R.string.alert_title_error, R.string.error_card_send_message);
            }

        }
    }
}
