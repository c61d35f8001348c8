/*
 * Hosts CardScanPreviewFragment in the frame layout and keeps the screen on while it is shown.
 * prepareIntent puts the scanned card file in the extras. Because of CLEAR_TOP and SINGLE_TOP, a
 * new scan reaching a running instance goes to onNewIntent rather than creating another activity.
 * onNewIntent hands the file to the fragment's processScannedCard. The theme is brown for the DARK
 * setting and blue otherwise.
 */
package mobi.valdalia.cardscanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.log.Logger;

import java.io.File;

import mobi.valdalia.R;

public class CardScanPreviewActivity extends BaseFragmentActivity {

    public static final String SCANNED_CARD_FILE = "scannedCardFile";
    private CardScanPreviewFragment fragment;

    /**
     * The file travels as a Serializable extra, and both onNewIntent and the fragment's arguments
     * read it under SCANNED_CARD_FILE.
     */
    public static Intent prepareIntent(Context context, File scannedCardFile) {
        Intent i = new Intent(context, CardScanPreviewActivity.class);
        i.putExtra(SCANNED_CARD_FILE, scannedCardFile);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // After recreation the fragment manager restores the fragment, so a new one is added only
        // on first creation.
        if (savedInstanceState == null) {
            displayFragmentOrShowSqlError();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i("ON NEW INTENT");

        File scannedCardFile = (File) intent.getSerializableExtra(SCANNED_CARD_FILE);
        // The new scan goes to the fragment this activity created, or to the one the fragment
        // manager restored after recreation. If there is none, the intent is ignored.
        if (fragment == null) {
            Object restored = getSupportFragmentManager().findFragmentById(R.id.frame);
            if (restored instanceof CardScanPreviewFragment) {
                fragment = (CardScanPreviewFragment) restored;
            }
        }
        if (fragment != null) {
            fragment.processScannedCard(scannedCardFile);
        }
    }

    @Override
    protected void displayFragment() {
        // The fragment gets all of the launching intent's extras, including the scanned card file,
        // as its arguments.
        fragment = new CardScanPreviewFragment();
        fragment.setArguments(getIntent().getExtras());
        replaceFragment(R.id.frame, fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected int getBcbTheme() {
        // Blue is the default; only the DARK setting switches to the brown variant.
        int theme = R.style.Bcb_Theme_Blue_NoActionBar_Fullscreen;
        switch (PropertiesManager.getBcbTheme(getApplicationContext())) {
            case DARK:
                theme = R.style.Bcb_Theme_Brown_NoActionBar_Fullscreen;
                break;
            default:
                break;
        }
        return theme;
    }
}
