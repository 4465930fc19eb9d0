/*
 * Lazily builds one process-wide holder of three RxJava PublishSubjects that carry URI results:
 * two carry single URIs and one carries URI arrays. Callers get the holder through getInstance,
 * then subscribe to or emit on the subject they need. A PublishSubject delivers only to
 * subscribers present at emission time.
 */
package com.midavel.tools.activity;

import android.net.Uri;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class ResultActivityHelper {

    public static final int RC_FILE_CHOOSER = 901;
    public static final int RC_MEDIA_CAPTURE = 902;

    private static volatile ResultActivityHelper uniqueInstance = null;

    private static Subject<Uri, Uri> onFileChooserResult;
    private static Subject<Uri[], Uri[]> onLollipopFileChooserResult;
    private static Subject<Uri, Uri> onMediaCaptureResult;

    private ResultActivityHelper() {
    }

    public static ResultActivityHelper getInstance() {
        if (uniqueInstance == null) {
            synchronized (ResultActivityHelper.class) {
                // The subjects are assigned before the volatile instance write, so any thread that
                // sees a non-null instance also sees all three subjects.
                if (uniqueInstance == null) {
                    onFileChooserResult = PublishSubject.create();
                    onLollipopFileChooserResult = PublishSubject.create();
                    onMediaCaptureResult = PublishSubject.create();
                    uniqueInstance = new ResultActivityHelper();
                }
            }
        }
        return uniqueInstance;
    }

    public Subject<Uri, Uri> getOnFileChooserResult() {
        return onFileChooserResult;
    }

    public Subject<Uri[], Uri[]> getOnLollipopFileChooserResult() {
        return onLollipopFileChooserResult;
    }

    public Subject<Uri, Uri> onMediaCaptureResult() {
        return onMediaCaptureResult;
    }
}
