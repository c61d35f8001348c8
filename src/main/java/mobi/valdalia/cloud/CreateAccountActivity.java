/*
 * Hosts the account-creation fragment in a frame layout and picks the fragment's source from a
 * boolean intent extra set by prepareIntent. Activity results go first to that fragment and then
 * to LISessionManager.
 */
package mobi.valdalia.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.linkedin.platform.LISessionManager;

import mobi.valdalia.R;

public class CreateAccountActivity extends BaseFragmentActivity {

	private static String T_KEY = "fromTutorial";
	
	public static Intent prepareIntent(Context context, boolean fromTutorial) {
		Intent intent = new Intent(context, CreateAccountActivity.class);
		intent.putExtra(T_KEY, fromTutorial);
		return intent;
	}
	
	private CreateAccountFragment fragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        if (getActionBar() != null) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    	displayFragment();
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The fragment gets first claim on a result; the default handling runs only when the
	    // fragment is absent or returns false.
	    if (fragment == null || !fragment.handlePurchaseActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	   // Runs for every result, whether or not the fragment consumed it.
	   LISessionManager.getInstance(getApplicationContext()).onActivityResult(getActivity(), requestCode, resultCode, data);  
	}
	
    @Override
    protected void displayFragment() {
    	// A missing extra reads as false, so plain launches count as coming from this activity
    	// rather than from the tutorial.
    	if (getIntent().getBooleanExtra(T_KEY, false)) {
    		fragment = CreateAccountFragment.newInstance(CreateAccountFragment.NewInstanceSource.TUTORIAL);
    	} else {
    		fragment = CreateAccountFragment.newInstance(CreateAccountFragment.NewInstanceSource.CREATE_ACCOUNT_ACTIVITY);
    	}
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
}
