/*
 * Helpers for document file types, closing with null tolerated, runtime permission checks and
 * building a Uri from a path string. createFromFile picks a FileProvider content Uri, a parsed Uri
 * or a fallback, depending on the API level and the form of the path.
 */
package com.midavel.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class Utils {

    /**
     * The entries are lowercase, and isDocumentExtension relies on that after lowering the
     * extension.
     */
    public static List<String> knownDocumentExtensions = new ArrayList<String>() {{
        add("rar");
        add("zip");
        add("doc");
        add("rtf");
        add("pdf");
        add("xls");
        add("csv");
        add("docx");
        add("xlsx");
        add("pps");
        add("ppsx");
        add("ppt");
        add("pptx");
        add("epub");
    }};

    public static boolean isDocumentExtension(String fileName) {
        // Example: "Report.PDF" yields "PDF", lowered to "pdf", so true. "archive.tar.gz" yields
        // only "gz" and a name without a dot yields "", so both are false.
        String fileExcention = FilenameUtils.getExtension(fileName);
        return knownDocumentExtensions.contains(fileExcention.toLowerCase());
    }

    public static String className(Object o) {
        return (o != null) ? o.getClass().getName() : null;
    }

    public static boolean yesOrTrue(String value) {
        // value must be non-null; case is ignored, so "YES" and "True" both match.
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            //ignore
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        // Before Android 6.0 permissions are granted at install, so there the check always
        // succeeds.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    public static Uri createFromFile(Context context, String path, @Nullable Uri defaultUri) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && path.startsWith("file://")) {
            // file:// URIs are replaced with FileProvider content URIs
            try {
                File file = new File(URI.create(path));
                // A FileProvider with the authority "<package>.provider" must be declared, with
                // paths covering the file. Otherwise getUriForFile throws
                // IllegalArgumentException, as URI.create and File do for a malformed path, and
                // the fallback is used.
                String authority = context.getApplicationContext().getPackageName() + ".provider";
                uri = FileProvider.getUriForFile(context, authority, file);
            } catch (IllegalArgumentException e) {
                uri = (defaultUri != null) ? defaultUri : Uri.EMPTY;
            }
        } else if (!path.isEmpty()) {
            uri = Uri.parse(path);
        } else {
            // The fallback is Uri.EMPTY when no default is given, so the result is never null.
            uri = (defaultUri != null) ? defaultUri : Uri.EMPTY;
        }
        return uri;
    }
}
