/*
 * Builds the request fields that tie this device to a card for registration. It sends the card id
 * as externalId, the stored push registration id as "token" when there is one, OS name and
 * version, model, language, and the device's ANDROID_ID under "registrationId". cloudId is stored
 * and exposed by a getter but is not put in the map.
 */
package mobi.valdalia.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.network.Parameter;

import java.util.HashMap;
import java.util.Locale;

public class RegisterDeviceCardAssociationParameter implements Parameter {

    private final String cloudId;
    private final String cardId;
    private final Context context;

    public RegisterDeviceCardAssociationParameter(String cloudId, String cardId, Context context) {
        this.cloudId = cloudId;
        this.cardId = cardId;
        this.context = context;
    }

    @Override
    public HashMap<String, String> getParameters() {

        // A new map on each call lets PushesDAO add "application" without affecting later calls.
        HashMap<String, String> params = new HashMap<>();
        params.put("externalId", cardId);
        String registrationId = PropertiesManager.getRegistrationId(context);
        // Leaving the token out when it is null or empty makes
        // PushesDAO.registerDeviceCardAssociation return error "1000" without posting.
        if ((registrationId != null) && !(registrationId.isEmpty())) {
            params.put("token", registrationId);
        }
        params.put("osName", "Android");
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);
        params.put("language", Locale.getDefault().getLanguage());
        // The key "registrationId" holds ANDROID_ID, not the push registration id, which is sent
        // as "token".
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
