/*
 * Wraps InAppBillingService calls behind a listener API: setup reports whether billing is
 * supported, inventory queries gather owned purchases and product details, and a subscription
 * purchase turns the service's result into a Purchase. Inventory queries and purchases are
 * serialized through asyncOperation, so only one may run at a time; each sets it on start and
 * clears it when its result is delivered. Async results arrive on the main thread via a Handler,
 * and dispose suppresses inventory callbacks and drops a pending purchase listener.
 */
package mobi.valdalia.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

// In-app billing helper (the API of Google's IAB v3 sample) over the Play Store billing service.
public class IabHelper {

    /**
     * Code checked by IabResult.isSuccess; the negative constants are this helper's own codes, not
     * service responses.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private final Context context;
    /**
     * Both async operations post their work to this main-looper handler, so it runs on the UI
     * thread after the calling method has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;
    /**
     * Name of the running operation, or null when idle; set by flagStartAsync and cleared when a
     * result is delivered.
     */
    private String asyncOperation;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Runs synchronously: the listener is called before startSetup returns.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        int response = InAppBillingService.isBillingSupported();
        listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing not supported."));
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        // The queries run later on the main thread, not on a worker thread; the listener sees the
        // result only after this method has returned.
        handler.post(() -> {
            Inventory inventory = new Inventory();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            try {
                queryItems(inventory, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
                queryItems(inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            // Cleared before the listener runs so it may start another operation, and also cleared
            // after dispose so a disposed helper is not left marked busy.
            asyncOperation = null;
            if (!disposed) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private void queryItems(Inventory inventory, String itemType, boolean querySkuDetails, List<String> moreSkus) throws JSONException {
        // Each owned purchase's JSON and its signature sit at the same index of two parallel
        // lists.
        Bundle owned = InAppBillingService.getPurchases(itemType);
        ArrayList<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        List<String> skus = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = new Purchase(data.get(i), signatures.get(i));
            inventory.addPurchase(purchase);
            skus.add(purchase.getSku());
        }
        // Details are requested for all owned SKUs plus moreSkus as given; if both contain "a",
        // "a" is asked for twice, and the inventory keeps one entry per SKU.
        if (querySkuDetails) {
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            for (String details : InAppBillingService.getSkuDetails(itemType, skus).getStringArrayList(InAppBillingService.DETAILS_LIST)) {
                inventory.addSkuDetails(new SkuDetails(details));
            }
        }
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener,
                                               String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        // Stored so handleActivityResult can recognize its own result and find whom to notify.
        this.requestCode = requestCode;
        purchaseListener = listener;
        final Intent data = new Intent();
        // The service fills data synchronously; its result is then handed to handleActivityResult
        // on the main thread, as an activity result would be.
        final int resultCode = InAppBillingService.purchase(act.getPackageName(), sku, extraData, data);
        handler.post(() -> handleActivityResult(requestCode, resultCode, data));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes or when no purchase is pending, for example a
        // second delivery after the listener was consumed.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is taken and cleared before it is called, so each purchase result is
        // delivered once and a new operation can start.
        purchaseListener = null;
        asyncOperation = null;
        // A missing RESPONSE_CODE extra counts as OK.
        int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // RESULT_OK with an OK response yields a Purchase; RESULT_OK with any other response
        // passes that code through; any other resultCode is reported as a user cancel.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                Purchase purchase = new Purchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA),
                        data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    /**
     * Throws if an operation is already recorded, otherwise records this one; calling
     * queryInventoryAsync twice before the first posted query has run makes the second call throw.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
