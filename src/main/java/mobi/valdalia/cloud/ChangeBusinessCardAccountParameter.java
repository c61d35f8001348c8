/*
 * Turns an account id and a cloud id into the string map of request parameters, under the keys
 * accountId and cloudId.
 */
package mobi.valdalia.cloud;

import com.evririo.android.library.network.Parameter;

import java.util.HashMap;

public class ChangeBusinessCardAccountParameter implements Parameter {

    private final Long accountId;
    private final String cloudId;

    public ChangeBusinessCardAccountParameter(Long accountId, String cloudId) {
        this.accountId = accountId;
        this.cloudId = cloudId;
    }

    @Override
    public HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        // String.valueOf turns a null accountId into the text "null".
        params.put("accountId", String.valueOf(accountId));
        params.put("cloudId", cloudId);
        return params;
    }
}
