/*
 * Shows a full-screen, non-cancelable dialog that lists the URIs passed in its arguments and
 * uploads them as multipart posts to a server's disk storage. onCreateDialog reads the storage and
 * folder ids, then requestServerSettings fetches upload size limits and, whether that succeeds or
 * fails, hands the URI list to showFilesList, which builds one row per file through UploadFile.
 * Files within the limits become keys of uploadRequests. processSendClick starts an upload for
 * each key, copying content-provider files to a temporary file first, and uploadFile stores the
 * resulting Call under the same key. Rows are removed as uploads succeed or are canceled, and the
 * dialog closes once no row remains.
 */
package com.midavel.android.disk_uploading;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.buttons.ButtonUtils;
import com.midavel.tools.io.IoUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;
import com.midavel.tools.okhttp.ProgressRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

public class DiskUploadingDialog extends DialogFragment {

	public static final int RC_GET_FILE = 1234;
	public static final String FRAGMENT_TAG = "DiskUploadingDialog";

	/**
	 * Argument keys. DATA holds an ArrayList of Uri. STORAGE_ID must be non-empty for anything to
	 * load. FOLDER_ID may be empty, in which case the folderId query parameter is left out.
	 */
	public static final String ARGUMENTS_DATA = "com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.DATA";
	public static final String ARGUMENTS_STORAGE_ID = "com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.STORAGE_ID";
	public static final String ARGUMENTS_FOLDER_ID = "com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.FOLDER_ID";

	/**
	 * Notified by close() just before the dialog dismisses itself.
	 */
	public interface DialogDismissed {
		void onDismissed();
	}

	private LinearLayout	filesContainer;
	private TextView                                                   sendBtn;
	private FrameLayout                                                progressBar;
	/**
	 * Keys are the files that passed the size checks, and a value stays null until that file's
	 * upload starts. Send, cancel and statistics all iterate these keys, so a file that got a
	 * warning is never uploaded.
	 */
	private HashMap<UploadFile, Call> uploadRequests = new HashMap<>();

	private String storageId, folderId;
	private DialogDismissed callback;

	/**
	 * Counts files whose read callback has run; when it equals the number of URIs, the loading
	 * spinner is hidden.
	 */
	private int fileCounter;

	/**
	 * Server limits in bytes. A value of 0 is the default and is also kept when the server did not
	 * report success; it means no server limit applies, which leaves only the fixed 100 MiB cap.
	 */
	private long uploadMaxFilesize, postMaxSize;

	private FragmentActivity fragmentActivity;
	private Subscription     orientationChanged;

	public DiskUploadingDialog()
	{
	}

	@Override
	public void onAttach(Context context)
	{
		// Kept so network callbacks can post work to the UI thread. The cast requires the host to
		// be a FragmentActivity, and later code casts it further to AppActivity.
		fragmentActivity = (FragmentActivity)context;
		super.onAttach(context);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Done in onStart because the dialog window is shown by then; it stretches the window to
		// fill the screen.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View  topView      = LayoutInflater.from(getContext()).inflate(R.layout.disk_uploading_dialog, null);
		LinearLayout containerView = (LinearLayout) topView.findViewById(R.id.view_container);
		TextView cancelBtn     = (TextView) topView.findViewById(R.id.sharing_button_cancel);
		sendBtn       = (TextView) topView.findViewById(R.id.sharing_button_send);
		filesContainer = (LinearLayout) topView.findViewById(R.id.files_list);
		progressBar = (FrameLayout) topView.findViewById(R.id.progress_container);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color = ResourcesCompat.getColor(getResources(), R.color.colorAccent, null);
			cancelBtn.setBackground(ButtonUtils.createRippleDrawable(color));
			sendBtn.setBackground(ButtonUtils.createRippleDrawable(color));
		}

		AppCompatDialog dialog = new AppCompatDialog(getActivity());
		dialog.setContentView(topView);
		dialog
				.getWindow()
				.setBackgroundDrawable(new ColorDrawable(
						ResourcesCompat.getColor(getResources(), R.color.disk_upl_dialog_outside_background, null)));
		// Outside touches, the back key and the fragment's own cancel path are all disabled, so
		// the dialog leaves only through close().
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		this.setCancelable(false);

