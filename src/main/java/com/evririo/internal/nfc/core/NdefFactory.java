package com.evririo.internal.nfc.core;

import android.net.Uri;
import android.nfc.NdefRecord;

/**
 * Builds the NDEF records written to tags.
 */
public class NdefFactory {

    /**
     * Returns null for a link without a scheme such as http:, which no reader could open.
     */
    public static NdefRecord recordFromUri(String uri) {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null || parsed.getSchemeSpecificPart().isEmpty()) {
            return null;
        }
        return NdefRecord.createUri(parsed);
    }

    /**
     * An Android application record: a phone that reads it opens that package, or its store page.
     */
    public static NdefRecord createApplicationRecord(String packageName) {
        return NdefRecord.createApplicationRecord(packageName);
    }
}
