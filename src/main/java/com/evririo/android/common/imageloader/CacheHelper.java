package com.evririo.android.common.imageloader;

/**
 * Names cache files after the hash code of their URL, as UIL's HashCodeFileNameGenerator does.
 */
public class CacheHelper {

    private CacheHelper() {
    }

    public static String getFileNameFromUrl(String url) {
        return String.valueOf(url.hashCode());
    }
}
