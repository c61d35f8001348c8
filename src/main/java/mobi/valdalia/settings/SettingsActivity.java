/*
 * Opens the settings screen. prepareIntent builds the launch intent, and onCreate adds
 * SettingsFragment only on a first start, because after recreation the fragment manager restores
 * it.
 */
package mobi.valdalia.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;

import mobi.valdalia.R;

/** Hosts SettingsFragment in the shared frame layout. */
public class SettingsActivity extends BaseFragmentActivity {

    public static Intent prepareIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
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
        replaceFragment(R.id.frame, SettingsFragment.newInstance());
    }

    @Override
    public boolean onNavigateUp() {
        // Up finishes this activity rather than starting a parent.
        finish();
        return true;
    }
}
