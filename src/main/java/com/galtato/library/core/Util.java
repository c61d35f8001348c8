package com.galtato.library.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Util {

    private static final String PREFS = "galtato";
    private static final String INSTALL_ID = "installId";

    private Util() {
    }

    /**
     * A random id made on first use and kept for the life of the installation.
     */
    public static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installId = prefs.getString(INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALL_ID, installId).apply();
        }
        return installId;
    }
}
