/*
 * Runs the attachment part of a posting form. It reads file and button settings given as JSON,
 * builds an action sheet whose items open a disk file list, the device gallery or the camera, and
 * collects the picked files into an Attachments model shown in a preview panel. setFileSettings
 * and setButtonSettings must be called before initialize, because initialize reads both without
 * null checks; isOperational reports whether they are set. When the sheet is shown, a horizontal
 * mini gallery is placed above it, and selecting pictures there turns the gallery button into an
 * "attach N files" action. generateFormData later turns the text and the collected attachments
 * into one JSON payload.
 */
package com.midavel.android.posting_form;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.action_sheet.ActionSheet;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.action_sheet.BXActionSheetItemView;
import com.midavel.android.controllers.MediaManager;
import com.midavel.android.lists.JsonList;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListItem;
import com.midavel.android.lists.ListPage;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.tools.Consts;
import com.midavel.tools.Utils;
import com.midavel.tools.activity.ResultActivityHelper;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.midavel.tools.log.Logger;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.CameraLauncher;
import org.apache.cordova.camera.FileHelper;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Receives show and hide events from the ActionSheetManager passed to initialize and forwards them
 * to the optional Listener.
 */
public class AttachmentsManager implements ActionSheetManager.Listener {
	private static final String TAG = AttachmentsManager.class.getSimpleName();

	/**
	 * Compared with sendLocalFileMethod in requiredBase64; only this exact value enables inline
	 * file content.
	 */
	private static final String SEND_FILE_METHOD_BASE64 = "base64";

	/**
	 * Makes the storage permission check and the mini gallery activation happen once, on the first
	 * showAttachmentSheet call that finds the gallery button.
	 */
	private boolean firstOpen = true;
	/**
	 * Post-incremented by generateLocalFileId and never reset, so local ids are unique within one
	 * manager.
	 */
	private int nextFileId;
	private final Logger logger;
	private ActionSheetManager actionSheetManager;

	/**
	 * Captured by the sheet listener in initialize when it reports the view tagged with the
	 * gallery button title; it stays null until then.
	 */
	private BXActionSheetItemView gallaryButton;
	private Attachments attachments;
	/**
	 * Index 6 of the camera settings array; it stays 0 when no "resize" settings were given.
	 */
	private int mediaType;
	private int previewMaxWidth;
	private int previewMaxHeight;
	/**
	 * Filled only when a "disk" button item is parsed; chooseBitrixDiskFile logs an error and
	 * returns while it is null.
	 */
	private JSONObject bxdiskDataSource;
	/**
	 * Initial attachments given from outside; when set, isSendFileSeparately returns false.
	 */
	private JSONArray attachedFiles;
	private boolean sendFileSeparately;
	private String sendLocalFileMethod;
	private JSONObject fileSettings;
	private JSONObject buttonSettings;
	public int maxAttachedFilesCount;

	private Listener listener;

	private final AppActivity activity;
	private String navigatorLevel;
	private RecyclerView miniGallery;
	/**
	 * Positional argument array for the camera plugin's takePicture call; the index order is the
	 * one built by getCameraSettings.
	 */
	private JSONArray cordovaCameraSettings;
	private String defaultGalleryButtonTitle;
	/**
	 * Stored together with defaultGalleryButtonTitle so resetGalleryButton can undo the mini
	 * gallery's relabelling.
	 */
	private View.OnClickListener defaultGalleryButtonAction;
	private Subscription miniGallerySub;

	/**
	 * Log output from this manager goes to the native_input.log file.
	 */
	public AttachmentsManager(AppActivity activity, String navigatorLevel) {
		this.activity = activity;
		this.navigatorLevel = navigatorLevel;

		logger = new Logger(getClass().getSimpleName());
		logger.setFileName("native_input.log");
	}

