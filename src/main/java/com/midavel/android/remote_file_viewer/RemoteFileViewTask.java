/*
 * Downloads a remote file into the app's external downloads directory and opens it, reusing an
 * earlier copy when the server's ETag shows the file has not changed. run checks storage, and
 * runProcess sends local URIs straight to the opener and checks remote names.
 * showDownloadingProcess then shows a progress dialog, and startDownload enqueues the request.
 * When the response headers arrive, processHeaders compares the ETag with the one stored for this
 * file and may cancel the download to open the cached copy. Otherwise the body goes to a temp file
 * that replaces the old copy, and the stored ETag row is rewritten on a single-thread executor.
 */
package com.midavel.android.remote_file_viewer;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.lang.Runnable1;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

class RemoteFileViewTask {

    private AppActivity activity;
    private String uri;
    private final File downloadingDirectory;
    private String remoteFileName;
    private final Runnable completionCallback;
    /**
     * ETag from the latest response headers; it names the temp file and is stored with the
     * finished download.
     */
    private String remoteETag;

    /**
     * One thread, so the delete and insert queued after a download run in that order.
     */
    private ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * The call in flight, or null once it ends; the cancel listener depends on it.
     */
    private Call call;

    RemoteFileViewTask(AppActivity activity, String uri, String remoteFileName, Runnable completionCallback) {
        this.activity = activity;
        this.uri = uri;
        // Can be null when shared storage is unavailable; isInDownloadingDirectory then compares
        // against the working directory instead.
        downloadingDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        // A missing name becomes tmp_ plus the current millis, so each such call downloads to a
        // fresh file.
        this.remoteFileName = remoteFileName == null ?
                "tmp_" + String.valueOf(System.currentTimeMillis()) :
                remoteFileName;

        this.completionCallback = completionCallback;
    }

    public Runnable getCompletionCallback() {
        return completionCallback;
    }

