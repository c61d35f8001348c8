/*
 * Parses one purchase's JSON, keeping its product id and purchase state along with the raw JSON
 * and signature as passed in.
 */
package mobi.valdalia.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String sku;
    private final int purchaseState;
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Malformed JSON throws JSONException; a missing productId or purchaseState gives an empty
        // string or 0 rather than an error.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
