/*
 * Shows one terms document in a fragment, taking its id from a long intent extra, and navigating
 * up simply finishes the activity.
 */
package mobi.valdalia.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;

import mobi.valdalia.R;

/**
 * 
 * Displays the terms given by the {@link #TERMS_ID} intent extra.
 *
 */
public class TermsActivity extends BaseFragmentActivity {

	public static final String TERMS_ID = "Terms";

	/**
	 * The id is stored as a long extra, and displayFragment reads it back with 0 as the default
	 * when the extra is missing.
	 */
	public static Intent prepareIntent(Context context, long termsId) {
		Intent i = new Intent(context, TermsActivity.class);
		i.putExtra(TERMS_ID, termsId);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame);
		displayFragment();
	}

	@Override
	protected void displayFragment() {
		replaceFragment(R.id.frame, ContentDetailsFragment.newInstance(getIntent().getLongExtra(TERMS_ID, 0)));
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected boolean shouldOverrideManifestTitle() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
