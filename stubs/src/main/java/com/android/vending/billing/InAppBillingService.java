// Play Store billing stand-in (in process): lists the app's products, holds no purchases, every purchase flow ends cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // The stand-in signs nothing: every purchase it holds carries this signature.
    private static final String SIGNATURE = "stand-in-signature";

    // productId, type, price, title
    private static final String[][] PRODUCTS = {{"mobi.valdalia.newcloud", "subs", "$1.99", "Cloud subscription"}};

    // Owned purchases (SKU -> purchase JSON) and the outcome of the next purchase flow: only tests in this package set them.
    static final Map<String, String> purchases = new LinkedHashMap<>();
    static boolean nextPurchasePaid;

    private InAppBillingService() {
    }

    /**
     * Always reports OK, whatever product type is asked about, where the Play Store service can
     * answer with an error code when billing is unavailable.
     */
    public static int isBillingSupported() {
        return BILLING_RESPONSE_RESULT_OK;
    }

    public static Bundle getSkuDetails(String type, List<String> skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (product[1].equals(type) && skus.contains(product[0])) {
                // Each detail carries only productId, type, price and title, while the Play
                // Store's SKU details JSON also has fields such as description and
                // price_currency_code.
                details.add("{\"productId\":" + JSONObject.quote(product[0]) + ",\"type\":" + JSONObject.quote(product[1])
                        + ",\"price\":" + JSONObject.quote(product[2]) + ",\"title\":" + JSONObject.quote(product[3]) + "}");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(DETAILS_LIST, details);
        return bundle;
    }

    public static Bundle getPurchases(String type) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (product[1].equals(type) && purchases.containsKey(product[0])) {
                data.add(purchases.get(product[0]));
                signatures.add(SIGNATURE);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // No INAPP_PURCHASE_ITEM_LIST or continuation token is put in, unlike the Play Store's
        // answer, so everything owned comes back in one bundle.
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    // The purchase screen: puts its result into data and returns the activity result code.
    public static int purchase(String packageName, String sku, String developerPayload, Intent data) {
        if (!nextPurchasePaid) {
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        nextPurchasePaid = false;
        long now = System.currentTimeMillis();
        String json = "{\"orderId\":\"GPA." + now + "\",\"packageName\":" + JSONObject.quote(packageName) + ",\"productId\":"
                + JSONObject.quote(sku) + ",\"purchaseTime\":" + now + ",\"purchaseState\":0,\"developerPayload\":"
                + JSONObject.quote(developerPayload) + ",\"purchaseToken\":\"token." + now + "\",\"autoRenewing\":true}";
        // Buying a SKU already held replaces its record here; the Play Store instead answers
        // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.
        purchases.put(sku, json);
        data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK).putExtra(INAPP_PURCHASE_DATA, json).putExtra(INAPP_DATA_SIGNATURE, SIGNATURE);
        return Activity.RESULT_OK;
    }
}
