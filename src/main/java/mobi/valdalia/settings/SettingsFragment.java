/*
 * Builds the main settings screen from stored preferences and saves each change back.
 * onActivityCreated sets the incoming-call switch, theme preview and version label and wires the
 * theme, beacon-config and nearby-beacon rows. When Bluetooth LE is missing it hides the beacon
 * rows. When logged in it fetches account data, and on success showContent reveals the sync
 * switches and, if there are accounts, a default-sync-account spinner. All switches share
 * onCheckedChanged, which tells them apart by view id, stores the value and sends an analytics
 * event.
 */
package mobi.valdalia.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.network.EmptyParameter;
import com.evririo.internal.nfc.bluetooth.BTNFCUtils;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

import mobi.valdalia.R;
import mobi.valdalia.SelectThemeDialogFragment;
import mobi.valdalia.beacon.service.BeaconsMonitoringService;
import mobi.valdalia.cloud.GetMyAccountDataTaskAbstract;
import mobi.valdalia.cloud.SelectSyncAccountArrayAdapter;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.cloud.model.CloudUserResponse;

/**
 * The fragment itself is the checked-change listener for every switch, so adding one means adding
 * an id branch in onCheckedChanged.
 */
public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance retention is used only at top level, because the platform rejects
        // setRetainInstance for fragments nested in another fragment.
        setRetainInstance(getParentFragment() == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context context = getApplicationContext();
        FlurrySendEventHelper.sendSettingsScreen();

        SwitchButton showCardDuringIncomingCallCheckBox = (SwitchButton) findViewById(R.id.showCardDuringIncomingCallCheckbox);
        final boolean showCardDuringIncomingCall = PropertiesManager.getShowCardDuringIncomingCall(context);
        // The stored value is set before the listener is attached, so filling in the switch does
        // not save the value again or send an event.
        showCardDuringIncomingCallCheckBox.setChecked(showCardDuringIncomingCall);
        showCardDuringIncomingCallCheckBox.setOnCheckedChangeListener(this);

        findViewById(R.id.select_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectThemeDialog();
            }
        });


        // Without BLE the beacon label and both beacon rows are hidden and get no click listeners.
        if (!BTNFCUtils.isBtLeAvailable(getActivity()))   {
            findViewById(R.id.beacon_label_container).setVisibility(View.GONE);
            findViewById(R.id.beacon_config).setVisibility(View.GONE);
            findViewById(R.id.nearby_beacons).setVisibility(View.GONE);
        } else {
            findViewById(R.id.beacon_config).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBeaconConfigActivity();
                }
            });
            findViewById(R.id.nearby_beacons).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectBeaconsNotifications();
                }
            });
        }



        ImageView themePreview = (ImageView) findViewById(R.id.theme_preview);
        // Only LIGHT and DARK set a preview; any other theme value leaves the image as the layout
        // defines it.
        switch (PropertiesManager.getBcbTheme(context)) {
            case LIGHT:
                themePreview.setImageResource(R.drawable.bcb_theme_light);
                break;
            case DARK:
                themePreview.setImageResource(R.drawable.bcb_theme_dark);
                break;
        }

        TextView version = (TextView) findViewById(R.id.version);
        version.setText(BcbApplication.getVersionName(context));

        // The sync switches and account spinner stay hidden unless the user is logged in and the
        // fetch succeeds.
        if (PropertiesManager.isLoggedIn(context)) {
            executeGetMyAccountDataTask();
        }

    }

    private void showSelectBeaconsNotifications() {
        // A one-element array lets the anonymous listeners change the selection they share. It
        // starts at the stored notification option.
        final int[] selectedItem = {PropertiesManager.getBeaconNotificationProperty(getActivity())};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.beacons_show_nearby_beacons_notifications);
        builder.setSingleChoiceItems(R.array.beacon_notifications_options, selectedItem[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping a row only records it; nothing is saved until OK.
                selectedItem[0] = which;
            }
        });
        builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After saving, the monitoring service is stopped and started again, so its new
                // start comes after the new option is stored.
                PropertiesManager.setBeaconNotificationProperty(getActivity(), selectedItem[0]);
                getActivity().stopService(new Intent(getActivity(), BeaconsMonitoringService.class));
                getActivity().startService(new Intent(getActivity(), BeaconsMonitoringService.class));
            }
        });
        // Cancel just dismisses, and the stored option stays as it was.
        builder.setNegativeButton(R.string.alert_button_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startBeaconConfigActivity() {
        Intent intent = SettingsBeaconsActivity.prepareIntent(getActivity());
        startActivity(intent);
    }

    private void showSelectThemeDialog() {
        // The child fragment manager ties the theme dialog to this fragment rather than to the
        // activity.
        ActivityHelper.showFragmentDialog(SelectThemeDialogFragment.newInstance(), getChildFragmentManager());
    }

    private void executeGetMyAccountDataTask() {
        new GetMyAccountData(getActivity()).execute(new EmptyParameter());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.showCardDuringIncomingCallCheckbox) {
            PropertiesManager.setShowCardDuringIncomingCall(getApplicationContext(), isChecked);
            FlurrySendEventHelper.sendSettingsShowCardOnIncomingCallClick(isChecked);
        } else if (buttonView.getId() == R.id.sync_cards_on_wifi) {
            PropertiesManager.setSyncOnWifiOnly(getApplicationContext(), isChecked);
            FlurrySendEventHelper.sendSettingsSyncCardOnWifiOnlyClick(isChecked);
        } else if (buttonView.getId() == R.id.always_ask_about_sync_account) {
            PropertiesManager.setAlwaysAskAboutSyncAccount(getApplicationContext(), isChecked);
            FlurrySendEventHelper.sendSettingsAlwaysAskAboutSyncAccountClick(isChecked);
        }
    }


    /**
     * AsyncTasks
     */
    private class GetMyAccountData extends GetMyAccountDataTaskAbstract {

        public GetMyAccountData(Activity activity) {
            super(activity);
        }

        @Override
        public void onSuccess(CloudUserResponse result) {
            // The fetch may return after the fragment has been detached, and showContent looks up
            // views, so the result is dropped then.
            if (isAdded()) {
                showContent(result);
            }
        }
    }

    /**
     * Each sync switch gets its stored value before its listener, as in onActivityCreated, and is
     * then made visible along with its label.
     */
    private void showContent(CloudUserResponse result) {
        SwitchButton syncOnWifiOnlyCheckBox = (SwitchButton) findViewById(R.id.sync_cards_on_wifi);
        final boolean syncOnWifiOnly = PropertiesManager.getSyncOnWifiOnly(getApplicationContext());
        syncOnWifiOnlyCheckBox.setChecked(syncOnWifiOnly);
        syncOnWifiOnlyCheckBox.setOnCheckedChangeListener(this);
        syncOnWifiOnlyCheckBox.setVisibility(View.VISIBLE);
        findViewById(R.id.wifi_sync_text).setVisibility(View.VISIBLE);

        SwitchButton alwaysAskAboutSyncAccountCheckBox = (SwitchButton) findViewById(R.id.always_ask_about_sync_account);
        final boolean alwaysAskAboutSyncAccount = PropertiesManager.getAlwaysAskAboutSyncAccount(getApplicationContext());
        alwaysAskAboutSyncAccountCheckBox.setChecked(alwaysAskAboutSyncAccount);
        alwaysAskAboutSyncAccountCheckBox.setOnCheckedChangeListener(this);
        alwaysAskAboutSyncAccountCheckBox.setVisibility(View.VISIBLE);
        findViewById(R.id.ask_sync_text).setVisibility(View.VISIBLE);

        // The spinner lists admin accounts, then employee accounts, then the personal account, and
        // skips any group that is null.
        if (result.getAllAccounts().size() > 0) {
            findViewById(R.id.default_sync_account_label).setVisibility(View.VISIBLE);
            final Spinner spinner = (Spinner) findViewById(R.id.default_sync_account);
            spinner.setVisibility(View.VISIBLE);
            ArrayList<AccountWrapper> accounts = new ArrayList<AccountWrapper>();
            if (result.getAdminAccounts() != null) {
                accounts.addAll(result.getAdminAccounts());
            }
            if (result.getEmployeeAccounts() != null) {
                accounts.addAll(result.getEmployeeAccounts());
            }
            if (result.getPersonalAccount() != null) {
                accounts.add(result.getPersonalAccount());
            }
            final SelectSyncAccountArrayAdapter adapter = new SelectSyncAccountArrayAdapter(getActivity(), accounts, false);

            // Preselects the stored default. Example: stored id 42 belonging to the third listed
            // account selects position 2. The loop stops at the first match, and with no match no
            // selection is set here.
            final long defaultAccountId = PropertiesManager.getDefaultAccountId(getApplicationContext());
            spinner.setAdapter(adapter);
            for (int i = 0; i < accounts.size(); i++) {
                AccountWrapper account = accounts.get(i);
                if (account.getAccountId().longValue() == defaultAccountId) {
                    spinner.setSelection(i);
                    break;
                }
            }
            // Each selection marks that row in the adapter and saves its account id as the new
            // default.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    adapter.setSelected(position);
                    adapter.notifyDataSetChanged();
                    AccountWrapper account = (AccountWrapper) adapter.getItem(position);
                    PropertiesManager.setDefaultAccountId(getApplicationContext(), account.getAccountId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

}
