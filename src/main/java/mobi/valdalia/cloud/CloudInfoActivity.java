/*
 * Hosts CloudInfoFragment in a single frame layout, shows an up arrow when an action bar exists,
 * and closes itself when that arrow is used.
 */
package mobi.valdalia.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;

import mobi.valdalia.R;

public class CloudInfoActivity extends BaseFragmentActivity  {

    /**
     * Explicit intent for opening this screen; it carries no extras.
     */
    public static Intent prepareIntent(Context context) {
        return new Intent(context, CloudInfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        // getActionBar can return null, for example under a theme without an action bar, so the up
        // arrow is enabled only when one exists.
        if(getActionBar() != null) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        displayFragment();
    }
	
    @Override
    protected void displayFragment() {
        CloudInfoFragment fragment = CloudInfoFragment.newInstance();
        replaceFragment(R.id.frame, fragment);
    }
	
    @Override
    protected boolean shouldOverrideManifestTitle() {
        return false;
    }
    
	/**
	 * Up only finishes this activity, so the user returns to whichever screen started it, not to a
	 * declared parent.
	 */
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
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
