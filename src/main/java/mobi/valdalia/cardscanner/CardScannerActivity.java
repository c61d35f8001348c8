/*
 * Opens the card scanner screen. prepareIntent builds the launch intent. onCreate sets the
 * single-frame layout and places CardScannerFragment in it on first creation only. getBcbTheme
 * picks a full-screen theme from the stored app theme.
 */
package mobi.valdalia.cardscanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.content.PropertiesManager;

import mobi.valdalia.R;

/** Hosts the camera screen CardScannerFragment, full screen. */
public class CardScannerActivity extends BaseFragmentActivity {

    public static Intent prepareIntent(Context context) {
        return new Intent(context, CardScannerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        // On re-creation the fragment manager restores the existing fragment, so a new one is
        // placed only when there is no saved state.
        if (savedInstanceState == null) {
            displayFragment();
        }
    }

    @Override
    protected void displayFragment() {
        replaceFragment(R.id.frame, CardScannerFragment.newInstance());
    }

    @Override
    protected int getBcbTheme() {
        switch (PropertiesManager.getBcbTheme(getApplicationContext())) {
            case DARK:
                return R.style.Bcb_Theme_Brown_NoActionBar_Fullscreen;
            // Any theme other than DARK gets the blue full-screen variant.
            default:
                return R.style.Bcb_Theme_Blue_NoActionBar_Fullscreen;
        }
    }
}
