/*
 * Shows the cloud information screen. It reports the screen view to analytics, opens account
 * creation when the create-account button is tapped, and, once the purchase inventory query
 * finishes, either writes the subscription price into the first info line or shows an error
 * dialog.
 */
package mobi.valdalia.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.CreateAccountSourceParam;

import mobi.valdalia.R;
import mobi.valdalia.billing.IabResult;
import mobi.valdalia.billing.Inventory;

public class CloudInfoFragment extends BaseFragment {
	
	/**
	 * Set in onCreateView and written in onQueryInventoryFinished, which relies on the view having
	 * been created.
	 */
	private TextView bcbCloudInfo1;

	public static CloudInfoFragment newInstance() {
		CloudInfoFragment fragment = new CloudInfoFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cloud_info, container,
				false);
		
		bcbCloudInfo1 = (TextView) view.findViewById(R.id.bcb_cloud_info1);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The screen view is reported on every onActivityCreated, including when the fragment is
		// recreated.
		FlurrySendEventHelper.sendCloudInfoScreen();
		
		findViewById(R.id.create_account).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startCreateAccountActivity();
					}
				});
	}
	
	private void startCreateAccountActivity() {
		// Passes false to prepareIntent and logs the create-account event with the cloud-banner
		// source before the activity starts.
		Intent i = CreateAccountActivity.prepareIntent(getApplicationContext(), false);
		FlurrySendEventHelper.sendCloudCreateAccountScreen(CreateAccountSourceParam.Value.CLOUD_BANNER);
		startActivity(i);
	}
	
	@Override
	protected boolean isInterestedAboutPurchases() {
		return true;
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		// isAdded guards both branches, so a result that arrives after the fragment has detached
		// shows nothing. The text is built as info string, then price, then "/" and the month
		// string: a price of "1.99" gives info + "1.99/" + month. Any failed query, missing
		// inventory or missing details for "mobi.valdalia.newcloud" leads to the error dialog.
		if (result.isSuccess() && isAdded() && inv != null && inv.hasDetails("mobi.valdalia.newcloud")) {
			String price = inv.getSkuDetails("mobi.valdalia.newcloud").getPrice();
			String firstScreenInfo = getString(R.string.bcb_cloud_info_1);
			String secondScreenInfo = "/" + getString(R.string.month);
			bcbCloudInfo1.setText(firstScreenInfo + price + secondScreenInfo);	
		} else if (isAdded()) {
			ActivityHelper.showSimpleDialog(getActivity(), 
										    R.string.alert_title_error, 
											R.string.in_app_billing_query_inventory_failed);						
		}
	}
}
