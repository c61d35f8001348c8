/*
 * Hashes text into a hex SHA-1 string.
 */
package com.evririo.android.library.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Helper {

    private Sha1Helper() {
    }

    /**
     * SHA-1 of the UTF-8 bytes, as 40 lowercase hex digits.
     */
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a signed byte as two unsigned hex digits: -1 gives ff, and 10 gives
                // 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
