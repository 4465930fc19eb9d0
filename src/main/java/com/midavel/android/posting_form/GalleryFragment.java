/*
 * Shows a selectable grid of media files from the device and passes the chosen files to a
 * listener. onViewCreated reads the media type and the selection limit from the arguments and
 * builds a grid adapter. It fills the adapter from a MediaManager cache for that type, or asks the
 * manager to load the gallery, and then follows the manager's update stream until the fragment is
 * destroyed. The back key, Cancel and Done each clear the adapter's selection, and Done first
 * hands the selected files to the listener. onDestroyView unregisters the key interceptor and the
 * content observer that were set up here.
 */
package com.midavel.android.posting_form;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.controllers.MediaManager;
import com.midavel.android.navigation.ActionBar;
import com.midavel.android.navigation.BXFragment;
import com.midavel.tools.Consts;
import com.midavel.tools.buttons.ButtonUtils;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.io.File;

import rx.android.schedulers.AndroidSchedulers;

public class GalleryFragment extends BXFragment {
	public static final String ARGUMENT_MEDIA_TYPE = "media-type";
	public static final String ARGUMENT_MAX_SELECTED = "max-selected";

	public interface OnResultSelectListener {
		void onResultSelected(Iterable<File> files);
	}

	private OnResultSelectListener onResultSelectListener;
	private AppActivity.KeyInterceptor backButtonInterceptor;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar.setStatusBarBackground(Option.option(new ColorDrawable(Color.WHITE)));
		return inflater.inflate(R.layout.gallery_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
		AppActivity activity = (AppActivity) getActivity();
		final Bundle args = getArguments();
		if(activity != null && args != null) {
			final int mediaType = args.getInt(ARGUMENT_MEDIA_TYPE);
			int maxSelected = args.getInt(ARGUMENT_MAX_SELECTED);
			final GalleryAdapter adapter = new GridGalleryAdapter(activity, maxSelected);

			// The lambda ignores both of its arguments, so it clears the selection for any event
			// the activity passes to it, and it returns false on every call.
			backButtonInterceptor = (i, k) -> {
				adapter.resetSelection();
				return false;
			};
			activity.registerKeyEventInterceptor(backButtonInterceptor);

			View errorText = view.findViewById(R.id.error_text);
			RecyclerView galleryGrid = (RecyclerView) view.findViewById(R.id.gallery_grid);
			galleryGrid.setAdapter(adapter);

			((SimpleItemAnimator) galleryGrid.getItemAnimator()).setSupportsChangeAnimations(false);

			// The manager is a shared instance, so its caches outlive this fragment. Any type
			// other than picture or video reads the combined media cache, and loadGallery runs
			// only when the cache for the type is empty.
			MediaManager manager = MediaManager.getInstance();
			manager.enableContentObserver(activity, mediaType);
			// takeUntil ends the subscription on the fragment's destroy event, and each update is
			// handled on the main thread.
			manager.onGalleryUpdated()
					.takeUntil(destroyEvent())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(items -> {
						// An empty update shows the error text and keeps the adapter's current
						// items. Nothing here hides that text again.
						if(!items.isEmpty()) {
							adapter.setItems(items);
						} else {
							errorText.setVisibility(View.VISIBLE);
						}
					});

			// 0 - фото, 1 - видео
			if(mediaType == Consts.MEDIA_TYPE_PICTURE && !manager.photoCache.isEmpty()) {
				Log.d("Gallery", "loaded image chache");
				adapter.setItems(manager.photoCache);
			} else if(mediaType == Consts.MEDIA_TYPE_VIDEO && !manager.videoCache.isEmpty()) {
				Log.d("Gallery", "loaded video chache");
				adapter.setItems(manager.videoCache);
			} else if(mediaType != Consts.MEDIA_TYPE_PICTURE && mediaType != Consts.MEDIA_TYPE_VIDEO && !manager.mediaCache.isEmpty()) {
				Log.d("Gallery", "loaded media chache");
				adapter.setItems(manager.mediaCache);
			} else {
				manager.loadGallery(activity, mediaType);
			}

			final Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
			cancelButton.setOnClickListener(v -> {
				activity.getNavigator("LEVEL_CURRENT").removeCurrentAndSubsequentPages();
				adapter.resetSelection();
			});

			final Button doneButton = (Button) view.findViewById(R.id.button_done);
			doneButton.setOnClickListener(v -> {
				// With no listener set, Done only clears the selection. The totallylazy map is
				// lazy, so items are turned into files whenever the listener iterates the result.
				if(onResultSelectListener != null) {
					onResultSelectListener.onResultSelected(Sequences.sequence(adapter.getSelectedItems()).map(i -> i.file));
				}
				adapter.resetSelection();
			});

			// Ripple drawables need Lollipop, so older versions keep the buttons' plain
			// backgrounds. Each button's existing background is passed into its ripple.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cancelButton.setBackground(ButtonUtils.createRippleDrawable(Color.WHITE, cancelButton.getBackground()));
				doneButton.setBackground(ButtonUtils.createRippleDrawable(Color.WHITE, doneButton.getBackground()));
			}
		}
	}

	@Override
	public void onDestroyView() {
		AppActivity context = (AppActivity) getContext();
		if(context != null) {
			context.unregisterKeyEventInterceptor(backButtonInterceptor);
		}
		MediaManager.getInstance().disableContentObserver(getContext());
		super.onDestroyView();
		// Dropping the listener means the fragment no longer refers to its caller, and the ref
		// watcher is then given this fragment.
		onResultSelectListener = null;
		App.getRefWatcher(getContext()).watch(this);
	}

	public void setOnResultSelectListener(OnResultSelectListener onResultSelectListener) {
		this.onResultSelectListener = onResultSelectListener;
	}
}
