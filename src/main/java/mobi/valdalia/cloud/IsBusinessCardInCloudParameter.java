/*
 * Wraps one card id as the request parameter map, sent under the key externalId.
 */
package mobi.valdalia.cloud;

import com.evririo.android.library.network.Parameter;

import java.util.HashMap;

public class IsBusinessCardInCloudParameter implements Parameter {

    private final String cardId;

    public IsBusinessCardInCloudParameter(String cardId) {
        this.cardId = cardId;
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        // A null card id is stored in the map as null.
        params.put("externalId", cardId);
        return params;
    }
}
