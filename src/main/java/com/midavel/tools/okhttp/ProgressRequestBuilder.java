/*
 * Request builder that wraps bodies passed to post in a ProgressRequestBody together with the
 * listener set by uploadProgress.
 */
package com.midavel.tools.okhttp;

import okhttp3.Request;
import okhttp3.RequestBody;

public class ProgressRequestBuilder extends Request.Builder {
    private ProgressListener listener;

    public ProgressRequestBuilder() {
    }

    public ProgressRequestBuilder uploadProgress(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public ProgressRequestBuilder post(RequestBody body) {
        // uploadProgress must come before post; if no listener is set, the body is passed through
        // unchanged.
        return (ProgressRequestBuilder) super.post(listener != null ? new ProgressRequestBody(body, listener) : body);
    }
}
