/*
 * A native text-input panel that stands in for a web page's message composer inside a Cordova web
 * view. JSON parameters from the page, given to the constructor or to configure, set the hint, the
 * submit button, the emoticon and attachment buttons, mention suggestions and the JavaScript
 * callback ids. User actions go back to the page through executeCallback: submits send BB-code
 * text or attachment form data, and edits and keyboard focus changes send event maps. show
 * attaches the listeners and subscriptions, and hide detaches them and tears down the emoticon,
 * reaction and mention helpers. Most view changes are posted with runOnUiThread or view.post, so
 * they take effect asynchronously.
 */
package com.midavel.android.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.posting_form.Attachment;
import com.midavel.android.posting_form.Attachments;
import com.midavel.android.posting_form.AttachmentsManager;
import com.midavel.android.posting_form.DiskFileStyle;
import com.midavel.android.posting_form.EmoticonsManager;
import com.midavel.android.posting_form.UploadFileStyle;
import com.midavel.android.posting_form.fast_reactions.FastReactionSliderBuilder;
import com.midavel.android.posting_form.fast_reactions.FastReactionSliderManager;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.web.WebUtils;
import com.midavel.tools.Utils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.midavel.tools.log.Logger;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequences;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.subscriptions.CompositeSubscription;

import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.Pair.pair;

/**
 * One object serves as the text field's back-key hook, its text watcher and the activity's touch
 * and tap listener, but only while the panel is shown; show and hide register and remove these
 * roles.
 */
public class NativeInput implements RichEditText.KeyPreImeChange, TextWatcher, SliderContext.OnMotionListener {

    private final Logger logger = new Logger(getClass().getSimpleName());
    private final boolean reationsEnabled = true;
    private final AppActivity activity;
    private final View view;
    /**
     * Every JavaScript callback goes to this web view, and its view is redrawn after each change
     * in the attachment count.
     */
    private final CordovaWebView callbackTarget;
    /**
     * The emoticon panel is inserted into this container, just below its last child.
     */
    private ViewGroup webViewContainer;

    /**
     * Holds the drawer-state subscription made in show; hide clears it so that a later show does
     * not receive drawer events twice.
     */
    private CompositeSubscription subscription = new CompositeSubscription();
    /**
     * Stays null until setSmileButton activates reactions, and becomes null again in hide; onTouch
     * and submit check for null before using it.
     */
    private FastReactionSliderManager reactionsManager;
    private InputMethodManager inputMethodManager;
    /**
     * The three callback ids stay none until configured, and reset sets them back to none; each
     * setter assigns its id through view.post, so the value appears only after the UI queue runs.
     */
    private Option<String> plusButtonJsCallback = none();
    private Option<String> submitButtonJsCallback = none();
    private Option<String> onTextChangeJsCallback = none();
    /**
     * setSubmitProgressVisibility reads this to decide which submit control is hidden behind the
     * progress bar.
     */
    private SubmitButtonMode submitButtonMode = SubmitButtonMode.TEXT;
    private LoadingMode loadingMode = LoadingMode.OFF;
    /**
     * NONE hides the attachment button, PLUS hands clicks to the JavaScript plus callback, and
     * CLIP uses native attachments and makes submit send form data.
     */
    private AttachmentButtonMode attachmentButtonMode = AttachmentButtonMode.NONE;
    /**
     * Merged into the form data on submit in CLIP mode; it stays null unless extraData is
     * configured.
     */
    private JSONObject extraData;

    private final RichEditText textField;
    private final ImageView emoticonButton;
    private final ImageView attachmentButton;
    private final ViewGroup submitButtonContainer;
    private final ImageView submitImageButton;
    private final TextView submitTextButton;
    private final ProgressBar submitProgressBar;
    private EmoticonsManager emoticonsManager;
    /**
     * Flipped on every emoticon-button click; the panel slides in or out to match it.
     */
    private boolean showEmoticonPanel;
    private AttachmentsManager attachmentsManager;
    /**
     * Records whether the keyboard was open when the attachment sheet was opened, so onHide can
     * reopen it.
     */
    private boolean keyboardUp = false;
    private final MentionSuggester mentionSuggester;

