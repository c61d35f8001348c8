/*
 * Supplies request parameters as a string map for RequestAsyncTask work.
 */
package com.evririo.android.library.network;

import java.util.HashMap;

public interface Parameter {
    public HashMap<String, String> getParameters();
}