    void run() {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage the task ends at once and nothing is shown.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            runProcess();
        } else {
            completionCallback.run();
        }
    }

    private void runProcess() {
        // URIs that NetUtils does not treat as external are opened in place; spaces become %20
        // first because URI.create rejects a raw space.
        if (!NetUtils.isExternal(uri)) {
            // local file
            completionCallback.run();
            openDownloadedFile(
                    new File(URI.create(uri.replace(" ", "%20")))
            );
        } else {
            // remote file, try viewing anyway
            final File downloadingFile = new File(downloadingDirectory, remoteFileName);

            // The name is joined onto the directory without a check, so this guard rejects names
            // that resolve elsewhere: ../a.pdf canonicalises to the parent and fails the prefix
            // test.
            if (!isInDownloadingDirectory(downloadingFile)) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity,
                                activity.getString(R.string.downloading_files_error_download),
                                Toast.LENGTH_SHORT).show());
                completionCallback.run();
                return;
            }

            // With no file on disk, any stored row is stale, so it is deleted and the download is
            // marked new, which stops processHeaders from cancelling it.
            if (!downloadingFile.exists()) {
                checkFileInDB(isDirty -> {
                    if (isDirty) {
                        // old copy found in db
                        removeFromTable();
                    }
                    showDownloadingProcess(downloadingFile, true);
                });
            } else {
                // actual file found
                showDownloadingProcess(downloadingFile, false);
            }
        }
    }

    private boolean isInDownloadingDirectory(File file) {
        try {
            final String base = (downloadingDirectory != null ? downloadingDirectory : new File(""))
                    .getCanonicalPath();
            final String target = file.getCanonicalPath();
            // The separator is appended so that a sibling such as Download2 does not pass as being
            // inside Download.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // Paths that cannot be resolved count as outside the directory.
            return false;
        }
    }

    private void showDownloadingProcess(File downloadingFile, boolean isAbsolutelyNew) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.notification_downloading));
        progressDialog.setMessage(remoteFileName);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // null hides the n/m counter and leaves only the percentage.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100);

        // Cancelling stops the request and frees FileViewer's slot; after handleRequestEnd has
        // run, call is null and nothing happens.
        progressDialog.setOnCancelListener(di -> {
            if (call != null) {
                call.cancel();
                completionCallback.run();
            }
        });
        progressDialog.show();

        startDownload(progressDialog, downloadingFile, isAbsolutelyNew);
    }

    private void startDownload(ProgressDialog progressDialog,
                               File downloadingFile, boolean isAbsolutelyNew) {

        // remoteETag is read before this request's headers arrive, so it still holds null or a
        // value from an earlier response.
        final String tempFileName = "tmp_" + remoteETag;
        final File downloadingTempFile = new File(downloadingDirectory, tempFileName);
        final File newFile = new File(downloadingDirectory, remoteFileName);

        UserAccount acc = AccountStorage.fromPreferences(activity);
        // With a stored account, the request carries basic authorization for it; otherwise it is
        // sent without any.
        OkHttpClient.Builder builder = acc != null ?
                new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder())
                        .basicAuthorization(acc.login, acc.password)
                        .defaultBuilder()
                : NetUtils.getOkHttpClientBuilder();

        // Progress is current*100/max; for example, 512 of 2048 bytes gives 25.
        call = new AdvancedOkHttpClientBuilder(builder)
                .downloadProgress((current, max, done) ->
                        progressDialog.setProgress((int) (current * 100 / max)))
                .defaultBuilder()
                .eventListener(new EventListener() {
                    @Override
                    public void responseHeadersEnd(Call call, Response response) {
                        final Headers headers = response.headers();
                        // Runs on the call's thread as soon as the headers are in and before the
                        // body is read, so a cancel here skips the transfer.
                        processHeaders(headers, downloadingFile, isAbsolutelyNew);
                    }
                })
                .build()
                .newCall(
                        new Request.Builder().url(uri).build()
                );

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure whose message is Canceled, as the non-success branch passes, shows no
                // toast; the callback and dialog cleanup run either way.
                if (!"Canceled".equalsIgnoreCase(e.getMessage())) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity,
                                    activity.getString(R.string.downloading_files_error_download),
                                    Toast.LENGTH_SHORT).show());
                }
                completionCallback.run();
                handleRequestEnd();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body goes to the temp file first, so a failed write leaves the previous
                    // copy in place.
                    try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(downloadingTempFile))) {
                        bufferedSink.writeAll(response.body().source());
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }

                    // The old file and row are removed before the rename and the new row; the
                    // insert is queued after the delete on the single thread.
                    newFile.delete();
                    removeFromTable();
                    downloadingTempFile.renameTo(newFile);
                    createInTable();

                    openDownloadedFile(newFile);
                    completionCallback.run();
                    handleRequestEnd();
                } else {
                    // Non-2xx responses reuse the failure path with the Canceled message, so they
                    // end without a toast.
                    onFailure(call, new IOException("Canceled"));
                }
            }

            private void handleRequestEnd() {
                progressDialog.dismiss();
                if (RemoteFileViewTask.this.call != null) {
                    RemoteFileViewTask.this.call = null;
                }
            }
        });
    }

    private void processHeaders(Headers headers, File downloadingFile, boolean isAbsolutelyNew) {
        remoteETag = headers.get("etag");
        // Only a cached copy can be reused: with no ETag, or one equal to the stored ETag, the
        // download is cancelled and the local file opened. getLocalETag queries the database on
        // this thread.
        if (!isAbsolutelyNew && (remoteETag == null || remoteETag.equals(getLocalETag()))) {
            // no etag or file unchanged: open the local copy
            if (call != null) call.cancel();
            completionCallback.run();
            openDownloadedFile(downloadingFile);
        }
    }

    /**
     * The lookup runs on the executor, and the answer is posted to the main thread, where the
     * dialog is then built.
     */
    private void checkFileInDB(Runnable1<Boolean> post) {
        dbExecutor.execute(() -> {
            // Rows are keyed by the uri's hash and the name; for example, hash 12345 and a.pdf
            // give 12345_a.pdf.
            final ViewedFile[] files = ViewedFilesDatabase.getInstance(activity)
                    .viewedFiles().getFile(uri.hashCode() + "_" + remoteFileName);

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> post.run(files.length > 0));
        });
    }

    private String getLocalETag() {
        final String eTag = ViewedFilesDatabase.getInstance(activity)
                .viewedFiles()
                .getLocalETag(uri.hashCode() + "_" + remoteFileName);

        // A missing row maps to an empty string, so the comparison in processHeaders needs no null
        // check.
        return eTag != null ? eTag : "";
    }

    private void createInTable() {
        dbExecutor.execute(() -> {
            final ViewedFilesDatabase db = ViewedFilesDatabase.getInstance(activity);
            final ViewedFile viewedFile = new ViewedFile(uri.hashCode() + "_" + remoteFileName,
                    remoteETag);
            db.viewedFiles().insertFile(viewedFile);
        });
    }

    private void removeFromTable() {
        dbExecutor.execute(() -> {
            final ViewedFilesDatabase db = ViewedFilesDatabase.getInstance(activity);
            db.viewedFiles().deleteFile(uri.hashCode() + "_" + remoteFileName);
        });
    }

    private void openDownloadedFile(File downloadingFile) {
        // When Utils.openFile reports false, a toast is posted to the UI thread, since callers may
        // be on network threads.
        if (!Utils.openFile(activity, downloadingFile)) {
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, activity.getString(R.string.downloading_files_error_open),
                            Toast.LENGTH_SHORT).show());
        }
    }
}
