/*
 * Base fragment for screens that list accounts. A subclass supplies the layout through
 * setRootViewResource before the view is created, and onViewCreated binds the header, buttons,
 * list and placeholder from that layout by fixed ids. Clicks on the add button and on list items
 * go to abstract handlers, while the two edit-mode controls flip isEditButtonChecked, swap the
 * flipper and report the new mode through setEditMode. The fragment registers with the activity's
 * AppConfig for configuration changes on attach and unregisters on detach, and onAccountRemoved is
 * left to subclasses.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;

/**
 * Общий класс фрагментов со списком аккаунтов
 */
public abstract class AccountsListFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, AccountRemoveListener, AppConfig.ConfigurationObserver {
	/**
	 * The activity this fragment is attached to.
	 */
	protected AppActivity activity;
	/**
	 * Шапка списка аккаунтов
	 */
	private RelativeLayout actionBar;
	/**
	 * Кнопка добавления аккаунта
	 */
	protected ImageView addButton;
	/**
	 * Заголовок списка аккаунтов
	 */
	protected TextView title;
	/**
	 * Переключатель перехода в режим редактирования
	 */
	private ViewFlipper workModeFlipper;
	/**
	 * Кнопка режима редактирования
	 */
	protected ImageView workModeButton;
	/**
	 * Кнопка подтверждения режима редактирования
	 */
	protected TextView workModeTextView;
	/**
	 * Список аккаунтов
	 */
	private ListView accountList;
	/**
	 * Заглушка на случай, если ничего нет
	 */
	private TextView txtDummy;
	/**
	 * Значение эдит режима для отрисовки флипера
	 */
	protected boolean isEditButtonChecked = false;
	/**
	 * Ресурс корневой разметки фрагмента
	 */
	private int rootViewResource;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an AppActivity; any other context throws ClassCastException here.
		activity = (AppActivity) context;
		if (activity != null) {
			activity.getAppConfig().registerConfigurationObserver(this);
		}
	}

	@Override
	public void onDetach() {
		if (activity != null) {
			activity.getAppConfig().unregisterConfigurationObserver(this);
		}

		// Drops the activity and view references so a detached fragment holds none of them; the
		// helpers below that use the activity or the views must not be called after this.
		activity = null;
		actionBar = null;
		addButton = null;
		title = null;
		workModeFlipper = null;
		workModeButton = null;
		workModeTextView = null;
		accountList = null;
		txtDummy = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootViewResource is 0 unless setRootViewResource was called, so a subclass must set it
		// before the view is created.
		return inflater.inflate(rootViewResource, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		actionBar = view.findViewById(R.id.actionbar);
		addButton = view.findViewById(R.id.addButton);
		title = view.findViewById(R.id.title);
		workModeFlipper = view.findViewById(R.id.workModeFlipper);
		workModeButton = view.findViewById(R.id.workModeButton);
		workModeTextView = view.findViewById(R.id.workModeTextView);
		accountList = view.findViewById(R.id.accountList);
		txtDummy = view.findViewById(R.id.txtDummy);

		// Both edit-mode controls share this listener, and onClick tells them apart by view id.
		addButton.setOnClickListener(this);
		workModeButton.setOnClickListener(this);
		workModeTextView.setOnClickListener(this);

		accountList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.addButton) {
			onClickAddButton(v);
		} else if (id == R.id.workModeButton) {
			// toggleEditMode flips isEditButtonChecked and returns the new value. Each button therefore
			// acts only when the flip moves toward its own mode, and it reports the updated state
			// to setEditMode.
			if (toggleEditMode()) {
				getWorkModeFlipper().showNext();
				getAddButton().setVisibility(View.INVISIBLE);
				setEditMode(isEditButtonChecked);
			}
		} else if (id == R.id.workModeTextView) {
			if (!toggleEditMode()) {
				workModeFlipper.showPrevious();
				addButton.setVisibility(View.VISIBLE);
				setEditMode(isEditButtonChecked);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onClickItemList(parent, view, position, id);
	}

	public abstract void onClickItemList(AdapterView<?> parent, View view, int position, long id);

	public abstract void onClickAddButton(View v);

	public abstract void setEditMode(boolean checked);

	public void setActionBarBackground(final Drawable bg) {
		// Posts to the UI thread so it can be called from a background thread, but it still needs
		// an attached activity.
		activity.runOnUiThread(() -> actionBar.setBackground(bg));
	}

	/**
	 * Flips the flag and returns the new value: false becomes true and returns true, and true
	 * becomes false and returns false.
	 */
	public boolean toggleEditMode() {
		if (isEditButtonChecked) {
			isEditButtonChecked = false;
			return false;
		} else {
			isEditButtonChecked = true;
			return true;
		}
	}

	public ImageView getAddButton() {
		return addButton;
	}

	public ViewFlipper getWorkModeFlipper() {
		return workModeFlipper;
	}

	public ImageView getWorkModeButton() {
		return workModeButton;
	}

	public TextView getWorkModeTextView() {
		return workModeTextView;
	}

	public ListView getAccountList() {
		return accountList;
	}

	public void setRootViewResource(int rootViewResource) {
		this.rootViewResource = rootViewResource;
	}

	public void showOrNotDummy(boolean value) {
		// true shows the placeholder and false sets it to GONE, which also removes it from layout;
		// the change is posted to the UI thread like setActionBarBackground.
		activity.runOnUiThread(() -> txtDummy.setVisibility(value ? View.VISIBLE : View.GONE));
	}

	/**
	 * Does nothing here; a subclass overrides it to react to configuration changes.
	 */
	@Override
	public void onAppConfigChanged() {

	}
}
