/*
 * Drives the in-page search bar: it builds a back button and a clear button into the bar's side
 * containers and watches the text field. It republishes input as three subjects: button clicks,
 * debounced text and the hardware back key. enableSearchBar shows or hides the bar on the UI
 * thread. On open it registers the bar as a key interceptor and shows the keyboard; on close it
 * unregisters it, hides the keyboard and clears the text. Both button subscriptions live in one
 * composite that destroy clears.
 */
package com.midavel.android.navigation;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.plugin.JavascriptEventModule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class SearchBar implements TextWatcher, AppActivity.KeyInterceptor {
	public static final int CLICK_CLOSE = 0;
	public static final int CLICK_CLEAR = 1;

	@IntDef(flag = true, value = {
			CLICK_CLOSE,
			CLICK_CLEAR})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ClickView {
	}

	/**
	 * Written by enableSearchBar on the calling thread and read by the delayed text runnable,
	 * hence volatile. It is set before the UI work is posted, so the clear done on close already
	 * sees it false.
	 */
	private volatile boolean isOpened;

	private final PublishSubject<Integer> onSearchBarClicked = PublishSubject.create();
	private final PublishSubject<String> onInputText = PublishSubject.create();
	private final PublishSubject<?> backBtnClicked = PublishSubject.create();

	private final ViewGroup searchBarView;
	private final ViewGroup leftBtnContainer;
	private final ViewGroup rightBtnContainer;
	private final AppCompatEditText searchField;
	/**
	 * Holds both button subscriptions; clear() in destroy unsubscribes them but leaves the
	 * composite able to take new ones.
	 */
	private CompositeSubscription  subscriptions = new CompositeSubscription();

	public SearchBar(@NonNull AppActivity appActivity, @NonNull ViewGroup searchBarView) {
		this.searchBarView = searchBarView;
		this.leftBtnContainer = (ViewGroup) searchBarView.findViewById(R.id.searchLeftButtonContainer);
		this.rightBtnContainer = (ViewGroup) searchBarView.findViewById(R.id.searchRightButtonContainer);
		this.searchField = (AppCompatEditText) searchBarView.findViewById(R.id.search_field);
		searchField.setTextColor(appActivity.getAppConfig().controllerSettings.titleColor);

		init(appActivity);
	}

	public void destroy() {
		if (!subscriptions.isUnsubscribed())
			subscriptions.clear();
	}

	public PublishSubject<Integer> onSearchBarClicked() {
		return onSearchBarClicked;
	}

	public PublishSubject<String> onInputText() {
		return onInputText;
	}

	public PublishSubject<?> onBackBtnClicked() {
		return backBtnClicked;
	}

	public void setBackground(@NonNull Activity activity, Drawable backgroundDrawable) {
		if (searchBarView == null) {
			return;
		}

		activity.runOnUiThread(() -> searchBarView.setBackground(backgroundDrawable));
	}

	public void enableSearchBar(@NonNull AppActivity activity, boolean enable) {
		this.isOpened = enable;

		activity.runOnUiThread(() -> {
			searchBarView.setVisibility(enable ? View.VISIBLE : View.GONE);

			if (!enable) {
				activity.unregisterKeyEventInterceptor(SearchBar.this);
				activity.hideSoftKeyboard(searchBarView);
				// Setting empty text fires afterTextChanged, which hides the clear button; because
				// isOpened is already false, the delayed publish does not emit the empty string.
				clearSearchField(activity);
			} else {
				activity.registerKeyEventInterceptor(SearchBar.this);
				searchField.requestFocus();
				activity.showSoftKeyboard(searchField);
			}
		});
	}

	public void clearSearchField(@NonNull Activity activity) {
		activity.runOnUiThread(() -> searchField.setText(""));
	}

	@Override
	public boolean interceptKey(int key, KeyEvent event) {
		// Only ACTION_UP is handled, so the back key's DOWN event passes through unconsumed; any
		// key other than back also returns false.
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return false;
		}

		if (key == KeyEvent.KEYCODE_BACK) {
			backBtnClicked.onNext(null);
			return true;
		}

		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * SearchBar.
	 */
	private Handler timerHandler = new Handler();

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Cancels any publish still waiting from the previous edit. Typing a then b quickly and
		// pausing emits only "ab", once, 300 ms after the b.
		timerHandler.removeCallbacksAndMessages(null);

		int visible = (s.length() > 0) ? View.VISIBLE : View.GONE;
		if (rightBtnContainer.getVisibility() != visible) {
			rightBtnContainer.setVisibility(visible);
		}

		// Publish the text only once typing has paused
		timerHandler.postDelayed(() -> {
			if (isOpened) {
				// s is the live Editable, so this reads the field's content at the moment the
				// timer fires.
				onInputText.onNext(s.toString());
			}
		}, 300);
	}

	private void init(AppActivity activity) {
		ButtonSetting backBtn = new ButtonSetting();
		backBtn.icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.b_back_arrow);

		final ButtonSetting clearBtn = new ButtonSetting();
		clearBtn.icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_page);

		final ActionBarButton btn = new CustomButtonFactory(activity).getButtonFromSettings(backBtn);
		final ActionBarButton clear = new CustomButtonFactory(activity).getButtonFromSettings(clearBtn);

		// throttleFirst passes the first tap and drops the rest for 1000 ms, so a double tap emits
		// one CLICK_CLOSE. Because of observeOn(io), onSearchBarClicked subscribers run on a
		// background thread and must switch to the UI thread to touch views.
		subscriptions.add(btn.onButtonClicked()
							.throttleFirst(1_000, TimeUnit.MILLISECONDS)
							.observeOn(Schedulers.io())
							.subscribe(dummy -> {
								onSearchBarClicked.onNext(CLICK_CLOSE);
								JavascriptEventModule.postButtonClickEvent(activity, backBtn.eventName);
							}));

		subscriptions.add(clear.onButtonClicked()
							.throttleFirst(1_000, TimeUnit.MILLISECONDS)
							.observeOn(Schedulers.io())
							.subscribe(dummy -> {
								onSearchBarClicked.onNext(CLICK_CLEAR);
								JavascriptEventModule.postButtonClickEvent(activity, clearBtn.eventName);
							}));

		leftBtnContainer.addView(btn);
		rightBtnContainer.addView(clear);
		// Hidden at start because the field starts empty; afterTextChanged shows it once text is
		// typed.
		rightBtnContainer.setVisibility(View.GONE);
		searchField.addTextChangedListener(this);
	}
}
