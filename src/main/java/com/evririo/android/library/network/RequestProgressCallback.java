/*
 * Receives upload progress from ProgressOutputStream writes as a whole-number percentage.
 */
package com.evririo.android.library.network;

public interface RequestProgressCallback {
    public void onProgress(int progress);
}
