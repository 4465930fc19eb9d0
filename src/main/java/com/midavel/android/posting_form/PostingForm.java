/*
 * Shows a post-writing form as a modal page and turns what the user entered into JSON for its
 * listeners. initContext must come first, since the attachments manager, asPage and close depend
 * on it. asPage must then run before the view is created, because the attachment setup reads the
 * page's fragment. The "initial-data" argument names the title and buttons and seeds the fields.
 * Later data sent to the form runs through the same configure. Submit and cancel both gather
 * getFormData, remove the page's layer and then call their listener.
 */
package com.midavel.android.posting_form;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.lists.Category;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListItem;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.spannable_searchbar.ContactsCompletionView;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The page for writing a post: recipients as tokens, the text with BB codes, emoticons and
 * attached files. It is set up from its "initial-data" argument (the page's showPostForm JSON);
 * OK and Cancel hand the form data to their listeners and close the page, and data a page sends
 * with sendDataToForm is put into the open form.
 *
 * Form data: {text, recipients: {category: [recipient JSON, ...]}, extraData?, attachedFiles?}.
 */
public class PostingForm extends BXFragment {
	/**
	 * Passed as the file limit to AttachmentsManager.initialize; nothing in the form data changes
	 * it at this call.
	 */
	private static final int DEFAULT_MAX_ATTACHED_FILES_COUNT = 10;

	/**
	 * Set by initContext and read by asPage, close, the emoticon setup and the button factory.
	 */
	private AppActivity activity;
	private String navigatorLevel;
	/**
	 * Made once by asPage; close looks up its layer, and initializeAttachments takes its action
	 * sheet manager.
	 */
	private Page page;
	/**
	 * Both listeners are optional; with none set, submit and cancel still close the page.
	 */
	private Fn.VoidUnary<JSONObject> onSubmitListener;
	private Fn.VoidUnary<JSONObject> onCancelListener;

	private AttachmentsManager attachmentsManager;
	private EmoticonsManager emoticonsManager;
	/**
	 * Maps each token object shown in recipientsField to the recipient parsed from its JSON.
	 * Entries are only ever added, so a deleted token's entry stays here; it is ignored because
	 * lookups walk the field's current tokens.
	 */
	private final Map<ListItem, Recipient> recipients = new HashMap<>();
	/**
	 * Null until a configure call brings extraData; passed to generateFormData along with the
	 * text.
	 */
	private JSONObject extraData;

	private ContactsCompletionView recipientsField;
	private RichEditText textField;
	private View emoticonPanel;

	public void initContext(AppActivity activity, String navigatorLevel) {
		this.activity = activity;
		this.navigatorLevel = navigatorLevel;
		// The manager is created here and kept across views, so calling this again starts with a
		// fresh one.
		this.attachmentsManager = new AttachmentsManager(activity, navigatorLevel);
	}

	public void setOnSubmitListener(Fn.VoidUnary<JSONObject> listener) {
		this.onSubmitListener = listener;
	}

	public void setOnCancelListener(Fn.VoidUnary<JSONObject> listener) {
		this.onCancelListener = listener;
	}

	/**
	 * The modal page showing this form, with Cancel on the left and OK on the right.
	 */
	public Page asPage() {
		// Only the first call builds the page, so the title and buttons come from the initial data
		// read at that moment.
		if (page == null) {
			JSONObject data = initialData();

			page = new Page(activity, this, navigatorLevel);
			page.setTitle(JsonUtils.optString(data, "title").getOrElse(activity.getString(R.string.post_form_title)));
			page.setIsModal(true);
			// Off because the form puts its own Cancel button on the left.
			page.setCloseModalButtonDefault(false);
			page.setLeftButton(Option.some(Collections.singletonList(
				button(data, "cancelButton", "left", R.string.cancel, this::cancel))));
			page.setRightButton(Option.some(Collections.singletonList(
				button(data, "okButton", "right", R.string.post_send, this::submit))));
		}

		return page;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.posting_form, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Parsed from the arguments again on each view; a malformed string throws here.
		JSONObject data = initialData();

		recipientsField = (ContactsCompletionView) view.findViewById(R.id.post_recipients);
		textField = (RichEditText) view.findViewById(R.id.post_text);
		// The standard tags must be registered before configure turns any initial text into spans.
		textField.addDefaultBBTags(null, Option.none(), Option.none());

		initializeEmoticons(view, JsonUtils.optJson(data, "smileButton").getOrNull());
		// Attachments are set up before configure, so the attachment tag is known when the initial
		// text is converted.
		initializeAttachments(view, data);
		configure(data);

		// The subscription ends when destroyEvent emits; errors are only printed.
		BitrixMobile.onSendDataToForm()
			.takeUntil(destroyEvent())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(this::configure, Throwable::printStackTrace);
	}

	@Override
	public void onDestroyView() {
		// A new view builds a new EmoticonsManager, but this attachments manager is reused, so it
		// is only cleared.
		attachmentsManager.clear();
		if (emoticonsManager != null)
			emoticonsManager.clear();
		super.onDestroyView();
	}

	/**
	 * Puts the given parts into the form: "placeholder", "text" (BB code), "recipients" (added to
	 * those there) and "extraData" (sent back with the form data). Other keys are left alone.
	 */
	public void configure(JSONObject data) {
		Fn.ifSome(JsonUtils.optString(data, "placeholder"), textField::setHint);
		// Replaces the whole text, so a later "text" key overwrites what the user typed.
		Fn.ifSome(JsonUtils.optString(data, "text"), text -> textField.setTextSilently(textField.bbCodeToSpans(text)));
		Fn.ifSome(JsonUtils.optJson(data, "recipients"), this::addRecipients);
		// A new extraData replaces the previous one as a whole, not key by key.
		Fn.ifSome(JsonUtils.optJson(data, "extraData"), json -> extraData = json);
	}

	public JSONObject getFormData() {
		// The base object comes from extraData and the BB-code text; recipients are put into it
		// afterwards.
		JSONObject formData = attachmentsManager.generateFormData(extraData, textField.getBBCodeText());

		try {
			JSONObject byCategory = new JSONObject();
			// Walks the tokens in field order and appends each recipient under its category. For
			// example, two "users" tokens a and b give {"users": [a, b]}. A token with no map
			// entry is skipped.
			for (ListItem item : recipientsField.getObjects()) {
				Recipient recipient = recipients.get(item);
				if (recipient != null)
					byCategory.append(recipient.category(), recipient.originalJson());
			}
			formData.put("recipients", byCategory);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		return formData;
	}

	/**
	 * Recipients come grouped by category, {"users": [{id, name, ...}], ...}; one without an id or a
	 * name, or one already in the form, is left out.
	 */
	private void addRecipients(JSONObject byCategory) {
		// A key whose value is not an array gives null here and is passed over by the loop
		// condition.
		Iterator<String> categories = byCategory.keys();
		while (categories.hasNext()) {
			String category = categories.next();
			JSONArray items = byCategory.optJSONArray(category);

			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject json = items.optJSONObject(i);
				// Entries that are not objects are skipped.
				if (json == null)
					continue;

				try {
					// An entry that Recipient refuses with IllegalArgumentException is printed and
					// skipped, so the other entries still load.
					Recipient recipient = new Recipient(category, json);
					// Duplicates are found with Recipient.equals, so repeating the same configure
					// data adds no new tokens.
					if (!hasRecipient(recipient)) {
						// Each entry gets a new token object; the map ties it to its recipient for
						// getFormData.
						ListItem item = new JsonListItem(new Category(category), json);
						recipients.put(item, recipient);
						recipientsField.addObject(item);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Whether a token of the field is the recipient; tokens the user deleted no longer count.
	 */
	private boolean hasRecipient(Recipient recipient) {
		// This is a linear scan in which each current token is looked up in the map.
		for (ListItem item : recipientsField.getObjects()) {
			if (recipient.equals(recipients.get(item)))
				return true;
		}
		return false;
	}

	private void submit() {
		// The data is read before closing, and the listener runs only after the layer is removed.
		JSONObject formData = getFormData();
		close();
		if (onSubmitListener != null)
			onSubmitListener.apply(formData);
	}

	private void cancel() {
		// Cancel gathers the same data as submit.
		JSONObject formData = getFormData();
		close();
		if (onCancelListener != null)
			onCancelListener.apply(formData);
	}

	private void close() {
		// Uses the navigator of the level given to initContext; if the page's layer is not found,
		// nothing is removed.
		Navigator navigator = activity.getNavigator(navigatorLevel);
		Fn.ifSome(navigator.findPageLayer(page), navigator::removeLayer);
	}

	private void initializeEmoticons(View view, JSONObject config) {
		ViewGroup container = (ViewGroup) view.findViewById(R.id.post_emoticon_container);
		ImageView emoticonButton = (ImageView) view.findViewById(R.id.post_emoticon_button);

		emoticonsManager = new EmoticonsManager(activity, config);
		emoticonPanel = emoticonsManager.createView(container, emoticon -> {
			textField.insertText(" " + emoticon.text + " ");
			textField.requestFocus();
		});
		container.addView(emoticonPanel);

		// Toggles the panel: VISIBLE becomes GONE, and any other state becomes VISIBLE.
		emoticonButton.setOnClickListener(v -> emoticonPanel.setVisibility(
			emoticonPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
	}

	/**
	 * Files can be attached only when both "attachFileSettings" and "attachButton" are given.
	 */
	private void initializeAttachments(View view, JSONObject data) {
		ImageView attachButton = (ImageView) view.findViewById(R.id.post_attach_button);

		// Missing keys pass null to each setter, and isOperational then decides whether attaching
		// is offered.
		attachmentsManager.setFileSettings(JsonUtils.optJson(data, "attachFileSettings").getOrNull());
		attachmentsManager.setButtonSettings(JsonUtils.optJson(data, "attachButton").getOrNull());
		attachmentsManager.setAttachedFiles(JsonUtils.optJsonArray(data, "attachedFiles").getOrNull());

		// Without operational settings, no panel is made and the text field gets no attachment
		// tag.
		if (!attachmentsManager.isOperational()) {
			attachButton.setVisibility(View.GONE);
			return;
		}

		// Needs asPage to have run, because the action sheets belong to the page's fragment.
		Attachments attachments = attachmentsManager.initialize(
			page.pageFragment().getActionSheetManager(),
			(ViewGroup) view.findViewById(R.id.post_attachments),
			DEFAULT_MAX_ATTACHED_FILES_COUNT
		);
		textField.addDefaultAttachmentBBTag(attachments);

		// A remote file is put into the text as its name in the given style; showing and hiding
		// need nothing here.
		attachmentsManager.setListener(new AttachmentsManager.Listener() {
			@Override
			public void onRemoteAttachment(Attachment attachment, CloneableStyle style) {
				textField.insertTextWithStyles(attachment.filename, Sequences.sequence(style));
			}

			@Override
			public void onShow() {
			}

			@Override
			public void onHide() {
			}
		});

		attachButton.setVisibility(View.VISIBLE);
		attachButton.setOnClickListener(v -> attachmentsManager.showAttachmentSheet());
	}

	/**
	 * A button from the page's settings for it ({name, ...}), named by default when it has no name.
	 */
	private View button(JSONObject data, String key, String position, int defaultName, Runnable action) {
		// A missing key gives an empty object, so the button is built from its position and
		// default name alone.
		JSONObject json = JsonUtils.optJson(data, key).getOrElse(new JSONObject());

		ActionBarButton view;
		try {
			// The settings are copied through their string, so adding position and name leaves the
			// initial data unchanged.
			JSONObject settings = new JSONObject(json.toString());
			settings.put("position", position);
			// A missing name and an empty name both get the default.
			if (settings.optString("name").isEmpty())
				settings.put("name", activity.getString(defaultName));
			view = new CustomButtonFactory(activity).getButtonFromSettings(new ButtonSetting(settings));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// Each click runs the action on the main thread.
		view.onButtonClicked()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(v -> action.run());

		return view;
	}

	private JSONObject initialData() {
		// With no arguments or no "initial-data" key, the result is an empty object and every
		// option takes its default.
		String data = getArguments() != null ? getArguments().getString("initial-data") : null;

		try {
			return data != null ? new JSONObject(data) : new JSONObject();
		} catch (JSONException e) {
			// A malformed string is thrown as IllegalArgumentException from both asPage and
			// onViewCreated.
			throw new IllegalArgumentException(e);
		}
	}
}