		containerView.setLayoutParams(setMargin(fragmentActivity.getResources().getConfiguration().orientation,
												containerView));

		// Re-applies the margins on each configuration change reported by the host activity.
		// Events that arrive faster than they are handled are dropped. The subscription is
		// released in onDestroyView.
		orientationChanged =
				((AppActivity) fragmentActivity)
						.onConfigurationChanged()
						.onBackpressureDrop()
						.subscribe(config -> containerView.setLayoutParams(setMargin(config.orientation, containerView)));

		sendBtn.setOnClickListener(v -> processSendClick());

		cancelBtn.setOnClickListener(v ->
									 {
										 // Marks and cancels every pending upload before
										 // dismissing.
										 cancelAllUploads();
										 close();
									 });

		Bundle args = getArguments();
		if (args != null) {
			storageId =
					args.getString(DiskUploadingDialog.ARGUMENTS_STORAGE_ID, "");
			folderId = args.getString(DiskUploadingDialog.ARGUMENTS_FOLDER_ID, "");
			// With no storage id nothing is requested and the list stays empty; processSendClick
			// also returns early in that case.
			if (!storageId.isEmpty()) {
				ArrayList<Uri>
						data =
						args.getParcelableArrayList(DiskUploadingDialog.ARGUMENTS_DATA);
				if (data != null && !data.isEmpty()) {
					requestServerSettings(data);
				}
			}
		}