    /**
     * Finds each child view by id and casts it, so the inflated layout must hold all of them with
     * matching types. Only the per-page configuration is applied here; the listeners are attached
     * later, in show.
     */
    public NativeInput(
            AppActivity activity,
            View inputView,
            CordovaWebView targetForCallbacks,
            ListView listView,
            ViewGroup webViewContainer,
            String attachmentConfigurationUrl,
            JSONObject parameters
    ) {
        this.activity = activity;
        this.view = inputView;
        this.callbackTarget = targetForCallbacks;
        this.webViewContainer = webViewContainer;

        inputMethodManager = (InputMethodManager) inputView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        textField = (RichEditText) this.view.findViewById(R.id.text_field);
        emoticonButton = (ImageView) inputView.findViewById(R.id.button_emoticon);
        attachmentButton = (ImageView) this.view.findViewById(R.id.attach_button);
        submitButtonContainer = (ViewGroup) this.view.findViewById(R.id.button_send_container);
        submitImageButton = (ImageView) this.view.findViewById(R.id.button_send_image);
        submitTextButton = (TextView) this.view.findViewById(R.id.button_send_text);
        submitProgressBar = (ProgressBar) this.view.findViewById(R.id.button_send_progress_bar);


        // Whether this manager reports itself operational later decides whether
        // updateAttachmentsParams uses native attachments or the JavaScript plus button.
        attachmentsManager = new AttachmentsManager(activity, attachmentConfigurationUrl);
        mentionSuggester = new MentionSuggester(activity, textField, listView);

        // Add default bb tags
        textField.addDefaultBBTags(null, none(), none());

        // Initialize submit button
        submitImageButton.setImageDrawable(
                new BitmapDrawable(
                        inputView.getResources(),
                        activity.getAppConfig().nativeInputPanel.submitButtonIcon
                )
        );

        // Configure input
        if (parameters != null && parameters.length() > 0) {
            // A null or empty parameter object leaves the defaults from the field initializers in
            // place.
            configure(parameters);
        }
    }

    private enum AttachmentButtonMode {
        NONE,
        PLUS,
        CLIP
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // Returns false whenever no reaction slider exists, so the activity goes on handling the
        // touch normally.
        return reactionsManager != null && reactionsManager.dispatchTouchEvent(event);
    }

    /**
     * Handles taps outside both the panel and the suggestion list in steps: the first such tap
     * closes an open suggestion list, and a later one hides the keyboard. Both steps consume the
     * tap. A tap inside the panel or on a suggestion item returns false and is left to the views.
     */
    @Override
    public boolean onTap(MotionEvent event) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        int x = (int) event.getX(), y = (int) event.getY();

