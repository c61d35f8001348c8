/*
 * Opens the login screen. prepareIntent stores the from-tutorial flag as an extra, and
 * displayFragment reads it back, defaulting to false, to build LoginFragment in the frame on first
 * creation. Activity results are also handed to LinkedIn's LISessionManager after the base class
 * has seen them.
 */
package mobi.valdalia.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.linkedin.platform.LISessionManager;

import mobi.valdalia.R;

/** Hosts LoginFragment; the extra records whether the screen was opened from the tutorial. */
public class LoginActivity extends BaseFragmentActivity {

    private static final String T_KEY = "fromTutorial";

    public static Intent prepareIntent(Context context, boolean fromTutorial) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(T_KEY, fromTutorial);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        // On re-creation the restored fragment is kept instead of being replaced.
        if (savedInstanceState == null) {
            displayFragment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    protected void displayFragment() {
        replaceFragment(R.id.frame, LoginFragment.newInstance(getIntent().getBooleanExtra(T_KEY, false)));
    }
}
