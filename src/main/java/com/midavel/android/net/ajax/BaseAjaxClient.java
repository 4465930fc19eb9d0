/*
 * Holds the request state that the OkHttp clients share. open records the method and URL,
 * setRequestHeader fills a header map, and subclasses read both when send builds the request.
 * Results leave through two RxJava subjects: one pushes (phase, ProgressEvent) pairs tagged upload
 * or download, and the other pushes (status, body, error) triples when a request ends. The body's
 * media type comes from findContentType, which defaults to UTF-8 form encoding and passes any
 * caller-set Content-Type to the overridable handleContentType hook.
 */
package com.midavel.android.net.ajax;

import android.util.Pair;

import com.googlecode.totallylazy.Triple;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class BaseAjaxClient implements AjaxClient {

    /**
     * Ready-state values numbered 0 to 4 in XMLHttpRequest order; the two PROGRESS codes below
     * instead tag the first element of a progress pair.
     */
    public static final int XMLHTTPRequestUNSENT = 0;
    public static final int XMLHTTPRequestOPENED = 1;
    public static final int XMLHTTPRequestHEADERS = 2;
    public static final int XMLHTTPRequestLOADING = 3;
    public static final int XMLHTTPRequestDONE = 4;
    public static final int PROGRESS_UPLOAD = 100;
    public static final int PROGRESS_DOWNLOAD = 101;
    static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";
    protected String method = "";
    protected String url = "";
    /**
     * Keyed by the header name exactly as given, so setting a name twice keeps the last value,
     * while names that differ only in case stay as separate entries.
     */
    Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Subjects are hot: events pushed before a subscriber attaches are not replayed to it, so
     * subscribe before calling send.
     */
    PublishSubject<Pair<Integer, ProgressEvent>> onProgress = PublishSubject.create();
    PublishSubject<Triple<Integer, String, Exception>> onComplete = PublishSubject.create();

    public void destroy() {
        requestHeaders.clear();
    }

    public void open(String type, String url) {
        method = type;
        this.url = url;
    }

    @Override
    public void setRequestHeader(String id, String data) {
        requestHeaders.put(id, data);
    }

    public Observable<Pair<Integer, ProgressEvent>> onProgress() {
        return onProgress;
    }

    public Observable<Triple<Integer, String, Exception>> onComplete() {
        return onComplete;
    }

    public ProgressEvent createProgressEvent(long loaded, long total, boolean lengthComputable) {
        return new ProgressEvent.Builder()
                .loaded(loaded)
                .total(total)
                .lengthComputable(lengthComputable)
                .build();
    }

    /**
     * Returns the UTF-8 form type unless some header name equals Content-Type ignoring case; the
     * first such entry the HashMap yields then goes to handleContentType. If both content-type and
     * Content-Type are set, which one wins depends on map iteration order.
     */
    MediaType findContentType() {
        MediaType mediaType = MediaType.parse(FORM_CONTENT_TYPE);
        for (String key : requestHeaders.keySet()) {
            if ("Content-Type".equalsIgnoreCase(key)) {
                mediaType = handleContentType(requestHeaders.get(key));
                break;
            }
        }

        return mediaType;
    }

    /**
     * Hook for subclasses that need to change the caller's Content-Type; MediaType.parse yields
     * null for a value it cannot parse.
     */
    protected MediaType handleContentType(String contentType) {
        return MediaType.parse(contentType);
    }

    /**
     * Immutable snapshot of transfer progress, built only through Builder; total carries no
     * meaning when lengthComputable is false.
     */
    public static class ProgressEvent {
        private boolean lengthComputable;
        private long loaded;
        private long total;

        public ProgressEvent(Builder builder) {
            lengthComputable = builder.lengthComputable;
            loaded = builder.loaded;
            total = builder.total;
        }

        public boolean isLengthComputable() {
            return lengthComputable;
        }

        public long getLoaded() {
            return loaded;
        }

        public long getTotal() {
            return total;
        }

        public static final class Builder {
            private boolean lengthComputable;
            private long loaded;
            private long total;

            /**
             * Package-private, unlike the other setters, so only code in this package can mark a
             * length computable; unset fields default to false and 0.
             */
            Builder lengthComputable(boolean val) {
                lengthComputable = val;
                return this;
            }

            public Builder loaded(long val) {
                loaded = val;
                return this;
            }

            public Builder total(long val) {
                total = val;
                return this;
            }

            public ProgressEvent build() {
                return new ProgressEvent(this);
            }
        }
    }
}