	/**
	 * Builds the model, the sheet and the mini gallery from the stored settings, and returns the
	 * Attachments object that generateFormData later reads.
	 */
	public Attachments initialize(
		ActionSheetManager actionSheetManager,
		final ViewGroup attachmentPreviewsContainer,
		int defaultMaxAttachedFilesCount
	) {
		// When this flag is set, Attachments gets false as its third argument, and
		// isSendFileSeparately can report true.
		sendFileSeparately = Utils.yesOrTrue(fileSettings.optString("sendFileSeparately"));

		attachments = new Attachments(
			activity, attachmentPreviewsContainer, !sendFileSeparately
		);

		// Called before any Attachment is created below or later by the pickers.
		Attachment.sharedInit(activity);

		// The view work is posted to the UI thread, so initial attachments may be added after
		// initialize has already returned.
		activity.runOnUiThread(() -> {
			View previews = attachments.getPreviewPanel();
			ViewGroup previewsParent = (ViewGroup) previews.getParent();

			/* detach this attachments preview panel from previous parent */
			if (previewsParent != null)
				previewsParent.removeView(previews);

			attachmentPreviewsContainer.addView(previews);

			// Each entry becomes a preview attachment; an entry that is not a JSON object is
			// printed and skipped, and the others are still added.
			if (attachedFiles != null) {
				List<Attachment> previewAttachments = new ArrayList<>(attachedFiles.length());

				for (int i = 0; i < attachedFiles.length(); ++i) {
					try {
						previewAttachments.add(Attachment.fromInitialData(attachedFiles.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				addAttachments(previewAttachments);
			}
		});

		this.actionSheetManager = actionSheetManager;
		actionSheetManager.setListener(this);

		// The sheet is keyed by TAG; show, and remove in clear, use the same key.
		ActionSheet actionSheet = actionSheetManager.create(TAG, "");
		actionSheet.setListener(view -> {
			if (view.getTag().equals(defaultGalleryButtonTitle))
				gallaryButton = (BXActionSheetItemView) view;
		});

		// Initialize 'fileSettings'
		{
			// "resize" may be a ready positional array, used as is, or an object, which
			// getCameraSettings converts into that array.
			if (fileSettings.has("resize")) {
				cordovaCameraSettings = fileSettings.optJSONArray("resize");

				if (cordovaCameraSettings == null)
					cordovaCameraSettings = getCameraSettings(fileSettings.optJSONObject("resize"));

				try {
					// Index 1 is overwritten whatever the input says; slots 7 to 10 are turned
					// from strings such as the "YES"/"NO" defaults into booleans through
					// Utils.yesOrTrue.
					cordovaCameraSettings.put(1, 1); // destination type: always a file URI

					cordovaCameraSettings.put(7, Utils.yesOrTrue(cordovaCameraSettings.optString(7))); // allowEdit

					cordovaCameraSettings.put(8, Utils.yesOrTrue(cordovaCameraSettings.optString(8))); // correctOrientation

					cordovaCameraSettings.put(9, Utils.yesOrTrue(cordovaCameraSettings.optString(9))); // saveToPhotoAlbum

					cordovaCameraSettings.put(10, Utils.yesOrTrue(cordovaCameraSettings.optString(10))); // popoverOptions
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mediaType = cordovaCameraSettings.optInt(6);
			} else {
				// Without "resize", cordovaCameraSettings stays null, so launchCordovaCamera does
				// nothing and mediaType stays 0.
				logger.log(Logger.Level.ERROR, "parameter '%s' is missing or has" +
					" invalid format", "attachFileSettings.resize");
			}
			maxAttachedFilesCount = fileSettings.optInt("maxAttachedFilesCount", defaultMaxAttachedFilesCount);
			sendLocalFileMethod = fileSettings.optString("sendLocalFileMethod");
			previewMaxWidth = fileSettings.optInt("previewMaxWidth", 500);
			previewMaxHeight = fileSettings.optInt("previewMaxHeight", 500);
		}

		// Initialize 'buttonSettings'
		{
			// A null entry or an item with an unknown id gives a null item and is left out of the
			// sheet.
			JSONArray buttonSettingsItems = buttonSettings.optJSONArray("items");

			if (buttonSettingsItems != null) {
				for (int i = 0; i < buttonSettingsItems.length(); ++i) {
					ActionSheet.Item item = addActionSheetItem(buttonSettingsItems.optJSONObject(i));

					if (item != null)
						actionSheet.addItem(item);
				}
			}
		}

		// Built after the settings are read, so the adapter gets the final maxAttachedFilesCount.
		miniGallery = createMiniGallery(maxAttachedFilesCount);

		return attachments;
	}

	@Override
	public void onShowSheet(ActionSheet sheet) {
		if (listener != null) {
			listener.onShow();
		}
	}

	@Override
	public void onHideSheet() {
		// Clears the mini gallery selection so the sheet opens with nothing selected next time.
		if (miniGallery != null && miniGallery.getAdapter() != null) {
			((GalleryAdapter) miniGallery.getAdapter()).resetSelection();
		}

		if (listener != null) {
			listener.onHide();
		}
	}

	@Override
	public void onHideSheetAtSend() {
		if (listener != null) {
			listener.onHide();
		}
	}

	/**
	 * The observer reacts to item range changes by recounting the selection. With 3 selected, the
	 * gallery button reads attach_files with "3", and clicking it hides the sheet, restores the
	 * button and attaches the 3 files. A count of 0 restores the default button.
	 */
	private RecyclerView createMiniGallery(int maxFiles) {
		RecyclerView gallery = new RecyclerView(activity);
		LinearLayoutManager gLayoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
		gallery.setLayoutManager(gLayoutManager);

		gallery.setBackgroundColor(Color.WHITE);

		GalleryAdapter adapter = new LinearGalleryAdapter(activity, maxFiles);
		gallery.setAdapter(adapter);
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				super.onItemRangeChanged(positionStart, itemCount);

				int selectedCount = adapter.getSelectedCount();
				if (selectedCount > 0) {
					gallaryButton.setText(activity.getString(R.string.attach_files,
						String.valueOf(selectedCount)));

					gallaryButton.setOnClickListener(v -> {
						hideAttachmentSheetAtSend();
						resetGalleryButton();

						prepareAttachments(adapter.getSelectedItems(),
							() -> activity.runOnUiThread(adapter::resetSelection));
					});
				} else {
					resetGalleryButton();
				}
			}
		});

		return gallery;
	}


	/**
	 * Creates the attachments on a new single-thread executor and then posts addAttachments to the
	 * UI thread. doOnCompleted runs on the worker thread, which is why the caller wraps its reset
	 * in runOnUiThread.
	 */
	private void prepareAttachments(Iterable<GalleryItem> items, Runnable doOnCompleted) {
		Executors.newSingleThreadExecutor().execute(() -> {
			List<Attachment> attachments = new ArrayList<>();
			for (GalleryItem item : items) {
				attachments.add(Attachment.fromLocalFile(item.file, generateLocalFileId()));
			}

			activity.runOnUiThread(() -> addAttachments(attachments));

			doOnCompleted.run();
		});
	}

	/**
	 * Stops gallery updates and the media content observer, and drops the listener. The sheet, the
	 * model's callbacks and the gallery adapter are only released when initialize has created
	 * attachments.
	 */
	public void clear() {
		logger.log(Logger.Level.INFO, "ActionPanel.clear()");
		if (miniGallerySub != null) {
			miniGallerySub.unsubscribe();
		}

		MediaManager.getInstance().disableContentObserver(activity);
		listener = null;

		if (attachments != null) {
			actionSheetManager.remove(TAG);

			attachments.setOnDataChangeListener(null);
			attachments.setOnPanelVisibilityListener(null);

			if (miniGallery != null) {
				miniGallery.setAdapter(null);
			}
		}
	}

	public void clearAttachments() {
		if (attachments != null)
			attachments.clear();
	}

	/**
	 * Edits TABLE_SETTINGS in place inside the stored data source to ask for a single-selection
	 * file list, then shows it as a modal page. On submit, the list page is removed and each
	 * chosen item's JSON is turned into an attachment; an item whose conversion throws is printed
	 * and skipped. A missing TABLE_SETTINGS throws into the outer catch, and then no list is
	 * shown.
	 */
	private void chooseBitrixDiskFile() {
		if (bxdiskDataSource == null) {
			logger.log(Logger.Level.ERROR, "bxdiskDataSource is not initialized");

			return;
		}

		try {
			JSONObject tableSettings = bxdiskDataSource.getJSONObject("TABLE_SETTINGS");
			tableSettings.put("type", "files");
			tableSettings.put("markmode", true);
			tableSettings.put("multiple", false);

			JsonUtils.optString(bxdiskDataSource, "cancelname").each(cancelName -> {
				tableSettings.put("cancelname", cancelName);
			});

			JsonList diskList = new JsonListBuilder(
				bxdiskDataSource, activity, Option.none(), navigatorLevel
			).createList();

			ListPage page = diskList.page();
			page.getFragment().getListSettings().onSubmit = attachedFiles -> {
				activity.getNavigator(navigatorLevel).removeTopPage();

				List<Attachment> attachments = new ArrayList<>();

				Fn.forEach(attachedFiles, (ListItem attachedFile) -> {
					Fn.eitherSwitch(
						Exceptions.either(Attachment::fromBxDisk).apply(
							((JsonListItem) attachedFile).json
						),
						Throwable::printStackTrace,
						attachments::add
					);
				});

				addAttachments(attachments);
			};

			page.setUsingBx24ModernStyle(false);
			page.setCloseModalButtonDefault(false);
			page.setIsModal(true);

			diskList.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For any media type other than pictures, a dialog asks what to capture: choice 1 records a
	 * video, and any other choice takes a photo through the camera plugin.
	 */
	private void openCamera() {
		if (mediaType != Consts.MEDIA_TYPE_PICTURE) {
			new AlertDialog.Builder(activity)
				.setItems(R.array.capture_types, (dialog, which) -> {
					if (which == 1) {
						// A null DCIM directory ends the flow silently.
						File dcim = com.midavel.android.Utils.getDirectory(activity, Environment.DIRECTORY_DCIM);
						if (dcim == null) {
							return;
						}

						String extension = "mp4";

						// Gives a name such as vid_<current millis>.mp4, so each recording gets
						// its own file.
						String filename = String.format("vid_%d.%s",
							System.currentTimeMillis(), extension);

						final File videoFile = new File(dcim, filename);

						try {
							videoFile.createNewFile();

							// Subscribes before the camera opens, so the capture result cannot be
							// emitted first; take(1) means only one result adds the file.
							ResultActivityHelper.getInstance().onMediaCaptureResult()
								.take(1).subscribe(result -> {
								List<Attachment> list = new ArrayList<>();
								list.add(Attachment.fromLocalFile(videoFile, generateLocalFileId()));
								addAttachments(list);
							});

							com.midavel.android.Utils.tryOpenCamera(
								activity,
								ResultActivityHelper.RC_MEDIA_CAPTURE,
								videoFile,
								android.provider.MediaStore.ACTION_VIDEO_CAPTURE
							);
						} catch (IOException e) {
							Log.e(TAG, "Failed to create video file", e);
						}
					} else {
						launchCordovaCamera();
					}
				}).create().show();
		} else {
			launchCordovaCamera();
		}
	}

	/**
	 * Makes a fresh CameraLauncher on each call, bound to the activity's Cordova interface and the
	 * global preferences. An OK result carries a file URI, which is stripped of its scheme and
	 * added as a local attachment; other statuses add nothing.
	 */
	private void launchCordovaCamera() {
		if (cordovaCameraSettings == null)
			return;

		CameraLauncher cameraLauncher = new CameraLauncher();
		cameraLauncher.privateInitialize(
			"Camera",
			activity.cordovaInterface(),
			null,
			Config.getPreferences()
		);

		try {
			cameraLauncher.execute(
				"takePicture",
				cordovaCameraSettings,
				new CallbackContextAdapter(pluginResult -> {
					if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
						String fileUri = pluginResult.getStrMessage();
						File imageFile = new File(FileHelper.stripFileProtocol(fileUri));

						List<Attachment> list = new ArrayList<>();
						list.add(Attachment.fromLocalFile(imageFile, generateLocalFileId()));
						addAttachments(list);
					}
				})
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets a Cordova plugin report results straight to a Java callback; super(null, null) gives no
	 * callback id and no web view.
	 */
	private class CallbackContextAdapter extends CallbackContext {
		private final Fn.VoidUnary<PluginResult> callback;

		public CallbackContextAdapter(Fn.VoidUnary<PluginResult> callback) {
			super(null, null);
			this.callback = callback;
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			callback.apply(pluginResult);
		}
	}

	/**
	 * Adds each attachment to the model in list order. A remote attachment also gets a
	 * DiskFileStyle that opens it through Attachments, and a click handler that passes both to the
	 * listener, if one is set.
	 */
	private void addAttachments(List<Attachment> attachments) {
		for (Attachment attachment : attachments) {
			this.attachments.add(attachment);

			if (!attachment.isLocalFile) {
				CloneableStyle style
					= new DiskFileStyle(
					attachment,
					(view, style1) -> this.attachments.openAttachment(attachment)
				);

				attachment.setOnClickListener(Option.some((View.OnClickListener) v -> {
					if (listener != null) {
						listener.onRemoteAttachment(attachment, style);
					}
				}));
			}
		}
	}

	/**
	 * Maps one button item to a sheet item. It returns null for a null object or for any id other
	 * than "disk", "mediateka" or "camera". optString gives an empty string for a missing id, so
	 * that case reaches the default branch and is logged as invalid.
	 */
	private ActionSheet.Item addActionSheetItem(JSONObject json) {
		if (json == null) {
			logger.log(Logger.Level.WARNING, "no settings");

			return null;
		}

		String attachMethod = json.optString("id");

		if (attachMethod == null) {
			logger.log(Logger.Level.WARNING, "no attach method specified in json:\n%s",
				json
			);

			return null;
		}

		String buttonTitle = json.optString("name", null);

		int icon;
		// Only the "mediateka" item sets its own order (0); the others keep -1.
		int order = -1;

		View.OnClickListener onClickListener;

		switch (attachMethod) {
			case "disk":
				bxdiskDataSource = json.optJSONObject("dataSource");
				icon = R.drawable.actionpanel_bxdisk_button_enabled;
				onClickListener = view -> {
					chooseBitrixDiskFile();
					hideAttachmentSheet();
				};
				break;

			case "mediateka":
				icon = R.drawable.actionpanel_mediateka_button_enabled;
				order = 0;
				onClickListener = view -> {
					hideAttachmentSheet();

					// Only local files use up the limit. With a maximum of 10 and 3 local files,
					// the gallery opens allowing 7; at 0 or below nothing opens.
					int leftMaxAttachedFilesCount = maxAttachedFilesCount - getLocalFileCount();

					if (leftMaxAttachedFilesCount > 0) {
						com.midavel.android.Utils.tryOpenGallery(activity, navigatorLevel, mediaType,
							leftMaxAttachedFilesCount,
							files -> {
								// Closes the gallery pages before the picked files are added.
								activity.getNavigator(navigatorLevel).removeCurrentAndSubsequentPages();

								List<Attachment> newAttachments = new ArrayList<>();
								for (File file : files)
									newAttachments.add(Attachment.fromLocalFile(file, generateLocalFileId()));

								addAttachments(newAttachments);
							});
					}
				};

				// Remembered so the sheet listener can find this button's view and the mini
				// gallery can restore its title and action.
				defaultGalleryButtonTitle = buttonTitle;
				defaultGalleryButtonAction = onClickListener;
				break;

			case "camera":
				icon = R.drawable.actionpanel_camera_button_enabled;
				onClickListener = view -> {
					openCamera();
					hideAttachmentSheet();
				};
				break;

			default:
				logger.log(Logger.Level.WARNING,
					"invalid attach method '%s' in json:\n%s",
					attachMethod,
					json
				);

				return null;
		}

		String imageUrl = json.optString("imageUrl", null);
		String imageUrlDisable = json.optString("imageUrlDisable", null);
		Drawable buttonIcon;

		// Remote icons are used only when both URLs are given; otherwise the bundled drawable for
		// the method is used.
		if (imageUrl != null && imageUrlDisable != null)
			buttonIcon = getCustomIcon(imageUrl, imageUrlDisable);
		else
			buttonIcon = activity.getResources().getDrawable(icon);

		return new ActionSheet.Item(buttonTitle, buttonIcon, onClickListener, order);
	}

	/**
	 * Returns an empty StateListDrawable at once and fills it when Fresco delivers the two bitmaps
	 * on a two-thread pool. The enabled image goes under state_enabled and the disabled one under
	 * the wildcard state, which matches any state. Each data source is closed after it delivers or
	 * fails.
	 */
	private Drawable getCustomIcon(String url, String urlDisable) {
		final Resources resources = activity.getResources();

		final StateListDrawable buttonDrawable = new StateListDrawable();

		ExecutorService executor = Executors.newFixedThreadPool(2);
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		DataSource<CloseableReference<CloseableImage>> enabledIconSource = imagePipeline.fetchDecodedImage(
			ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build(),
			null
		);
		enabledIconSource.subscribe(new BaseBitmapDataSubscriber() {
			@Override
			public void onNewResultImpl(@Nullable Bitmap bitmap) {
				try {
					buttonDrawable.addState(
						new int[]{android.R.attr.state_enabled},
						new BitmapDrawable(resources, bitmap)
					);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					enabledIconSource.close();
				}
			}

			@Override
			public void onFailureImpl(DataSource dataSource) {
				enabledIconSource.close();
			}
		}, executor);

		DataSource<CloseableReference<CloseableImage>> disabledIconSource = imagePipeline.fetchDecodedImage(
			ImageRequestBuilder.newBuilderWithSource(Uri.parse(urlDisable)).build(),
			null
		);
		disabledIconSource.subscribe(new BaseBitmapDataSubscriber() {
			@Override
			public void onNewResultImpl(@Nullable Bitmap bitmap) {
				try {
					buttonDrawable.addState(
						StateSet.WILD_CARD,
						new BitmapDrawable(resources, bitmap)
					);
					enabledIconSource.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					disabledIconSource.close();
				}
			}

			@Override
			public void onFailureImpl(DataSource dataSource) {
				disabledIconSource.close();
			}
		}, executor);

		return buttonDrawable;
	}

	/**
	 * Builds the 12-slot positional array in takePicture's argument order, filling each missing
	 * key with a default: quality 40, a 1000 by 1000 target, media type 0 and back camera 0. Slots
	 * 7 to 10 keep string values here until initialize converts them.
	 */
	private JSONArray getCameraSettings(JSONObject resize) {
		JSONArray result = new JSONArray();

		{
			// quality
			result.put(JsonUtils.optInt(resize, "quality").getOrElse(40));

			// destination type (DATA_URL, FILE_URI)
			result.put(JsonUtils.optInt(resize, "destinationType").getOrElse(1));

			// source type (CAMERA, PHOTOLIBRARY or SAVEDPHOTOALBUM)
			result.put(JsonUtils.optInt(resize, "sourceType").getOrElse(1));

			// target size
			result.put(JsonUtils.optInt(resize, "targetWidth").getOrElse(1000)); // width
			result.put(JsonUtils.optInt(resize, "targetHeight").getOrElse(1000)); // height

			// encoding type (JPEG or PNG)
			result.put(JsonUtils.optInt(resize, "encodingType").getOrElse(0));

			// media type (PICTURE, VIDEO or ALLMEDIA)
			result.put(JsonUtils.optInt(resize, "mediaType").getOrElse(0));

			// allowEdit
			result.put(JsonUtils.optString(resize, "allowsEdit").getOrElse("NO"));

			// correctOrientation
			result.put(JsonUtils.optString(resize, "correctOrientation").getOrElse("YES"));

			// saveToPhotoAlbum
			result.put(JsonUtils.optString(resize, "saveToPhotoAlbum").getOrElse("NO"));

			// popoverOptions
			result.put(JsonUtils.optString(resize, "popoverOptions").getOrElse("NO"));

			// cameraDirection (BACK or FRONT)
			result.put(JsonUtils.optInt(resize, "cameraDirection").getOrElse(0));
		}

		return result;
	}

	/**
	 * Gives "local_0", then "local_1", and so on.
	 */
	private String generateLocalFileId() {
		return String.format("local_%s", nextFileId++);
	}

	/**
	 * Counts only local attachments; remote disk files do not count against maxAttachedFilesCount.
	 */
	private int getLocalFileCount() {
		return Sequences.sequence(attachments.getAttachmentList())
			.filter((attachment -> attachment.isLocalFile)).size();
	}

	/**
	 * Produces {extraData?, text, attachedFiles?}. An attachment's originalJson is reused as is;
	 * otherwise its JSON is generated, and a RuntimeException, such as a broken preview, skips
	 * just that attachment. Disk attachments are wrapped under "dataAttributes". attachedFiles is
	 * left out when empty. An IOException ends the loop, but the object built so far is still
	 * returned.
	 */
	public JSONObject generateFormData(@Nullable JSONObject extraData, @NotNull String text) {
		JSONObject formData = new JSONObject();

		try {
			if (extraData != null)
				formData.put("extraData", extraData);

			formData.put("text", text);

			if (attachments != null) {
				JSONArray filesData = new JSONArray();

				List<Attachment> attachmentList = attachments.getAttachmentList();

				for (Attachment attachment : attachmentList) {
					JSONObject attachmentData;

					if (attachment.originalJson != null)
						attachmentData = attachment.originalJson;
					else {
						try {
							attachmentData = generateAttachmentJson(attachment);
						} catch (RuntimeException e) {
							e.printStackTrace();
							continue;
						}
					}

					if (attachment.source == Attachment.Source.BXDISK) {
						JSONObject diskItem = new JSONObject();
						diskItem.put("dataAttributes", attachmentData);
						attachmentData = diskItem;
					}

					filesData.put(attachmentData);
				}

				if (filesData.length() != 0)
					formData.put("attachedFiles", filesData);
			}
		} catch (JSONException | IOException | RuntimeException e) {
			e.printStackTrace();
		}

		return formData;
	}

	/**
	 * Always writes id, type and name. Only with a data URI does it add the URL, the media size,
	 * the optional base64 content and a JPEG preview.
	 */
	private JSONObject generateAttachmentJson(Attachment attachment) throws JSONException, IOException {
		JSONObject json = new JSONObject();

		json.put("id", attachment.id.value());
		json.put("type", attachment.type);
		json.put("name", attachment.filename);

		if (attachment.dataUri.isDefined()) {
			Uri originalUri = attachment.dataUri.get();
			Point mediaSize = com.midavel.android.Utils.getImageSize(
				activity.getContentResolver(),
				originalUri
			);

			json.put("url", originalUri.toString());
			json.put("width", mediaSize.x);
			json.put("height", mediaSize.y);

			if (requiredBase64(attachment)) {
				// The URI path is read directly as a file path.
				File temp = new File(originalUri.getPath());
				byte[] imageData = FileUtils.readFileToByteArray(temp);
				String base64 = new String(org.apache.commons.codec.binary.Base64.encodeBase64(imageData), "UTF-8");
				json.put("base64", base64);
			}

			// The previews directory is created on demand; when it can't be created, the preview
			// fields are left out.
			File previewsDir = new File(activity.getFilesDir(), "previews");
			if (previewsDir.isDirectory() || previewsDir.mkdirs()) {
				Bitmap preview = com.midavel.android.Utils.getThumbnail(originalUri.getPath(), previewMaxWidth, previewMaxHeight, null);

				if (preview == null) {
					throw new RuntimeException("Unable to create preview. Media file is broken");
				}

				if (attachment.type.equalsIgnoreCase("png")) {
					// XXX: JPEG doesn't support transparency; replace transparent pixels with pure white
					preview = com.midavel.android.Utils.replaceAlpha(preview, Color.WHITE);
				}

				// The timestamp name keeps previews in one directory apart; the preview fields are
				// written only if the file is new and the save succeeded.
				String previewFileName = "preview_" + System.currentTimeMillis() + ".jpg";
				File previewFile = new File(previewsDir, previewFileName);

				if (previewFile.createNewFile() && com.midavel.android.Utils.saveBitmap(preview, Bitmap.CompressFormat.JPEG, 75, previewFile)) {
					json.put("previewUrl", Uri.fromFile(previewFile).toString());
					json.put("previewWidth", preview.getWidth());
					json.put("previewHeight", preview.getHeight());
				}
			}
		}

		return json;
	}

	/**
	 * All five conditions must hold. For example, an 8,000,000-byte local JPEG gives 8,000,000 /
	 * 1,048,576 ≈ 7.63 MiB, under the limit of 10, so it is inlined when the limit is one file and
	 * the method is "base64".
	 */
	private boolean requiredBase64(Attachment attachment) {
		return attachment.isLocalFile &&
			maxAttachedFilesCount == 1 &&
			!com.midavel.android.Utils.isVideo(attachment.type) &&
			attachment.length / (1024f * 1024f) <= 10f &&
			sendLocalFileMethod.equals(SEND_FILE_METHOD_BASE64);
	}

	private void resetGalleryButton() {
		gallaryButton.setText(defaultGalleryButtonTitle);
		gallaryButton.setOnClickListener(defaultGalleryButtonAction);
	}

	/**
	 * On the first open with a gallery button, activates the mini gallery at once if storage
	 * access is granted; otherwise it requests access and waits for one answer, showing a toast on
	 * refusal. Each show then inserts the mini gallery as the first child of the sheet container.
	 */
	public void showAttachmentSheet() {
		actionSheetManager.show(TAG);

		if (gallaryButton != null) {
			if (firstOpen) {
				firstOpen = false;

				GalleryAdapter adapter = (GalleryAdapter) miniGallery.getAdapter();

				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					RuntimePermissionHelper.getInstance(activity).requestPermissions(
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						RuntimePermissionHelper.RC_STORAGE_PERMISSION
					);
					RuntimePermissionHelper.getInstance(activity).getOnPermissionGranted().take(1).subscribe(granted -> {
						if (granted) {
							activateMiniGallery(adapter);
						} else {
							String errorText = activity.getString(R.string.permission_error_text,
								activity.getString(R.string.permission_target_storage));

							Toast.makeText(activity, errorText, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					activateMiniGallery(adapter);
				}
			}

			activity.runOnUiThread(() -> {
				actionSheetManager.getContainer().addView(miniGallery, 0);
			});
		}
	}

	/**
	 * The update subscription is made before any loading and delivers on the main thread; an empty
	 * list hides the gallery. A non-empty cache for the current type fills the adapter at once;
	 * otherwise loadGallery is asked to load. Types other than picture or video use the mixed
	 * media cache.
	 */
	private void activateMiniGallery(GalleryAdapter adapter) {
		MediaManager mediaManager = MediaManager.getInstance();

		mediaManager.enableContentObserver(activity, mediaType);
		miniGallerySub = mediaManager.onGalleryUpdated()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(files -> {
				if (!files.isEmpty()) {
					adapter.setItems(files);
				} else {
					miniGallery.setVisibility(View.GONE);
				}
			});

		// media type 0 is pictures, 1 is videos
		if (mediaType == Consts.MEDIA_TYPE_PICTURE && !mediaManager.photoCache.isEmpty()) {
			Log.d("Gallery", "loaded image chache");
			adapter.setItems(mediaManager.photoCache);
		} else if (mediaType == Consts.MEDIA_TYPE_VIDEO && !mediaManager.videoCache.isEmpty()) {
			Log.d("Gallery", "loaded video chache");
			adapter.setItems(mediaManager.videoCache);
		} else if (mediaType != Consts.MEDIA_TYPE_PICTURE && mediaType != Consts.MEDIA_TYPE_VIDEO && !mediaManager.mediaCache.isEmpty()) {
			Log.d("Gallery", "loaded media chache");
			adapter.setItems(mediaManager.mediaCache);
		} else {
			mediaManager.loadGallery(activity, mediaType);
		}
	}

	public void hideAttachmentSheetAtSend() {
		actionSheetManager.hideAtSend();
	}

	public void hideAttachmentSheet() {
		actionSheetManager.hide();
	}

	public void setFileSettings(JSONObject fileSettings) {
		this.fileSettings = fileSettings;
	}

	public void setButtonSettings(JSONObject buttonSettings) {
		this.buttonSettings = buttonSettings;
	}

	public void setAttachedFiles(JSONArray attachedFiles) {
		this.attachedFiles = attachedFiles;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * True once both settings objects have been given, which initialize needs.
	 */
	public boolean isOperational() {
		return fileSettings != null && buttonSettings != null;
	}

	/**
	 * False whenever initial attached files were given, even if separate sending is configured.
	 */
	public boolean isSendFileSeparately() {
		return sendFileSeparately && attachedFiles == null;
	}

	public Attachments getAttachments() {
		return attachments;
	}

	/**
	 * onRemoteAttachment fires on clicks on remote attachments; onShow and onHide mirror the
	 * sheet's visibility.
	 */
	public interface Listener {
		void onRemoteAttachment(Attachment attachment, CloneableStyle style);
		void onShow();
		void onHide();
	}
}
