/*
 * Static helpers that check whether the device has NFC or Bluetooth LE hardware and whether those
 * radios are switched on, and that show a yes/no dialog sending the user to a system settings
 * screen when a radio is off. The one-argument dialog methods delegate with finishOnCancel set to
 * false. The Bluetooth and NFC dialogs are built the same way and differ only in their message and
 * the settings action they launch.
 */
package com.evririo.internal.nfc.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;

import mobi.valdalia.R;

public class BTNFCUtils {
	/**
	 * The private constructor stops instances from being made, so the class is used only through
	 * its static methods.
	 */
	private BTNFCUtils() {}
	
	public static void showEnableBluetoothDialog(final Activity activity) {
		showEnableBluetoothDialog(activity, false);
	}	

	public static void showEnableBluetoothDialog(final Activity activity, final boolean finishOnCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface alertDialog, int which) {
				ActivityHelper.dismissDialog(alertDialog);
				// The dialog is dismissed before the launch, so if startActivity throws, for
				// example because no activity handles the settings action, the exception is
				// printed and the user stays on the calling screen.
				try {
					Intent intentBluetooth = new Intent();
					intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
					activity.startActivity(intentBluetooth);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.setNegativeButton(R.string.alert_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface alertDialog, int which) {
				ActivityHelper.dismissDialog(alertDialog);
				// When finishOnCancel is true, choosing No also finishes the calling activity.
				if (finishOnCancel)
					activity.finish();
			}
		});

		builder.setMessage(R.string.bluetooth_disabled_error_message);
		AlertDialog alertDialog = builder.create();
		// This overrides the builder's setCancelable(true): with back-press and outside-touch
		// cancelling both off, only the Yes or No button closes the dialog.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		ActivityHelper.showDialog(activity, alertDialog);
	}	

	public static void showEnableNfcDialog(final Activity activity) {
		showEnableNfcDialog(activity, false);
	}	

	public static void showEnableNfcDialog(final Activity activity, final boolean finishOnCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface alertDialog, int which) {
				ActivityHelper.dismissDialog(alertDialog);
				try {
					Intent intentBluetooth = new Intent();
					// NFC opens the general wireless settings screen rather than a dedicated NFC
					// screen.
					intentBluetooth.setAction(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					activity.startActivity(intentBluetooth);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.setNegativeButton(R.string.alert_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface alertDialog, int which) {
				ActivityHelper.dismissDialog(alertDialog);
				if (finishOnCancel)
					activity.finish();
			}
		});

		builder.setMessage(R.string.nfc_disabled_error_message);
		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		ActivityHelper.showDialog(activity, alertDialog);
	}	

	public static boolean isNfcAvailable(Context context) {
		// Reports only whether the hardware feature exists, not whether NFC is on; isNfcEnabled
		// checks that.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
	}

	public static boolean isBtLeAvailable(Context context) {
		boolean available = false;
		try {
			// A NullPointerException, such as from a null context, is printed and the method
			// returns false instead of throwing.
			available = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return available;
	}

	public static boolean isBluetoothEnabled() {
		// A null default adapter means the device has no Bluetooth, which is reported as not
		// enabled.
		return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	public static boolean isNfcEnabled(Context context) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		// A null adapter means no NFC hardware, which is reported as not enabled.
		return adapter != null && adapter.isEnabled();
	}
}
