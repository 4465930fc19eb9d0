package com.midavel.android.accounts;

/**
 * Receives the key of an account once it has been removed from the list.
 */
public interface AccountRemoveListener {
	/**
	 * Вызывается после успешного удаления аккаунта
	 *
	 * @param accountKey ключ удаленного аккаунта
	 */
	void onAccountRemoved(int accountKey);
}
