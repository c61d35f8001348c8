/*
 * Opens the beacon settings screen. SettingsBeaconsFragment is added only when there is no saved
 * state, so recreation reuses the fragment the manager restored instead of stacking a second one.
 */
package mobi.valdalia.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;

import mobi.valdalia.R;

/** Hosts SettingsBeaconsFragment in the shared frame layout. */
public class SettingsBeaconsActivity extends BaseFragmentActivity {

    public static Intent prepareIntent(Context context) {
        return new Intent(context, SettingsBeaconsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        if (savedInstanceState == null) {
            displayFragment();
        }
    }

    @Override
    protected void displayFragment() {
        replaceFragment(R.id.frame, SettingsBeaconsFragment.newInstance());
    }

    @Override
    public boolean onNavigateUp() {
        // Returning true marks up as handled once this screen has closed.
        finish();
        return true;
    }
}
