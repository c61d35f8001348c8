/*
 * Installs a TLS socket factory as the default for every HttpsURLConnection created afterwards in
 * the process.
 */
package com.evririo.android.library.network;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** After trustCert(), HTTPS connections use TLS with the certificates the platform trusts. */
public class SSLHttpURLConnectionHelper {

    private SSLHttpURLConnectionHelper() {
    }

    public static void trustCert() throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Failures are wrapped so that callers deal with a single IOException type.
            throw new IOException(e);
        }
    }
}
