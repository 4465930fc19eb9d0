/*
 * WebChromeClient that answers page requests for location, files and other device resources.
 * Location and storage permissions are requested through RuntimePermissionHelper, and the first
 * value on its granted stream decides what happens next. File picks go through
 * startActivityForResult, and the first value from a ResultActivityHelper stream is passed back to
 * the page's callback. The context is cast to Activity for these calls, so it must be an Activity.
 */
package com.midavel.android.web;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.midavel.android.R;
import com.midavel.tools.activity.ResultActivityHelper;
import com.midavel.tools.permissions.RuntimePermissionHelper;

import java.util.Arrays;

public class BrowserWebChromeClient extends WebChromeClient {

    private Context context;

    public BrowserWebChromeClient(Context _context) {
        context = _context;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);

        // Both fine and coarse location must be granted; if either is missing, both are requested
        // together.
        String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        boolean permissionGranted = ContextCompat.checkSelfPermission(context, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED;

        if(permissionGranted) {
            // The arguments are origin, allow = true and retain = false, so the grant is not
            // remembered and the prompt runs again on the next request.
            callback.invoke(origin, true, false);
        } else {
            RuntimePermissionHelper.getInstance((Activity) context).requestPermissions(locationPermissions, RuntimePermissionHelper.RC_LOCATION);
            // take(1) listens only for the next value after the request. When permission is denied
            // a Toast is shown first, and the callback is then invoked with allow = true in both
            // outcomes.
            RuntimePermissionHelper.getInstance((Activity) context).getOnPermissionGranted().take(1).subscribe(granted -> {
                if(!granted) {
                    String error = context.getString(R.string.permission_error_text, context.getString(R.string.permission_target_location));
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
                callback.invoke(origin, true, false);
            });
        }
    }

    /**
     * These overloads fill in defaults and chain down to the three-argument form.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        openFileChooser(valueCallback, "*/*");
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        openFileChooser(valueCallback, acceptType, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        ((Activity) context).startActivityForResult(intent, ResultActivityHelper.RC_FILE_CHOOSER);
        // The page's callback fires only when ResultActivityHelper emits on its file chooser
        // stream, and only for the first value.
        ResultActivityHelper.getInstance().getOnFileChooserResult().take(1).subscribe((final Uri result) -> uploadMsg.onReceiveValue(result));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // The intent is built from the page's own chooser parameters, so the accept types the page
        // sets apply.
        Intent intent = fileChooserParams.createIntent();
        String[] writeExternalStoragePermission = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        boolean permissionGranted = ContextCompat.checkSelfPermission(context, writeExternalStoragePermission[0]) == PackageManager.PERMISSION_GRANTED;

        // Without storage write permission, the chooser waits for the permission result. A denial
        // shows a Toast and passes null, which ends the page's pending request.
        if (!permissionGranted) {
            RuntimePermissionHelper.getInstance((Activity)context).requestPermissions(writeExternalStoragePermission, RuntimePermissionHelper.RC_STORAGE_PERMISSION);
            RuntimePermissionHelper.getInstance((Activity)context).getOnPermissionGranted().take(1).subscribe(granted -> {
                if(granted) {
                    processLollipopFileChooser(intent, filePathCallback);
                } else {
                    String error = context.getString(R.string.permission_error_text, context.getString(R.string.permission_target_storage));
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    filePathCallback.onReceiveValue(null);
                }
            });
        } else {
            processLollipopFileChooser(intent, filePathCallback);
        }

        // Returning true tells WebView that this client will answer filePathCallback itself.
        return true;
    }

    private void processLollipopFileChooser(final Intent intent, final ValueCallback<Uri[]> filePathCallback) {
        try {
            ((Activity) context).startActivityForResult(intent, ResultActivityHelper.RC_FILE_CHOOSER);
            ResultActivityHelper.getInstance().getOnLollipopFileChooserResult().take(1).subscribe((final Uri[] result) -> filePathCallback.onReceiveValue(result));
        } catch (ActivityNotFoundException e) {
            filePathCallback.onReceiveValue(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Shows the requesting origin and the resource list in a dialog that back and outside
        // touches cannot dismiss. OK grants every requested resource, and Cancel denies the
        // request.
        new AlertDialog.Builder(context)
                .setMessage(request.getOrigin() + "\n" + Arrays.toString(request.getResources()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.grant(request.getResources()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                .setCancelable(false)
                .show();
    }
}