		return dialog;
	}

	/**
	 * Mutates the view's existing FrameLayout params, so the view's parent must be a FrameLayout.
	 * Any orientation other than landscape or portrait leaves the margins unchanged. The same
	 * instance is returned so the caller can set it back on the view.
	 */
	private ViewGroup.LayoutParams setMargin(int orientation, View view)
	{
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutParams.topMargin = layoutParams.bottomMargin =
					(int) getResources().getDimension(R.dimen.disk_upl_dialog_margin_ver_land);
			layoutParams.leftMargin = layoutParams.rightMargin =
					(int) getResources().getDimension(R.dimen.disk_upl_dialog_margin_hor_land);
		}
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParams.topMargin = layoutParams.bottomMargin =
					(int) getResources().getDimension(R.dimen.disk_upl_dialog_margin_ver_port);
			layoutParams.leftMargin = layoutParams.rightMargin =
					(int) getResources().getDimension(R.dimen.disk_upl_dialog_margin_hor_port);
		}

		return layoutParams;
	}

	@Override
	public void onDestroyView()
	{
		// Stops the margin updates once the view is gone, and drops the callback so a later
		// close() does not notify it.
		if (orientationChanged != null) {
			orientationChanged.unsubscribe();
		}

		if (callback != null) {
			callback = null;
		}

		super.onDestroyView();
	}

	/**
	 * Removes any fragment already registered under the same tag, then adds this one with
	 * commitAllowingStateLoss, so showing also works after the host has saved its state. The two
	 * DialogFragment fields are set by reflection to the values the stock show() sets before its
	 * commit. If they cannot be found or set, the stock show() is used instead.
	 */
	@Override
	public void show(FragmentManager fragmentManager, String tag)
	{
		FragmentTransaction ft       = fragmentManager.beginTransaction();
		Fragment            previous = fragmentManager.findFragmentByTag(tag);
		if (previous != null) {
			ft.remove(previous);
			ft.commitAllowingStateLoss();
		}

		try {
			Field
					dismissedField =
					DialogFragment.class.getDeclaredField("mDismissed");
			Field
					shownByMeField =
					DialogFragment.class.getDeclaredField("mShownByMe");
			dismissedField.setAccessible(true);
			shownByMeField.setAccessible(true);
			dismissedField.setBoolean(this, false);
			shownByMeField.setBoolean(this, true);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(this, tag);
			transaction.commitAllowingStateLoss();
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
			super.show(fragmentManager, tag);
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
			super.show(fragmentManager, tag);
		}
	}

	/**
	 * Fetches the upload limits using the account's basic auth. A failure and every response, even
	 * an unparsable one, continue to showFilesList, so the list still appears with only the fixed
	 * cap when the limits are unknown.
	 */
	private void requestServerSettings(@NonNull final ArrayList<Uri> data)
	{
		final UserAccount account  = AccountStorage.fromPreferences(fragmentActivity);
		final OkHttpClient
				okHttpClient =
				new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder())
						.basicAuthorization(account.login, account.password)
						.build();

		okHttpClient.newCall(new Request.Builder()
									 .url(account.serverUrl.toString() + "/bitrix/tools/disk/uf.php?action" +
												  "=getUploadIniSettings")
									 .build())
					.enqueue(new Callback()
					{
						@Override
						public void onFailure(Call call, IOException e)
						{
							proceed();
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException
						{
							ResponseBody responseBody = response.body();
							if (response.isSuccessful() && responseBody != null) {
								try {
									JSONObject
											jsonResponse =
											new JSONObject(responseBody.source().readUtf8());
									String
											responseStatus =
											jsonResponse.optString("status");
									if ("success".equalsIgnoreCase(responseStatus)) {
										uploadMaxFilesize =
												jsonResponse.optLong(
														"upload_max_filesize");
										postMaxSize =
												jsonResponse.optLong("post_max_size");
									}
								}
								catch (JSONException e) {
									e.printStackTrace();
								}
							}

							proceed();
						}

						private void proceed()
						{
							// Runs on OkHttp's thread. The isAdded check skips building the list
							// if the dialog is gone by the time the response arrives.
							if (fragmentActivity != null) {
								fragmentActivity
										.runOnUiThread(() -> { if (isAdded()) showFilesList(data); });
							}
						}
					});
	}

	/**
	 * Inflates a row for each non-null URI and lets UploadFile read each file asynchronously. The
	 * callback fills in the row and sorts the file into uploadable or warned. Example: with a
	 * server upload_max_filesize of 50 MiB, a 60 MiB file gets the limit warning and is not added
	 * to uploadRequests, while a 10 MiB file is added and enables Send.
	 */
	private void showFilesList(@NonNull final ArrayList<Uri> data)
	{

		for (Uri uri : data) {
			if (uri == null) {
				continue;
			}

			final View
					fileItem =
					LayoutInflater.from(fragmentActivity).inflate(R.layout.sharing_file_item, filesContainer, false);

			fragmentActivity.runOnUiThread(() -> filesContainer.addView(fileItem));

			UploadFile.create(fragmentActivity, uri, fileItem).execute(fragmentActivity, file ->
			{
				// A dialog closed while the file was read shows nothing more.
				if (!isAdded()) {
					return;
				}
				fileCounter++;
				file.getFileIconView().setImageResource(
						SharingUtils.getFileIconResIdFromExtension(getResources(), file.getExtension()));

				file.getFileNameView().setText(file.getName());
				file.getFileNameView().setHint(file.getName());
				file.getFileSizeView().setText(file.getSizeString());
				// Tapping a row's status area cancels that file. The flag is set first so that
				// uploadFile skips an upload that has not started yet. Then the call is canceled
				// if it exists and the row is removed. Send is disabled when no file is left to
				// upload, and the dialog closes when no row is left.
				file.getUplStatusContainer().setOnClickListener(v ->
																{
																	file.setUploadCanceled(true);

																	Call call = uploadRequests.get(file);
																	if (call != null) {
																		call.cancel();
																	}
																	uploadRequests.remove(file);
																	fragmentActivity
																			.runOnUiThread(() -> filesContainer
																					.removeView(
																							file.getItemView()));

																	if (uploadRequests.size() == 0) {
																		sendBtn.setEnabled(false);
																	}

																	if (filesContainer.getChildCount() == 0) {
																		close();
																	}
																});

				// A link without a readable path gets a warning. Otherwise the size is checked
				// against a fixed 100 MiB (104,857,600 bytes) cap and against each server limit
				// that is above zero; exceeding any one of them gives the limit warning.
				if (file.isUnknownFilePath()) {
					showUploadWarning(file, getString(R.string.sharing_unsupported_link));
				}
				else if (file.getRawSize() > (100 * 1024 * 1024) ||
						(uploadMaxFilesize > 0 && file.getRawSize() > uploadMaxFilesize) ||
						(postMaxSize > 0 && file.getRawSize() > postMaxSize)) {
					showUploadWarning(file, getString(R.string.sharing_error_limit_file));
				}
				else {
					// A null value marks the file as ready but not yet started.
					uploadRequests.put(file, null);
					sendBtn.setEnabled(true);
				}

				if (fileCounter == data.size()) {
					fragmentActivity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
				}
			});
		}
	}

	/**
	 * Statistics are sent and Send is disabled before the storage check, so a click with no
	 * storage id still counts and leaves the button off. Each file gets its progress bar reset.
	 * Files with a path upload directly. Content-provider files are first copied into the app's
	 * files directory on their own executor. A file with neither a path nor a link closes the
	 * whole dialog.
	 */
	public void processSendClick()
	{
		sendStatistics();
		sendBtn.setEnabled(false);

		if (storageId.isEmpty()) {
			return;
		}

		for (UploadFile file : uploadRequests.keySet()) {
			final InputMethodManager
					inputMethodManager =
					(InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

			inputMethodManager
					.hideSoftInputFromWindow(file.getItemView().getWindowToken(), 0);

			file.getUplStatusImageView().setImageResource(R.drawable.upload_error_icon);
			file.getUploadProgressView().setProgress(0);
			file.getUploadProgressContainerView().setVisibility(View.VISIBLE);

			if (!file.getPath().isEmpty()) {
				uploadFile(file, new File(file.getPath()), false);
			}
			else if (file.getContentProviderLink() != null) {
				// A new single-thread executor is created for each file, so copies run
				// concurrently. The copy is temporary and is deleted in the upload callback.
				final ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(() ->
								 {
									 try {
										 final File tempFile = resolveInDir(fragmentActivity.getFilesDir(), file.getName());
										 IoUtils.createFileFromInputStream(
												 fragmentActivity.getContentResolver().openInputStream(
														 file.getContentProviderLink()), tempFile);
										 uploadFile(file, tempFile, true);
									 }
									 catch (IOException e) {
										 e.printStackTrace();
										 // A failed copy closes the whole dialog, not just this
										 // file's row.
										 close();
									 }
								 });
			}
			else {
				close();
			}
		}
	}

	/**
	 * Keeps only the last path segment of name and requires that the canonical parent of the
	 * result is baseDir itself. Example: "a/../b.txt" becomes "b.txt" inside baseDir. A name of
	 * ".." gives baseDir/.., whose canonical parent is not baseDir, so an IOException is thrown.
	 */
	private static File resolveInDir(File baseDir, String name) throws IOException
	{
		File target = new File(baseDir, new File(name).getName());
		if (!baseDir.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) {
			throw new IOException("File name does not resolve inside the files directory: " + name);
		}
		return target;
	}

	private void sendStatistics()
	{
		if (fragmentActivity != null) {
			HashMap<String, String> data = new HashMap<String, String>()
			{{
				put("insideApp", String.valueOf(true));
				// multiUpload is true when more than one file is queued for upload.
				put("multiUpload", String.valueOf(uploadRequests.size() > 1));
			}};

			((AppActivity) fragmentActivity).sendEventToFabric("shareToDisk", data);
		}
	}

	/**
	 * Builds a multipart POST with the file under the form field "file". It is named by the row's
	 * text, or by the local file's name when that text is empty. Upload progress is posted to the
	 * UI as a bar and a sent/total label. Nothing happens if the file was canceled before this
	 * point; otherwise the Call replaces the null placeholder in uploadRequests so the cancel
	 * paths can reach it.
	 */
	private void uploadFile(final UploadFile file, final File uploadFile, final boolean isContentProvider)
	{
		final String fileName = file.getFileNameView().getText().toString();
		final ProgressBar uplProgress = file.getUploadProgressView();
		final UserAccount account = AccountStorage.fromPreferences(fragmentActivity);

		if (!file.isUploadCanceled()) {
			Call call =
					new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder())
							.basicAuthorization(account.login, account.password)
							.build()
							.newCall(
									new ProgressRequestBuilder()
											.uploadProgress((uploaded, total, done) ->
											{
												if (fragmentActivity != null) {
													fragmentActivity.runOnUiThread(() ->
																				   {
																					   uplProgress.setMax((int) total);
																					   uplProgress
																							   .setProgress((int) uploaded);
																					   file.getFileSizeView().setText(
																							   createProgressValue(uploaded, total));
																				   });
												}
											})
											.post(new MultipartBody.Builder()
														  .addFormDataPart("file", fileName.isEmpty() ? uploadFile.getName() : fileName,
																		   RequestBody.create(null, uploadFile))
														  .setType(MultipartBody.FORM)
														  .build())
											.url(account.serverUrl.toString() +
														 "/mobile/ajax.php?mobile_action=disk_uf_view&action=" +
														 "uploadFileMobileImport" +
														 "&storageId=" + storageId +
														 (!folderId.isEmpty()
																 ? "&folderId=" + folderId
																 : ""))
											.build());

			uploadRequests.put(file, call);

			call.enqueue(new Callback()
			{
				@Override
				public void onFailure(Call call, IOException e)
				{
					// proceed runs first on both paths, so the temporary copy is deleted and the
					// progress bar hidden whatever the outcome.
					proceed();
					showUploadWarning(file, fragmentActivity.getString(R.string.upload_to_disk_fail));
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					proceed();
					ResponseBody responseBody = response.body();
					if (response.isSuccessful() && responseBody != null) {
						try {
							JSONObject json = new JSONObject(responseBody.source().readUtf8());
							// Only a JSON status of success removes the row, and the dialog closes
							// if it was the last row. Any other status, a parse error or a
							// non-successful response leaves the row in place with the failure
							// warning.
							if (json.optString("status", "").equalsIgnoreCase("success")) {
								fragmentActivity
										.runOnUiThread(() ->
													   {
														   filesContainer
																   .removeView(file.getItemView());
														   if (filesContainer.getChildCount() == 0) {
															   close();
														   }
													   });
							}
							else {
								showUploadWarning(file, fragmentActivity.getString(R.string.upload_to_disk_fail));
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
							showUploadWarning(file, fragmentActivity.getString(R.string.upload_to_disk_fail));
						}
					}
					else {
						showUploadWarning(file, fragmentActivity.getString(R.string.upload_to_disk_fail));
					}
				}

				private void proceed()
				{
					if (isContentProvider) {
						uploadFile.delete();
					}

					fragmentActivity
							.runOnUiThread(() -> file.getUploadProgressContainerView().setVisibility(View.GONE));
				}
			});
		}
	}

	/**
	 * Sets the canceled flag on every key first, so uploads that have not started are skipped.
	 * Then it cancels each existing call; null placeholders are skipped.
	 */
	public void cancelAllUploads()
	{
		for (UploadFile file : uploadRequests.keySet()) {
			if (file != null) {
				file.setUploadCanceled(true);
			}
		}

		for (Call call : uploadRequests.values()) {
			if (call != null) {
				call.cancel();
			}
		}
	}

	/**
	 * Formats both sizes in human-readable units as "sent / total"; a total of -1 is shown as 0.
	 */
	@NonNull
	private String createProgressValue(long passed, long fullSize)
	{
		return new StringBuilder()
				.append(Formatter.formatFileSize(fragmentActivity, passed))
				.append(" / ")
				.append(Formatter.formatFileSize(fragmentActivity, fullSize == -1 ? 0 : fullSize))
				.toString();
	}

	/**
	 * With a message, the size text is hidden and the message is shown in its place. With a null
	 * or empty message, only the icon changes and the size text is restored.
	 */
	private void showUploadWarning(final UploadFile file, @Nullable final String message)
	{
		fragmentActivity.runOnUiThread(() ->
									   {
										   TextView fileSize = file.getFileSizeView();
										   file.getUplStatusImageView().setImageResource(R.drawable.upload_warning_icon);
										   if (!TextUtils.isEmpty(message)) {
											   TextView fileStatus = file.getFileStatusView();
											   fileStatus.setText(message);
											   fileSize.setVisibility(View.GONE);
											   fileStatus.setVisibility(View.VISIBLE);
										   }
										   else {
											   fileSize.setText(file.getSizeString());
										   }
									   });
	}

	public void setCallback(DialogDismissed callback)
	{
		this.callback = callback;
	}

	/**
	 * Notifies the callback before dismissing. dismissAllowingStateLoss lets the dialog close even
	 * after the host has saved its state.
	 */
	public void close()
	{
		if (callback != null) {
			callback.onDismissed();
		}

		this.dismissAllowingStateLoss();
	}
}
