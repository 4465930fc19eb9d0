/*
 * Takes the server, login and password from the intent extras and finishes with RESULT_CANCELED
 * when the extras are absent or any value is empty. Otherwise it hosts a StorageListFragment and
 * exposes the three values through getters for code that holds this activity.
 */
package com.midavel.android.disk_uploading;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.midavel.android.R;

public class FolderSelectionActivity extends AppCompatActivity
{
	/**
	 * Extra keys for the account values; each must be present and non-empty.
	 */
	public static final String ACCOUNT_LOGIN = "fragment.arguments.ACCOUNT_LOGIN";
	public static final String ACCOUNT_PASSWORD = "fragment.arguments.ACCOUNT_PASSWORD";
	public static final String ACCOUNT_SERVER = "fragment.arguments.ACCOUNT_SERVER";

	private String server;
	private String login;
	private String password;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_selection_activity);

		Intent data = getIntent();
		if (data != null && data.getExtras() != null) {
			Bundle args = data.getExtras();
			server = args.getString(ACCOUNT_SERVER, "");
			login = args.getString(ACCOUNT_LOGIN, "");
			password = args.getString(ACCOUNT_PASSWORD, "");

			if (server.isEmpty() || login.isEmpty() || password.isEmpty()) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			// The fragment is added only on the first create; after recreation the
			// fragment manager restores the one it already holds.
			if (savedInstanceState == null) {
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_content, new StorageListFragment())
						.commit();
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public String getServer()
	{
		return server;
	}

	public String getLogin()
	{
		return login;
	}

	public String getPassword()
	{
		return password;
	}
}
