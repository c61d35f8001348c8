/*
 * Builds request parameters for adding a personal account from a billing purchase, sending the
 * purchase's JSON and signature.
 */
package mobi.valdalia.cloud;

import com.evririo.android.library.network.Parameter;

import java.util.HashMap;

import mobi.valdalia.billing.Purchase;

public class AddPersonalAccountParameter implements Parameter {

    private Purchase info;

    public AddPersonalAccountParameter(Purchase info) {
        this.info = info;
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        // A null purchase yields an empty map, so the request carries no purchase fields.
        if (info != null) {
            params.put("purchaseData", info.getOriginalJson());
            params.put("signature", info.getSignature());
        }
        return params;
    }

}
