/*
 * ListFragment with the same purchase handling as BaseFragment. Subclasses that opt in get an
 * IabHelper from BaseFragment.startPurchases in onCreate. They receive the subscription inventory
 * in onQueryInventoryFinished, and the helper is disposed in onDestroy.
 */
package com.evririo.android.library.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import mobi.valdalia.billing.IabHelper;
import mobi.valdalia.billing.IabResult;
import mobi.valdalia.billing.Inventory;
import mobi.valdalia.billing.Purchase;

/**
 * BaseFragment's members on a ListFragment.
 */
public class BaseListFragment extends ListFragment implements IabHelper.QueryInventoryFinishedListener {

    private IabHelper iabHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isInterestedAboutPurchases()) {
            // Uses BaseFragment's setup, so both fragment bases query the same subscription SKU.
            iabHelper = BaseFragment.startPurchases(getApplicationContext(), this);
        }
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        super.onDestroy();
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

    protected boolean isResultOkOrAlreadyOwned(Purchase purchase) {
        // 0 is the purchased state, as in BaseFragment, and a null purchase throws.
        return purchase.getPurchaseState() == 0;
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public View findViewById(int id) {
        return getView().findViewById(id);
    }
}
