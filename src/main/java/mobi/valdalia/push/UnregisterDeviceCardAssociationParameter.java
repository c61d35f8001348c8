/*
 * Builds the request fields for removing this device's link to a card: only the card id as
 * externalId and the device's ANDROID_ID as "registrationId". cloudId is kept for its getter but
 * not sent. A new map is built on each call, so PushesDAO can add "application" to it.
 */
package mobi.valdalia.push;

import android.content.Context;
import android.provider.Settings;

import com.evririo.android.library.network.Parameter;

import java.util.HashMap;

public class UnregisterDeviceCardAssociationParameter implements Parameter {

    private final String cloudId;
    private final String cardId;
    private final Context context;

    public UnregisterDeviceCardAssociationParameter(String cloudId, String cardId, Context context) {
        this.cloudId = cloudId;
        this.cardId = cardId;
        this.context = context;
    }

    @Override
    public HashMap<String, String> getParameters() {

        HashMap<String, String> params = new HashMap<>();
        params.put("externalId", cardId);
        params.put("registrationId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return params;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getCardId() {
        return cardId;
    }
}
