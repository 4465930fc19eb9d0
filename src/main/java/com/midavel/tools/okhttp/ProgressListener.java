/*
 * Progress callback; the progress streams send -1, -1, true for unknown totals.
 */
package com.midavel.tools.okhttp;

public interface ProgressListener {
    void onProgress(long completedLength, long totalLength, boolean done);
}