        // getItemPosition returns INVALID_POSITION when the point is not on any suggestion row, so
        // a tap on a row is not handled here.
        if (!rect.contains(x, y) && mentionSuggester.getItemPosition(x, y) == AdapterView.INVALID_POSITION) {
            if (mentionSuggester.isVisible()) {
                mentionSuggester.hide();
            } else {
                toggleKeyboard(false);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onKeyPreIme(int keyCode, KeyEvent event) {
        // Reacts only to the release of the back key. The listener is registered only while
        // toggleKeyboard(true) is in effect, so back first closes the suggestion list and then
        // closes the keyboard.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (mentionSuggester.isVisible()) {
                mentionSuggester.hide();
            } else {
                toggleKeyboard(false);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit sends an onKeyPress event and then turns submit on only for non-empty text;
        // for example, deleting the last character disables the button.
        sendJsTextChangeEvent();
        setSubmitButtonState(s.length() > 0);
    }

    /**
     * Each key is applied only when it is present, so a partial object changes only those settings
     * and keeps the rest. The keys are handled in the order written. Setters that post to the view
     * take effect after this method returns.
     */
    public void configure(JSONObject parameters) {
        Fn.ifSome(JsonUtils.optString(parameters, "placeholder"),
                this::setHint);
        Fn.ifSome(JsonUtils.optString(parameters, "button_name"),
                this::setCustomSubmitButtonText);
        Fn.ifSome(JsonUtils.optJson(parameters, "mentionDataSource"),
                this::setMentionDataSource);
        Fn.ifSome(JsonUtils.optString(parameters, "action"),
                this::setSubmitButtonJsCallback);
        Fn.ifSome(JsonUtils.optJson(parameters, "smileButton"),
                this::setSmileButton);
        Fn.ifSome(JsonUtils.optString(parameters, "plusAction"),
                this::setPlusButtonJsCallback);
        Fn.ifSome(JsonUtils.optString(parameters, "callback"),
                this::setOnTextChangeJsCallback);
        // The string is turned into a boolean by Utils.yesOrTrue; true selects the image submit
        // button, and any other result selects the text button.
        Fn.ifSome(JsonUtils.optString(parameters, "useImageButton").map(Utils::yesOrTrue),
                useImage -> setSubmitButtonMode(
                        useImage
                                ? SubmitButtonMode.IMAGE
                                : SubmitButtonMode.TEXT
                ));
        Fn.ifSome(JsonUtils.optString(parameters, "text"),
                this::setText);
        Fn.ifSome(JsonUtils.optJson(parameters, "attachFileSettings"),
                this::setAttachFileSettings);
        Fn.ifSome(JsonUtils.optJson(parameters, "attachButton"),
                this::setAttachButton);
        Fn.ifSome(JsonUtils.optJsonArray(parameters, "attachedFiles"),
                this::setAttachedFiles);
        Fn.ifSome(JsonUtils.optJson(parameters, "extraData"),
                this::setExtraData);
    }

    /**
     * An operational attachments manager switches the panel to native CLIP attachments using the
     * page's action sheet. Otherwise the button calls the JavaScript plus callback. The lambda
     * reads plusButtonJsCallback at click time, so a callback set later still takes effect.
     */
    public void updateAttachmentsParams(final Page page) {
        if (attachmentsManager.isOperational()) {
            final ActionSheetManager actionSheetManager = page.pageFragment().getActionSheetManager();
            initializeAttachments((ViewGroup) view.findViewById(R.id.attachment_container), actionSheetManager);
        } else {
            attachmentButton.setOnClickListener(view -> Fn.ifSome(plusButtonJsCallback,
                    callback -> pressPlusButton(callback))
            );
        }
    }

    /**
     * Enabled means full opacity and the enabled icon, and disabled means half opacity and the
     * plain icon. The work goes through runOnUiThread because callers such as the attachment
     * listener may not be on the UI thread.
     */
    private void setSubmitButtonState(boolean enabled) {
        activity.runOnUiThread(() -> {
            submitButtonContainer.setEnabled(enabled);
            submitButtonContainer.setAlpha(enabled ? 1f : 0.5f);
            submitImageButton.setImageResource(
                    enabled ? R.drawable.text_panel_btn_submit_enabled : R.drawable.text_panel_btn_submit
            );
        });
    }

    /**
     * Puts the hint, submit state, submit mode and label back to their defaults, and drops the
     * callbacks and mention data. The text and attachments are left as they are, because clear
     * handles those. The progress bar is hidden only when loading mode is on, since it is shown
     * only in that mode.
     */
    public void reset() {
        setHint(activity.getString(R.string.input_text_hint));
        setSubmitButtonState(false);
        setSubmitButtonMode(SubmitButtonMode.TEXT);
        setCustomSubmitButtonText(activity.getString(R.string.post_send));
        if (loadingMode == LoadingMode.ON) {
            setSubmitProgressVisibility(false);
        }

        // Clear callbacks
        plusButtonJsCallback = none();
        // These assignments take effect at once, while the matching setters assign through
        // view.post, so a setter called just before reset can still apply afterward.
        submitButtonJsCallback = none();
        onTextChangeJsCallback = none();
        // Clear mention suggestions
        mentionSuggester.destroy();
    }

    /**
     * Empties the field and the attachments after a send, and turns off the progress bar. The
     * submit container is re-enabled directly here because submit disabled it. The suggestion list
     * is hidden right away, outside the posted block.
     */
    public void clear() {
        view.post(
                () -> {
                    attachmentsManager.clearAttachments();

                    setText("");
                    if (loadingMode == LoadingMode.ON) {
                        setSubmitProgressVisibility(false);
                    }

                    submitButtonContainer.setEnabled(true);
                }
        );

        mentionSuggester.hide();
    }

    /**
     * Does nothing if the panel is already visible. Otherwise it wires the listeners, callbacks
     * and drawer subscription, sets up attachments for the page, and then makes the panel visible
     * without focus.
     */
    public void show(Page page) {
        if (view.getVisibility() == RelativeLayout.VISIBLE) {
            return;
        }

        // When this page is removed, the panel hides itself; take(1) ends the subscription after
        // the first match.
        Navigator.onPageRemove
                .filter(page::equals)
                .take(1)
                .subscribe(FabricUtils.fabricSubscriber(p -> hide()));

        activity.addMotionListener(this);

        textField.addTextChangedListener(this);
        // The keyboard opens when the finger lifts. Returning false lets the field still handle
        // the touch itself, for example to place the cursor.
        textField.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                toggleKeyboard(true);
            }

            return false;
        });
        // A click submits only when a submit callback id has been set; otherwise it does nothing.
        submitButtonContainer.setOnClickListener(v -> Fn.ifSome(submitButtonJsCallback, this::submit));

