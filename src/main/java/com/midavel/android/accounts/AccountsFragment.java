/*
 * Shows the stored user accounts in a list kept in step with AccountStorage through a data set
 * observer, which is registered only while the view exists. Tapping a row signs in with that
 * account through AccountSignIn, and the add button stacks a LoginFormFragment on top. In edit
 * mode each row shows a remove button that deletes both the device sync account and the stored
 * account. The list and the login form are both added to the activity's content frame under fixed
 * tags, which is how close finds and removes them together.
 */
package com.midavel.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.auth.AccountSignIn;
import com.midavel.android.plugin.RequestState;

/**
 * Список аккаунтов приложения: переход в аккаунт, добавление, удаление в режиме редактирования.
 * Shown over the whole activity; a sign-in that succeeds closes it.
 */
public class AccountsFragment extends AccountsListFragment {
	public static final String TAG = "accounts";

	private final AccountsAdapter adapter = new AccountsAdapter();
	/**
	 * Refreshes the rows and the empty-list dummy on every storage change; set in onViewCreated
	 * and cleared in onDestroyView.
	 */
	private final DataSetObserver accountsObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			adapter.notifyDataSetChanged();
			showOrNotDummy(AccountStorage.isEmpty());
		}
	};

	public AccountsFragment() {
		setRootViewResource(R.layout.accounts_list);
	}

	/**
	 * Does nothing when the list is already up.
	 */
	public static void show(AppActivity activity) {
		FragmentManager manager = activity.getSupportFragmentManager();
		if (manager.findFragmentByTag(TAG) == null) {
			// The tag check keeps a second tap from stacking a second list.
			// commitAllowingStateLoss lets this run after the activity has saved its state.
			manager.beginTransaction().add(android.R.id.content, new AccountsFragment(), TAG).commitAllowingStateLoss();
		}
	}

	/**
	 * Closes the list and the login form over it.
	 */
	public static void close(AppActivity activity) {
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// The login form is looked up as well because onClickAddButton adds it over the list under
		// its own tag. Either fragment may be missing; the transaction is committed even when it
		// is empty.
		for (String tag : new String[]{TAG, LoginFormFragment.TAG}) {
			Fragment fragment = manager.findFragmentByTag(tag);
			if (fragment != null) {
				transaction.remove(fragment);
			}
		}
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getAccountList().setAdapter(adapter);
		AccountStorage.setDataSetObserver(accountsObserver);
		showOrNotDummy(AccountStorage.isEmpty());
	}

	@Override
	public void onDestroyView() {
		// Cleared before the view goes, so storage stops notifying an adapter whose list is gone.
		AccountStorage.setDataSetObserver(null);
		super.onDestroyView();
	}

	/**
	 * Switches to the account: it signs in again and the app starts with it.
	 */
	@Override
	public void onClickItemList(AdapterView<?> parent, View view, int position, long id) {
		// While editing, a row tap does nothing, so only the remove buttons act.
		if (isEditButtonChecked) {
			return;
		}
		// The callback uses this captured host rather than reading the field when sign-in ends.
		AppActivity host = activity;
		new AccountSignIn(host, adapter.getItem(position), state -> {
			if (state == RequestState.Success) {
				close(host);
			} else if (state != RequestState.None) {
				Toast.makeText(host, AccountSignIn.messageOf(state), Toast.LENGTH_LONG).show();
			}
		}).start();
	}

	@Override
	public void onClickAddButton(View v) {
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new LoginFormFragment(), LoginFormFragment.TAG)
				.commitAllowingStateLoss();
	}

	@Override
	public void setEditMode(boolean checked) {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Без текущего аккаунта следующий запуск начнется со списка аккаунтов.
	 */
	@Override
	public void onAccountRemoved(int accountKey) {
		if (AccountStorage.currentAccountWasDeleted()) {
			// Clears the saved current account. The deletion flag is then reset, so the next
			// removal is judged on its own.
			activity.mPref.setAccount(null, 3);
			AccountStorage.resetCurrentAccountDeletionStatus();
		}
	}

	/**
	 * The device account goes with it.
	 */
	private void remove(UserAccount account) {
		Account deviceAccount = AndroidAccounts.getCurrentSyncAccount(activity, account.getUniqueAccountName());
		if (deviceAccount != null) {
			AccountManager.get(activity).removeAccount(deviceAccount, null, null);
		}
		AccountStorage.remove(activity, account);
		// The account's hashCode serves as its key here, the same value the adapter returns as the
		// item id.
		onAccountRemoved(account.hashCode());
	}

	private class AccountsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return AccountStorage.getAccounts().size();
		}

		@Override
		public UserAccount getItem(int position) {
			return AccountStorage.getAccounts().get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the text, the button visibility and the click listener are all
			// set again for each position. This keeps a reused row from removing the account it
			// showed before.
			View view = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.accounts_list_item, parent, false);
			UserAccount account = getItem(position);
			((TextView) view.findViewById(R.id.accountLogin)).setText(account.login);
			((TextView) view.findViewById(R.id.accountServer)).setText(account.getServerWithPort());
			View removeButton = view.findViewById(R.id.accountRemove);
			// setEditMode only notifies the adapter, so this line is where the remove button
			// appears or hides.
			removeButton.setVisibility(isEditButtonChecked ? View.VISIBLE : View.GONE);
			removeButton.setOnClickListener(v -> remove(account));
			return view;
		}
	}
}
