/*
 * Parses JSON into a given class with Gson, and reports malformed input as an ApplicationException
 * with the invalid-response code.
 */
package com.evririo.android.library.json;

import com.evririo.android.library.exceptions.ApplicationException;
import com.evririo.android.library.network.ErrorCodes;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {

    private JsonUtil() {
    }

    public static <T> T fromJsonToPojo(String json, Class<T> pojoClass) throws ApplicationException {
        try {
            // A new Gson is made on each call. Null or empty input returns null rather than
            // throwing.
            return new Gson().fromJson(json, pojoClass);
        } catch (JsonParseException e) {
            throw new ApplicationException(ErrorCodes.INVALID_RESPONSE_FORMAT_ERROR, e.getMessage());
        }
    }
}
