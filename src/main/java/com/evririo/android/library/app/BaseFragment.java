/*
 * Starts in-app billing for subclasses that opt in by overriding isInterestedAboutPurchases, and
 * releases it in onDestroy. startPurchases sets up an IabHelper and, once setup succeeds, asks for
 * the inventory of the single subscription SKU. Either that result or a setup failure reaches
 * onQueryInventoryFinished, which subclasses override. BaseListFragment reuses the same static
 * startPurchases.
 */
package com.evririo.android.library.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evririo.android.library.log.Logger;

import java.util.Collections;

import mobi.valdalia.billing.IabHelper;
import mobi.valdalia.billing.IabResult;
import mobi.valdalia.billing.Inventory;
import mobi.valdalia.billing.Purchase;

/** Base of the app's fragments; one interested in purchases gets the subscription's inventory. */
public class BaseFragment extends Fragment implements IabHelper.QueryInventoryFinishedListener {

    static final String SUBSCRIPTION_SKU = "mobi.valdalia.newcloud";

    private IabHelper iabHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isInterestedAboutPurchases()) {
            // getApplicationContext goes through the activity, which is already attached when
            // onCreate runs.
            iabHelper = startPurchases(getApplicationContext(), this);
        }
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            // Disposed before the superclass teardown, and the field is nulled so that
            // getIabHelper returns null afterwards.
            iabHelper.dispose();
            iabHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Sets up billing and queries the subscription; a failed setup is reported as a failed query.
     */
    static IabHelper startPurchases(Context context, final IabHelper.QueryInventoryFinishedListener listener) {
        final IabHelper helper = new IabHelper(context);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // The inventory is null on this path, so listeners must check the result
                    // before they use it.
                    listener.onQueryInventoryFinished(result, null);
                    return;
                }
                try {
                    // true asks for SKU details; null adds no in-app item SKUs, so only the
                    // subscription is queried.
                    helper.queryInventoryAsync(true, null, Collections.singletonList(SUBSCRIPTION_SKU), listener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // If another async operation is running, this is only logged and the listener
                    // is never called.
                    Logger.e("queryInventoryAsync", e);
                }
            }
        });
        return helper;
    }

    protected boolean isInterestedAboutPurchases() {
        return false;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
    }

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    /**
     * True when the purchase is in the purchased state (0), as a new or an already owned one.
     */
    protected boolean isResultOkOrAlreadyOwned(Purchase purchase) {
        // Only the state is checked, and a null purchase throws.
        return purchase.getPurchaseState() == 0;
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public View findViewById(int id) {
        return getView().findViewById(id);
    }
}
