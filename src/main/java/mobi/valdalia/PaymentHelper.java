/*
 * Decides whether the paid feature set is active and steers users toward upgrading. isPaidVersion
 * counts the app as paid when the installed package shares its signature with the pro package or a
 * subscription is active. showBuyPaidVersionDialog shows BuyPaidVersionDialog, whose Yes button
 * launches CreateAccountActivity through goToTutorial and which can also close the calling
 * activity. goToGooglePlay opens the paid app's store page.
 */
package mobi.valdalia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;

import mobi.valdalia.cloud.CreateAccountActivity;

public class PaymentHelper {

    private PaymentHelper() {
    }

    public static boolean isPaidVersion(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // checkSignatures compares the signing certificates of both packages. When the pro package
        // is not installed the result is not SIGNATURE_MATCH, so only an active subscription can
        // make the app paid.
        boolean isPurchased = pm != null && pm.checkSignatures(packageName, "mobi.valdalia.pro") == PackageManager.SIGNATURE_MATCH;
        return isPurchased || PropertiesManager.isSubscriptionActive(context);
    }

    /**
     * The company card state is stored under the contacts pro-features flag; this getter and the
     * setter below read and write that same preference.
     */
    public static boolean hasCompanyCardReceived(Context context) {
        return PropertiesManager.hasContactsProFeaturesUnlocked(context);
    }

    public static void setCompanyCardReceived(Context context, boolean value) {
        PropertiesManager.setContactsProFeaturesUnlocked(context, value);
    }

    /**
     * finishActivity travels in the dialog's arguments and is applied after either button is
     * pressed.
     */
    public static void showBuyPaidVersionDialog(int messageId, boolean finishActivity, FragmentManager fragmentManager) {
        BuyPaidVersionDialog fragment = BuyPaidVersionDialog.newInstance(messageId, finishActivity);
        ActivityHelper.showFragmentDialog(fragment, fragmentManager);
    }

    /**
     * Launch the Google Play application and show the ValdaLia Paid product.
     *
     * @param context the context
     */
    public static void goToGooglePlay(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(VALDALIA_PAID_GOOGLE_PLAY_LINK));
            // NEW_TASK lets the call start an activity from a context that is not an activity.
            // When no app handles the store link, the catch shows a toast instead.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (final Exception e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public static void goToTutorial(Context context) {
        Logger.d("Go to tutorial.....");
        try {
            Intent i = new Intent(CreateAccountActivity.prepareIntent(context, true));
            // Same flag and fallback as goToGooglePlay, so any context can open the account
            // screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (final Exception e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public static class BuyPaidVersionDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

        private static final String MESSAGE = "message";

        private static final String FINISH_ACTIVITY = "finishActivity";

        /**
         * Arguments survive recreation of the fragment, unlike constructor fields, so
         * onCreateDialog and onClick read them back from there.
         */
        public static BuyPaidVersionDialog newInstance(int messageId, boolean finishActivity) {
            Bundle args = new Bundle();
            args.putInt(MESSAGE, messageId);
            args.putBoolean(FINISH_ACTIVITY, finishActivity);
            BuyPaidVersionDialog f = new BuyPaidVersionDialog();
            f.setArguments(args);
            Logger.d("newInstance() call from " + BuyPaidVersionDialog.class.getSimpleName());
            return f;
        }

        @Override
        public AlertDialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.buyPremiumTitle));
            builder.setMessage(getArguments().getInt(MESSAGE));
            builder.setPositiveButton(R.string.alert_button_yes, this);
            builder.setNegativeButton(R.string.alert_button_no, this);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Either button dismisses the dialog; only Yes opens the tutorial. With finishActivity
            // true the host activity also closes, after No as well as Yes. An error in any step is
            // printed and skips the steps after it.
            try {
                boolean finishActivity = getArguments().getBoolean(FINISH_ACTIVITY, false);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    goToTutorial(getApplicationContext());
                }
                ActivityHelper.dismissFragmentDialog(this);
                if (finishActivity && getActivity() != null) {
                    try {
                        getActivity().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The free app's public store link; the paid link below is private and is used only by
     * goToGooglePlay.
     */
    public static final String VALDALIA_FREE_GOOGLE_PLAY_LINK = "market://details?id=mobi.valdalia";

    private static final String VALDALIA_PAID_GOOGLE_PLAY_LINK = "market://details?id=mobi.valdalia.pro";

}
