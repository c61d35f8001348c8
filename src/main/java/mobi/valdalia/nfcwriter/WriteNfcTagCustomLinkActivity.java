/*
 * Hosts WriteNfcTagCustomLinkFragment and keeps a reference to it so that new intents delivered to
 * this activity reach the fragment. On a first start onCreate creates the fragment; on recreation
 * it recovers the one the fragment manager restored.
 */
package mobi.valdalia.nfcwriter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;

import mobi.valdalia.R;

/** Writes a link to an NFC tag: the one in the extras, else one the user types. */
public class WriteNfcTagCustomLinkActivity extends BaseFragmentActivity {
    /**
     * Set in displayFragment or, after recreation, by the lookup in onCreate.
     */
    private WriteNfcTagCustomLinkFragment fragment;

    public static Intent prepareIntent(Context context) {
        return new Intent(context, WriteNfcTagCustomLinkActivity.class);
    }

    /**
     * The fragment's arguments become this intent's extras, which displayFragment reads back.
     */
    public static Intent prepareIntent(String link, Context context) {
        return prepareIntent(context).putExtras(WriteNfcTagCustomLinkFragment.prepareArguments(link));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        // A saved state means the fragment manager already restored the fragment, so adding one
        // would stack a second copy.
        if (savedInstanceState == null) {
            displayFragment();
        } else {
            fragment = (WriteNfcTagCustomLinkFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
        }
    }

    @Override
    protected void displayFragment() {
        String link = getIntent().getStringExtra(WriteNfcTagCustomLinkFragment.LINK);
        // With no LINK extra, as from the one-argument prepareIntent, the fragment starts without
        // a preset link.
        fragment = link == null ? WriteNfcTagCustomLinkFragment.newInstance() : WriteNfcTagCustomLinkFragment.newInstance(link);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Null if the restored lookup found no fragment.
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }
}
