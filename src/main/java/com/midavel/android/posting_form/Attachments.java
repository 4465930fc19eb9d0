package com.midavel.android.posting_form;

import android.animation.LayoutTransition;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.remote_file_viewer.FileViewer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The attached files of a form and their preview panel: a row of tiles, each with the file's
 * preview (or its type icon and name) and a remove button. The list may be changed from any
 * thread; the views and the listeners are dealt with on the UI thread.
 */
public class Attachments {
	public interface OnDataChangeListener {
		void onDataChanged(int attachmentsCount);
		void onRemoved(Attachment attachment);
	}

	public interface OnPanelVisibilityListener {
		void onPanelVisibilityChanged(boolean visible);
	}

	private final AppActivity activity;
	private final boolean showPreviews;
	private final HorizontalScrollView previewPanel;
	private final LinearLayout tiles;
	/**
	 * Guarded by locking on the list itself; it may be changed from any thread.
	 */
	private final List<Attachment> attachmentList = new ArrayList<>();
	/**
	 * Only touched on the UI thread, so it has no lock.
	 */
	private final Map<Attachment, View> tileViews = new HashMap<>();

	private OnDataChangeListener onDataChangeListener;
	private OnPanelVisibilityListener onPanelVisibilityListener;

	/**
	 * Without showPreviews the panel stays hidden: the files are then sent on their own as soon as
	 * they are attached.
	 */
	public Attachments(AppActivity activity, ViewGroup previewsContainer, boolean showPreviews) {
		this.activity = activity;
		this.showPreviews = showPreviews;

		previewPanel = new HorizontalScrollView(activity);
		previewPanel.setHorizontalScrollBarEnabled(false);
		// Hidden until the first tile is added, and kept hidden when previews are off.
		previewPanel.setVisibility(View.GONE);
		previewPanel.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		tiles = new LinearLayout(activity);
		tiles.setOrientation(LinearLayout.HORIZONTAL);
		previewPanel.addView(tiles);

		setAnimate(true);
	}

	public View getPreviewPanel() {
		return previewPanel;
	}

	public List<Attachment> getAttachmentList() {
		synchronized (attachmentList) {
			return new ArrayList<>(attachmentList);
		}
	}

	public void setAnimate(boolean animate) {
		// Null turns the add and remove animation off.
		tiles.setLayoutTransition(animate ? new LayoutTransition() : null);
	}

	public void add(Attachment attachment) {
		int count;
		synchronized (attachmentList) {
			attachmentList.add(attachment);
			// The count is taken under the lock, so each listener call reports the size right
			// after its own change, even when later changes are already queued.
			count = attachmentList.size();
		}

		activity.runOnUiThread(() -> {
			// Views are made on the UI thread; runOnUiThread runs the action at once when already
			// there.
			View tile = createTile(attachment);
			tileViews.put(attachment, tile);
			tiles.addView(tile);
			updatePanelVisibility();

			if (onDataChangeListener != null)
				onDataChangeListener.onDataChanged(count);
		});
	}

	/**
	 * The user's removal of one file: the listener hears of the file and of the new count.
	 */
	public void remove(Attachment attachment) {
		int count;
		synchronized (attachmentList) {
			// An attachment that is unknown or already removed is ignored, so two taps on remove
			// give one removal and one notice.
			if (!attachmentList.remove(attachment))
				return;
			count = attachmentList.size();
		}

		activity.runOnUiThread(() -> {
			// The tile may already be gone if clear ran in between.
			View tile = tileViews.remove(attachment);
			if (tile != null)
				tiles.removeView(tile);
			updatePanelVisibility();

			if (onDataChangeListener != null) {
				onDataChangeListener.onRemoved(attachment);
				onDataChangeListener.onDataChanged(count);
			}
		});
	}

	public void clear() {
		synchronized (attachmentList) {
			// Clearing gives no onRemoved calls, only a count of 0.
			attachmentList.clear();
		}

		activity.runOnUiThread(() -> {
			tileViews.clear();
			tiles.removeAllViews();
			updatePanelVisibility();

			if (onDataChangeListener != null)
				onDataChangeListener.onDataChanged(0);
		});
	}

	/**
	 * Images open in the photo gallery; other local files in an app for their type, other portal
	 * files are downloaded and then opened.
	 */
	public void openAttachment(Attachment attachment) {
		if (!attachment.dataUri.isDefined())
			return;

		Uri uri = attachment.dataUri.get();

		if (attachment.isLocalFile && !isImage(attachment.type)) {
			Utils.openFile(activity, new File(uri.getPath()));
		} else {
			// Local files are passed by path, remote ones by their full URI.
			String url = attachment.isLocalFile ? uri.getPath() : uri.toString();
			FileViewer.openFile(activity, attachment.filename, url, attachment.isLocalFile, activity.getCurrentNavLevel());
		}
	}

	public void setOnDataChangeListener(OnDataChangeListener listener) {
		this.onDataChangeListener = listener;
	}

	public void setOnPanelVisibilityListener(OnPanelVisibilityListener listener) {
		this.onPanelVisibilityListener = listener;
	}

	private static boolean isImage(String extension) {
		// Locale.US makes "JPG" become "jpg" on any device locale; the MIME types checked start
		// with "image", e.g. image/png.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		return mime != null && mime.startsWith("image");
	}

	private void updatePanelVisibility() {
		// The panel follows the tiles actually shown, not the list, which may already hold queued
		// changes.
		boolean visible = showPreviews && tiles.getChildCount() > 0;

		// The listener hears only of real changes.
		if (visible != (previewPanel.getVisibility() == View.VISIBLE)) {
			previewPanel.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (onPanelVisibilityListener != null)
				onPanelVisibilityListener.onPanelVisibilityChanged(visible);
		}
	}

	private View createTile(Attachment attachment) {
		AttachmentView tile = (AttachmentView) LayoutInflater.from(activity)
			.inflate(R.layout.post_attachment, tiles, false);

		if (attachment.thumbnailType == Attachment.ThumbnailType.PREVIEW) {
			// The tile height is used for both sides, so the preview is decoded as a square.
			int size = tile.getLayoutParams().height;

			tile.preview.setVisibility(View.VISIBLE);
			tile.iconContainer.setVisibility(View.GONE);
			tile.preview.setController(Fresco.newDraweeControllerBuilder()
				.setImageRequest(ImageRequestBuilder.newBuilderWithSource(attachment.thumbnailUri)
					.setResizeOptions(new ResizeOptions(size, size)).build())
				.setOldController(tile.preview.getController())
				.build());
		} else {
			tile.preview.setVisibility(View.GONE);
			tile.iconContainer.setVisibility(View.VISIBLE);
			tile.iconView.setImageURI(attachment.thumbnailUri);
			tile.iconTextView.setText(attachment.filename);
		}

		// A file with its own click action (a portal file put into the text) keeps it; the others
		// open. The action is looked up on the click, as it may be set after the file is added.
		tile.setOnClickListener(v -> {
			if (attachment.onClickListener.isDefined())
				attachment.onClickListener.get().onClick(v);
			else
				openAttachment(attachment);
		});
		// Goes through remove, so the listener hears of the file and the new count.
		tile.removeButton.setOnClickListener(v -> remove(attachment));

		return tile;
	}
}
