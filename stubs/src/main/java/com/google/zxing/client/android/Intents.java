// Stand-in for zxing's Barcode Scanner: the extras of a scan request and its result.
package com.google.zxing.client.android;

public final class Intents {

    public static final class Scan {

        public static final String MODE = "SCAN_MODE";
        public static final String QR_CODE_MODE = "QR_CODE_MODE";
        public static final String RESULT = "SCAN_RESULT";
        public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    }
}
