/*
 * Process-wide singleton that checks runtime permissions against the last supplied Activity, shows
 * an optional rationale dialog and asks the system for permissions. Results come back through one
 * shared PublishSubject. Nothing here emits on it, so whoever holds getOnPermissionGranted must
 * push the outcome. Call getInstance with a non-null Activity before anything else, because every
 * method uses the stored Activity.
 */
package com.midavel.tools.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.midavel.tools.lang.Runnable1;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class RuntimePermissionHelper {
    public static final int RC_STORAGE_PERMISSION = 201;
    public static final int READ_CONTACTS_PERMISSION = 202;
    public static final int BXCALLS_PERMISSION = 203;
    public static final int RC_LOCATION = 204;
    public static final int SOCIAL_AUTH = 205;
    public static final int[] requestCodes = new int[]{
		RC_STORAGE_PERMISSION,
		READ_CONTACTS_PERMISSION,
		BXCALLS_PERMISSION,
		RC_LOCATION,
		SOCIAL_AUTH
    };
    /**
     * Volatile, so the double-checked locking in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile RuntimePermissionHelper uniqueInstance;
    private static Activity activity;
    /**
     * Created once with the instance and shared by all callers; it delivers only values emitted
     * after a subscription.
     */
    private static Subject<Boolean, Boolean> onPermissionGranted;

    private RuntimePermissionHelper() {
    }

    /**
     * The Activity is replaced on each call with a non-null Activity, so the latest one passed is
     * used.
     */
    public static RuntimePermissionHelper getInstance(Activity activity) {
        if (uniqueInstance == null) {
            synchronized (RuntimePermissionHelper.class) {
                if (uniqueInstance == null) {
                    RuntimePermissionHelper.activity = activity;
                    onPermissionGranted = PublishSubject.create();
                    uniqueInstance = new RuntimePermissionHelper();
                }
            }
        }

        if (activity != null) {
            RuntimePermissionHelper.activity = activity;
        }

        return uniqueInstance;
    }

    public void accuirePermissions(
			final String[] permissions,
            final int requestId,
            final String title,
            final String text,
			final Runnable1<Boolean> onFinish) {

        // An empty permissions array leaves this true, so the call finishes at once with true.
        boolean allPermissionGranted = true;

        for(String permission : permissions) {
            // Only the first missing permission decides the path; the break then ends the loop,
            // and one request covers the whole array.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionGranted = false;

                // The non-cancelable dialog replaces the direct request only when a rationale is
                // suggested and text is given. If the Activity is finishing, neither the dialog
                // nor a request happens, yet the callback is still subscribed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) &&
                        text != null) {

                    if(!activity.isFinishing()) {

                        new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setMessage(text)
                                .setPositiveButton("OK", (dialogInterface, i) ->
                                        RuntimePermissionHelper.uniqueInstance
                                                .requestPermissions(permissions, requestId)
                                )
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                } else {
                    RuntimePermissionHelper.uniqueInstance.requestPermissions(permissions, requestId);
                }

                break;
            }
        }

        if (allPermissionGranted) {

            onFinish.run(true);

        } else {

            // take(1) passes the next emitted value to onFinish and then unsubscribes; several
            // pending calls each receive that same value.
            onPermissionGranted
                    .take(1)
                    .subscribe(onFinish::run);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Subject<Boolean, Boolean> getOnPermissionGranted() {
        return onPermissionGranted;
    }

    /**
     * Throws NullPointerException when no Activity is stored, for example when the first
     * getInstance call got null.
     */
    public void requestPermissions(String[] permissions, int requestCode) {
        if (activity == null) {
            throw new NullPointerException("Request permissions with null Activity");
        }

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