        subscription.add(
                activity.drawerController
                        .onDrawerSatateChanged()
                        .subscribe(state -> {
                            // Opening the navigation drawer closes the keyboard; other drawer
                            // states are ignored.
                            if ("Opened".equals(state)) {
                                toggleKeyboard(false);
                            }
                        })
        );

        updateAttachmentsParams(page);

        activity.runOnUiThread(
                () -> {
                    view.setVisibility(RelativeLayout.VISIBLE);
                    // Clearing focus lets the panel appear without taking keyboard focus.
                    textField.clearFocus();
                }
        );
    }

    /**
     * Undoes show: it stops the subscriptions, listeners and helpers, and returns early if the
     * panel is already GONE.
     */
    public void hide() {
        if (view.getVisibility() == RelativeLayout.GONE) {
            return;
        }

        subscription.clear();

        activity.runOnUiThread(() -> view.setVisibility(RelativeLayout.GONE));

        activity.removeMotionListener(this);

        textField.setKeyPreImeChangeListener(null);
        textField.removeTextChangedListener(this);
        textField.setOnTouchListener(null);

        // Attachments destroy
        attachmentsManager.clear();

        // Smiles destroy
        if (emoticonsManager != null) {
            emoticonsManager.clear();
            // Setting this to null lets the next setSmileButton call build a fresh emoticon
            // manager, because that method returns early while one exists.
            emoticonsManager = null;
        }

        // Mention suggestions destroy
        mentionSuggester.destroy();

        attachmentButton.setOnClickListener(null);
        submitButtonContainer.setOnClickListener(null);
        if (reactionsManager != null) {
            reactionsManager.setReactionSelectedListener(null);
            // Once this is null, onTouch stops forwarding to the slider, and the next
            // setSmileButton call creates a new manager.
            reactionsManager = null;
        }
    }

    /**
     * Posted so it runs after pending view changes; it opens the keyboard and puts the cursor at
     * the end, for example at offset 5 for "hello".
     */
    public void requestFocus() {
        view.post(
                () -> {
                    toggleKeyboard(true);
                    textField.setSelection(textField.length());
                }
        );
    }

    public void blur() {
        view.post(textField::clearFocus);
    }

    public void setHint(String hint) {
        view.post(() -> textField.setHint(hint));
    }

    /**
     * Skips the update when the given string equals the field's current plain text. Otherwise the
     * BB code is converted to spans on the calling thread, and only the setTextSilently call is
     * posted to the UI thread.
     */
    public void setText(String text) {
        if (!text.equals(textField.getText().toString())) {
            final Spanned value = textField.bbCodeToSpans(text);
            activity.runOnUiThread(
                    () -> textField.setTextSilently(value)
            );
        }
    }

    public String getText() {
        // Returns the content serialized as BB code, so styled spans such as attachments come back
        // as tags and not as plain text.
        return textField.getBBCodeText();
    }

    public enum SubmitButtonMode {
        TEXT,
        IMAGE
    }

    /**
     * The mode is stored at once so that later progress toggles use it. Exactly one of the text
     * and image submit controls ends up visible.
     */
    public void setSubmitButtonMode(final SubmitButtonMode mode) {
        submitButtonMode = mode;
        activity.runOnUiThread(() -> {
            submitTextButton.setVisibility(mode == SubmitButtonMode.TEXT ? View.VISIBLE : View.GONE);
            submitImageButton.setVisibility(mode == SubmitButtonMode.IMAGE ? View.VISIBLE : View.GONE);
        });
    }

    public void setCustomSubmitButtonText(final String text) {
        view.post(() -> submitTextButton.setText(text));
    }

    /**
     * With ON, submit shows a progress bar in place of the submit control until reset or clear
     * hides it.
     */
    public enum LoadingMode {
        OFF,
        ON
    }

    /**
     * Disables the button, shows progress if it is enabled, and appends any pending fast reaction.
     * It then sends the callback either the attachment form data (CLIP mode) or the BB-code text.
     * clear, reset or the next edit turns the button back on.
     */
    public void submit(String callback) {
        setSubmitButtonState(false);
        if (loadingMode == LoadingMode.ON) {
            setSubmitProgressVisibility(true);
        }

        if (reactionsManager != null && reactionsManager.getSelectedReaction() != null) {
            // A space is added before the reaction only when the field holds more than one
            // character. For example, "Hi" becomes "Hi " plus the reaction text, while "" or "a"
            // get no space.
            textField.insertText((textField.getText().length() > 1 ? " " : "") + reactionsManager.getSelectedReaction().text);
            reactionsManager.setSelectedReaction(null);
            // The reaction is used up here, so the button goes back to the default emoticon icon.
            emoticonButton.setImageResource(R.drawable.button_emoticon);
        }

        if (attachmentButtonMode == AttachmentButtonMode.CLIP) {
            executeCallback(
                    callback,
                    attachmentsManager.generateFormData(extraData, textField.getBBCodeText())
            );
        } else {
            executeCallback(callback, this.textField.getBBCodeText());
        }
    }

    /**
     * Focus is cleared before the plus callback runs, and the callback gets no arguments.
     */
    private void pressPlusButton(final String callbackId) {
        textField.clearFocus();
        executeCallback(callbackId);
    }

    public void setLoadingMode(final LoadingMode mode) {
        loadingMode = mode;
    }

    /**
     * The value must parse as an integer: for example, "3" shows the button in PLUS mode, while
     * "abc" throws NumberFormatException, which hides the button and clears the callback. The
     * whole block runs on the UI queue.
     */
    public void setPlusButtonJsCallback(final String value) {
        view.post(() -> {
            try {
                setPlusButtonActive(Integer.parseInt(value) >= 0);
                plusButtonJsCallback = some(value);
            } catch (NumberFormatException e) {
                setPlusButtonActive(false);
            }
        });
    }

    /**
     * The mode field changes at once, and only the visibility change is posted. Deactivating also
     * drops the plus callback.
     */
    private void setPlusButtonActive(Boolean active) {
        if (!active) {
            attachmentButtonMode = AttachmentButtonMode.NONE;
            view.post(() -> attachmentButton.setVisibility(View.GONE));
            plusButtonJsCallback = none();
        } else {
            attachmentButtonMode = AttachmentButtonMode.PLUS;
            view.post(() -> attachmentButton.setVisibility(View.VISIBLE));
        }
    }

    public void setSubmitButtonJsCallback(final String value) {
        view.post(() -> submitButtonJsCallback = some(value));
    }

    /**
     * Builds the emoticon panel and reactions only once per show; a second call returns early
     * while the manager exists. A chosen emoticon is inserted with a space on each side, and the
     * field is refocused.
     */
    public void setSmileButton(JSONObject config) {
        if (emoticonsManager != null) {
            return;
        }

        emoticonsManager = new EmoticonsManager(activity, config);
        View emoticonLayout = emoticonsManager.createView(webViewContainer, emoticon -> {
            textField.insertText(" " + emoticon.text + " ");
            textField.requestFocus();
        });

        activateReactions();

        emoticonButton.setOnClickListener(view -> {
            showEmoticonPanel = !showEmoticonPanel;
            animateViewVisibility(emoticonLayout, showEmoticonPanel);
        });
        activity.runOnUiThread(
                () -> {
                    // Adding at index childCount - 1 puts the panel just below the last child. For
                    // example, with 3 children it goes in at index 2, so the last child stays on
                    // top.
                    webViewContainer.addView(emoticonLayout, webViewContainer.getChildCount() - 1);
                    emoticonButton.setVisibility(View.VISIBLE);
                }
        );
    }

    /**
     * When showing from GONE, the view is first pushed down by its measured height, then it slides
     * to 0 over 300 ms. When hiding, it slides down by its height and keeps its VISIBLE state. For
     * example, a panel 200 px tall moves from 200 to 0, or from 0 to 200.
     */
    private void animateViewVisibility(final View targetView, boolean toVisible) {
        activity.runOnUiThread(() -> {
            if (targetView.getVisibility() == View.GONE && toVisible) {
                targetView.setTranslationY(targetView.getMeasuredHeight());
                targetView.setVisibility(View.VISIBLE);
            }
            targetView.animate().translationY(targetView.getMeasuredHeight() * (!toVisible ? 1 : 0)).setDuration(300).start();
        });
    }

    /**
     * Creates the reaction manager and a long-press handler. Each long press builds a new slider
     * above the emoticon button, aligned to the right, and shows it.
     */
    private void activateReactions() {
        reactionsManager = new FastReactionSliderManager();

        emoticonButton.setOnLongClickListener(view -> {
            final FastReactionSliderBuilder sliderBuilder = new FastReactionSliderBuilder(activity);
            sliderBuilder.set(reactionsManager)
                    .on(emoticonButton)
                    .setAlignment(FastReactionSliderBuilder.Align.RIGHT, FastReactionSliderBuilder.Align.TOP)
                    .setIconSize(activity.getResources().getDimensionPixelSize(R.dimen.fast_reaction_size))
                    .setIconMargin(activity.getResources().getDimensionPixelSize(R.dimen.fast_reaction_spacing))
                    .setOnSelectedListener(reaction -> {
                        // With an empty field, picking a reaction clicks submit at once, and
                        // submit appends any reaction the manager reports as selected. With text
                        // present, the reaction waits, shown as the button icon, until the next
                        // submit.
                        if ("".equals(textField.getText().toString())) {
                            submitButtonContainer.performClick();
                        } else if ("delete".equals(reaction.text)) {
                            reactionsManager.setSelectedReaction(null);
                            activity.runOnUiThread(() -> emoticonButton.setImageResource(R.drawable.button_emoticon));
                        } else {
                            activity.runOnUiThread(() -> emoticonButton.setImageDrawable(reaction.drawable));
                        }
                    })
                    .withDeleteButton(reactionsManager.getSelectedReaction() != null)
                    .build().show();

            // Returning true consumes the long press, so the normal click that toggles the
            // emoticon panel does not also fire.
            return true;
        });
    }

    public void setOnTextChangeJsCallback(final String value) {
        view.post(() -> onTextChangeJsCallback = some(value));
    }

    /**
     * Runs only when the useMentionSuggester resource flag is true. The URL comes from the first
     * key found among url, URL, source_url and TABLE_URL, through nested fallbacks; for example,
     * {"source_url":"s"} gives "s".
     */
    public void setMentionDataSource(final JSONObject jsonSettings) {
        if (activity.getResources().getBoolean(R.bool.useMentionSuggester)) {
            final String url = jsonSettings.optString(
                    "url",
                    jsonSettings.optString(
                            "URL",
                            jsonSettings.optString("source_url",
                                    jsonSettings.optString("TABLE_URL")
                            )
                    )
            );
            if (url == null) {
                return;
            }

            try {
                final JSONObject options = new JSONObject()
                        .put("type", "mentions")
                        .put("stack_from_bottom", true);

                mentionSuggester.initialize(url, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.log("-- setMentionDataSource -> mentionDataSource has no URL field");
        }
    }

    public void setAttachFileSettings(final JSONObject jsonObject) {
        attachmentsManager.setFileSettings(jsonObject);
    }

    public void setAttachButton(final JSONObject jsonObject) {
        attachmentsManager.setButtonSettings(jsonObject);
    }

    public void setAttachedFiles(final JSONArray jsonArray) {
        attachmentsManager.setAttachedFiles(jsonArray);
    }

    public void setExtraData(final JSONObject jsonObject) {
        extraData = jsonObject;
    }

    /**
     * Sends the text-change callback a map with event getFocus or removeFocus and the current
     * BB-code text; nothing is sent when no callback is set.
     */
    private void sendJsKeyboardFocusEvent(boolean gotFocus) {
        Fn.ifSome(onTextChangeJsCallback, callback ->
                executeCallback(callback, Maps.map(pair("event", (gotFocus ? "getFocus" : "removeFocus")), Pair.<String, Object>pair("text", textField.getBBCodeText())))
        );
    }

    /**
     * Called after every edit; it sends event onKeyPress with the full BB-code text, not just the
     * change.
     */
    private void sendJsTextChangeEvent() {
        Fn.ifSome(onTextChangeJsCallback, callback -> executeCallback(
                callback,
                Maps.map(pair("event", "onKeyPress"), Pair.<String, Object>pair("text", textField.getBBCodeText()))
        ));
    }

    /**
     * The control for the current mode becomes INVISIBLE, not GONE, while loading, so it keeps its
     * space and the progress bar takes its place. The other control stays GONE. For example, in
     * TEXT mode with true: text INVISIBLE, image GONE, bar VISIBLE.
     */
    private void setSubmitProgressVisibility(final boolean isVisible) {
        activity.runOnUiThread(() -> {
            submitTextButton.setVisibility(
                    submitButtonMode == SubmitButtonMode.TEXT
                            ? (isVisible ? View.INVISIBLE : View.VISIBLE)
                            : View.GONE
            );
            submitImageButton.setVisibility(
                    submitButtonMode == SubmitButtonMode.IMAGE
                            ? (isVisible ? View.INVISIBLE : View.VISIBLE)
                            : View.GONE
            );
            submitProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        });
    }

    private void executeCallback(final String callbackId, final Object... args) {
        // Every callback goes through WebUtils.executeBxCallback with the fixed "app" argument,
        // the callback id and the given arguments.
        WebUtils.executeBxCallback(callbackTarget, "app", callbackId, args);
    }

    /**
     * Switches to CLIP mode, shows the clip icon and connects the attachments to the field and the
     * submit state. This method always returns true.
     */
    private boolean initializeAttachments(
            ViewGroup attachmentContainer,
            ActionSheetManager actionSheetManager
    ) {
        attachmentButtonMode = AttachmentButtonMode.CLIP;
        attachmentButton.post(() -> {
            attachmentButton.setImageResource(R.drawable.button_clip);
            attachmentButton.setVisibility(RelativeLayout.VISIBLE);
        });

        Attachments attachments = attachmentsManager.initialize(actionSheetManager, attachmentContainer, 1);

        // Add default bbtag for attachments
        textField.addDefaultAttachmentBBTag(attachments);

        // Turns off animation on the attachments component as it is set up.
        attachments.setAnimate(false);

        final View attachmentDivider = this.view.findViewById(R.id.attachment_divider);
        attachments.setOnDataChangeListener(new Attachments.OnDataChangeListener() {
            @Override
            public void onDataChanged(int attachmentsCount) {
                // When files are sent separately, each added attachment is sent through the submit
                // callback at once, as form data with no extra data and empty text. Otherwise the
                // attachments stay in the panel and submit is enabled, even with empty text.
                if (attachmentsCount > 0) {
                    if (attachmentsManager.isSendFileSeparately()) {
                        final JSONObject formData = attachmentsManager.generateFormData(null, "");

                        // The form data has to be built before clearing, because clearing first
                        // would produce form data without the files.
                        attachmentsManager.clearAttachments();
                        // The form data goes to the submit callback if one is configured;
                        // with none set it is not sent.
                        Fn.ifSome(submitButtonJsCallback, callback -> executeCallback(callback, formData));
                    } else {
                        // For example, with a maximum of 3, the third attachment dims and disables
                        // the attach button; removing attachments down to zero turns it back on.
                        if (attachmentsCount >= attachmentsManager.maxAttachedFilesCount) {
                            attachmentButton.setAlpha(0.5f);
                            attachmentButton.setEnabled(false);
                        }

                        activity.runOnUiThread(() -> attachmentDivider.setVisibility(View.VISIBLE));

                        setSubmitButtonState(true);
                    }
                } else {
                    attachmentButton.setAlpha(1f);
                    attachmentButton.setEnabled(true);

                    activity.runOnUiThread(() -> attachmentDivider.setVisibility(View.GONE));

                    // With no attachments left, submit is disabled only when the field is also
                    // empty, so typed text keeps it enabled.
                    if (textField.length() < 1) {
                        setSubmitButtonState(false);
                    }
                }

                // Asks the web view to redraw 50 ms after each change in the attachment count.
                callbackTarget.getView().postInvalidateDelayed(50);
            }

            @Override
            public void onRemoved(Attachment attachment) {
                // Searches the whole text for spans of type DiskFileStyle. It deletes the text
                // under each span whose attachment is the removed one, comparing by reference.
                // Start and end are read again for each span, so earlier deletions do not shift
                // the ranges.
                final Editable editable = textField.getText();
                final int maxLength = textField.length();
                for (Object o : editable.getSpans(0, maxLength, DiskFileStyle.class)) {
                    if ((o instanceof UploadFileStyle && ((UploadFileStyle) o).attachment == attachment)
                            || (o instanceof DiskFileStyle && ((DiskFileStyle) o).attachment == attachment)) {
                        editable.replace(
                                editable.getSpanStart(o),
                                editable.getSpanEnd(o),
                                ""
                        );
                    }
                }
            }
        });

        attachmentButton.setOnClickListener(v -> {
            // If the field has focus, the keyboard is closed first and the sheet opens 100 ms
            // later. keyboardUp records this so onHide can reopen the keyboard.
            if (textField.hasFocus()) {
                keyboardUp = true;
                toggleKeyboard(false);
                attachmentButton.postDelayed(() -> attachmentsManager.showAttachmentSheet(), 100);
            } else {
                keyboardUp = false;
                attachmentsManager.showAttachmentSheet();
            }
        });
        attachmentsManager.setListener(new AttachmentsManager.Listener() {
            @Override
            public void onRemoteAttachment(final Attachment attachment, final CloneableStyle style) {
                // A remote attachment appears in the field as its filename, carrying the given
                // style, so getBBCodeText can serialize it.
                textField.insertTextWithStyles(attachment.filename, Sequences.sequence(style));
            }

            @Override
            public void onHide() {
                if (keyboardUp) {
                    toggleKeyboard(true);
                }
            }

            @Override
            public void onShow() {

            }
        });
        return true;
    }

    /**
     * Sends the focus event to JavaScript first, even if the keyboard state does not change.
     * Showing focuses the field, opens the keyboard and registers the back-key hook. Hiding closes
     * the keyboard, removes the hook and clears focus.
     */
    private void toggleKeyboard(boolean state) {
        sendJsKeyboardFocusEvent(state);
        if (state) {
            textField.requestFocus();
            inputMethodManager.showSoftInput(textField, 0);
            textField.setKeyPreImeChangeListener(this);
        } else {
            inputMethodManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
            textField.setKeyPreImeChangeListener(null);
            textField.clearFocus();
        }
    }
}
