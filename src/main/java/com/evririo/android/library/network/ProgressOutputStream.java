/*
 * Counts bytes written to a wrapped stream and reports them as a whole-number percent of an
 * expected total to an optional RequestProgressCallback. Each write call reports once with the
 * running total, so how the caller chunks its writes sets how often progress updates.
 */
package com.evririo.android.library.network;

import com.evririo.android.library.log.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends BufferedOutputStream {
    private final long totalBytes;
    private RequestProgressCallback callback;
    private long sentBytes;
    private Double percent;

    /**
     * Without a callback, bytes are still counted but nothing is reported.
     */
    ProgressOutputStream(OutputStream out, long totalBytes) {
        super(out);
        this.totalBytes = totalBytes;
        sentBytes = 0;
        percent = -1.0;
    }

    ProgressOutputStream(OutputStream out, long totalBytes, RequestProgressCallback callback) {
        super(out);
        this.totalBytes = totalBytes;
        this.callback = callback;
        sentBytes = 0;
        percent = -1.0;
    }

    @Override
    public void write(int b) throws IOException {
        // Goes straight to the wrapped stream rather than into this class's buffer.
        out.write(b);
        sentBytes += 1;
        if (callback != null) {
            // The percent is truncated: 50 of 200 bytes gives 25.0, reported as 25, and 199 of 200
            // gives 99.
            Double percent = (double) sentBytes / totalBytes * 100;
            callback.onProgress(percent.intValue());
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        // Writes to out rather than super, so the inherited write(byte[]) never passes through
        // write(byte[],int,int) and the bytes are counted once.
        out.write(b);
        sentBytes += b.length;
        if (callback != null) {
            Double percent = (double) sentBytes / totalBytes * 100;
            callback.onProgress(percent.intValue());
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        sentBytes += len;
        if (callback != null) {
            Double percent = (double) sentBytes / totalBytes * 100;
            callback.onProgress(percent.intValue());
        }
    }

    /**
     * Reports only when the whole-number percent differs from the last one logged. percent starts
     * at -1.0, so the first call always reports, even at 0.
     */
    private void log() {
        if (callback != null) {
            Double percent = (double) sentBytes / totalBytes * 100;
            if (this.percent.intValue() != percent.intValue()) {
                this.percent = percent;
                callback.onProgress(percent.intValue());
                Logger.d("percent = " + percent.intValue());
            }
        }
    }
}
