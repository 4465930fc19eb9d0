package com.midavel.android.disk_uploading;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.tools.functional.Fn;

import java.io.File;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

/**
 * One file of the upload dialog: the chosen Uri, what is known of it (name, size, local path or
 * content link) and the views of its row.
 */
public class UploadFile
{
	private final Uri  uri;
	private final View itemView;

	private String  name = "";
	private String  path = "";
	private Uri     contentProviderLink;
	private long    rawSize;
	private String  sizeString = "";
	private boolean unknownFilePath;

	private volatile boolean uploadCanceled;

	private UploadFile(Uri uri, View itemView)
	{
		this.uri = uri;
		this.itemView = itemView;
	}

	public static UploadFile create(FragmentActivity activity, Uri uri, View fileItem)
	{
		return new UploadFile(uri, fileItem);
	}

	/**
	 * Resolves the file off the main thread: a file:// Uri by its path, a content:// Uri through
	 * the content resolver; any other link is unknown. The callback runs on the main thread.
	 */
	public void execute(FragmentActivity activity, Fn.VoidUnary<UploadFile> callback)
	{
		Executors.newSingleThreadExecutor().execute(() ->
		{
			if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
				File file = new File(uri.getPath());
				name = file.getName();
				path = file.getAbsolutePath();
				rawSize = file.length();
				unknownFilePath = !file.isFile();
			}
			else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				contentProviderLink = uri;
				name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
				try (Cursor cursor = activity.getContentResolver().query(uri,
						new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
					if (cursor != null && cursor.moveToFirst()) {
						if (!cursor.isNull(0)) {
							name = cursor.getString(0);
						}
						rawSize = cursor.isNull(1) ? 0 : cursor.getLong(1);
					}
				}
				catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			else {
				name = uri.toString();
				unknownFilePath = true;
			}
			sizeString = Formatter.formatFileSize(activity, rawSize);

			activity.runOnUiThread(() -> callback.apply(this));
		});
	}

	public String getPath()
	{
		return path;
	}

	public String getName()
	{
		return name;
	}

	public String getExtension()
	{
		return FilenameUtils.getExtension(name);
	}

	public Uri getContentProviderLink()
	{
		return contentProviderLink;
	}

	public boolean isUnknownFilePath()
	{
		return unknownFilePath;
	}

	public long getRawSize()
	{
		return rawSize;
	}

	public String getSizeString()
	{
		return sizeString;
	}

	public boolean isUploadCanceled()
	{
		return uploadCanceled;
	}

	public void setUploadCanceled(boolean uploadCanceled)
	{
		this.uploadCanceled = uploadCanceled;
	}

	public View getItemView()
	{
		return itemView;
	}

	public ImageView getFileIconView()
	{
		return (ImageView) itemView.findViewById(R.id.sharing_file_icon);
	}

	public TextView getFileNameView()
	{
		return (TextView) itemView.findViewById(R.id.sharing_file_name);
	}

	public TextView getFileSizeView()
	{
		return (TextView) itemView.findViewById(R.id.sharing_file_size);
	}

	public TextView getFileStatusView()
	{
		return (TextView) itemView.findViewById(R.id.sharing_file_status);
	}

	public View getUplStatusContainer()
	{
		return itemView.findViewById(R.id.sharing_upl_status_container);
	}

	public ImageView getUplStatusImageView()
	{
		return (ImageView) itemView.findViewById(R.id.sharing_upl_status_image);
	}

	public View getUploadProgressContainerView()
	{
		return itemView.findViewById(R.id.sharing_upload_progress_container);
	}

	public ProgressBar getUploadProgressView()
	{
		return (ProgressBar) itemView.findViewById(R.id.sharing_upload_progress);
	}
}
