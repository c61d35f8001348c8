/*
 * Shows a rate-the-app dialog once the app has been launched at least four times and a stored due
 * time has passed. The first check stores a due time three days ahead instead of showing anything.
 * "Later" pushes the due time two days ahead, while "rate now" and "never" disable the dialog for
 * good, and "rate now" also opens the store page. The launch count comes from
 * BcbApplication.incrementAppLaunchCount.
 */
package com.evririo.android.library.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.evririo.android.library.content.CorePropertiesManager;
import com.evririo.android.library.log.Logger;

import mobi.valdalia.R;

public class RateAppDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private static final String APP_NAME = "appName";

    public static void initRateAppDialog(FragmentManager fragmentManager, Context context, String appName)
    {

        // The stored conditions are checked first, and the dialog is created and shown only if
        // they are met.
        boolean shouldShow = shouldShowRateDialog(context);
        if (shouldShow)
        {
            RateAppDialog  fragmentDialog = newInstance(appName);
            ActivityHelper.showFragmentDialog(fragmentDialog, fragmentManager);
        }
    }

    private static boolean shouldShowRateDialog(Context context)
    {
        // For example, with a launch count of 5, rating enabled and the due time an hour in the
        // past, the dialog shows; with a count of 3 it does not, because the count must exceed 3.
        boolean shouldShow = false;

        long launchCount = CorePropertiesManager.getLongValue(context, "APP_LAUNCH_COUNT");

        //after rate disabled automatically
        boolean rateEnabled = CorePropertiesManager.getBooleanValue(context, "APP_RATING_ENABLED", true);


		long lastViewRateDialogTime = CorePropertiesManager.getLongValue(context, "APP_RATE_TIME", 0L);


        long currentTime = System.currentTimeMillis();

        if (lastViewRateDialogTime == 0)
        {
			// 259200000 ms is 3 days, so the very first check only schedules the dialog and
			// returns false.
			lastViewRateDialogTime = currentTime + 259200000L;
			CorePropertiesManager.setLongValue(context, "APP_RATE_TIME", lastViewRateDialogTime);

            return false;
        }
        if (currentTime > lastViewRateDialogTime && rateEnabled && launchCount > 3)
        {
            shouldShow = true;
        }

        return shouldShow;
    }


    /**
     * Static factory method that returns a new instance of RateAppDialog
     *
     * @return - a new instance of RateAppDialog
     */
    public static RateAppDialog newInstance(String appName)
    {
        Bundle args = new Bundle();
        args.putString(APP_NAME, appName);
        RateAppDialog f = new RateAppDialog();
        f.setArguments(args);
        Logger.d("newInstance() call from " + RateAppDialog.class.getSimpleName());
        return f;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The app name passed to newInstance is read back from the fragment arguments and
        // formatted into the title.
        builder.setTitle(getString(R.string.rateAppTitle, getArguments().getString(APP_NAME)));
        builder.setMessage(R.string.rateAppMessage);
        builder.setPositiveButton(R.string.rateAppRateNow, this);
        builder.setNeutralButton(R.string.rateAppRateLater, this);
        builder.setNegativeButton(R.string.rateAppRateNever, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            // Each button updates the stored state before the dialog is dismissed. All three paths
            // end in dismissFragmentDialog, and any exception is only printed.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                disableShowingAppRatingDialog();

                goToGooglePlay(getApplicationContext());
            }
            if (which == DialogInterface.BUTTON_NEUTRAL)
            {
                delayShowingAppRatingDialog(getApplicationContext());
            }
            if (which == DialogInterface.BUTTON_NEGATIVE)
            {
                disableShowingAppRatingDialog();
            }

            ActivityHelper.dismissFragmentDialog(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void goToGooglePlay(Context context)
    {
    	// The market: scheme opens the store listing for this package; if no activity handles it,
    	// the exception is caught and a toast is shown.
    	String googlePlayUrl = "market://details?id=" + context.getPackageName();
        try
        {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl)));
        }
        catch (Exception e)
        {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

	protected void delayShowingAppRatingDialog(Context context)
    {

		CorePropertiesManager.getLongValue(context, "APP_RATE_TIME", 0L);

		long rateDelayTime = System.currentTimeMillis() + 172800000L; // 2days

    	CorePropertiesManager.setLongValue(context, "APP_RATE_TIME", rateDelayTime);
	}

    private void disableShowingAppRatingDialog()
    {
    	// Clears the flag that shouldShowRateDialog checks, so the dialog does not appear again.
    	CorePropertiesManager.setBooleanValue(getActivity().getApplicationContext(), "APP_RATING_ENABLED", false);
    }
}
