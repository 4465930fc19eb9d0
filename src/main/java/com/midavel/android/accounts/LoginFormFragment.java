/*
 * Reads a server address, a login and a password, builds a password-type UserAccount and hands it
 * to AccountSignIn. On success AccountsFragment.close removes both the accounts list and this
 * form; otherwise the state's message appears in the error view. Cancel removes only this form and
 * leaves the list below it.
 */
package com.midavel.android.accounts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.auth.AccountSignIn;
import com.midavel.android.auth.Authorization;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Форма входа: адрес сервера, логин, пароль. An address without a protocol is taken as https.
 */
public class LoginFormFragment extends Fragment {
	public static final String TAG = "loginForm";

	private EditText serverField;
	private EditText loginField;
	private EditText passwordField;
	private TextView errorView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_form, container, false);
		serverField = view.findViewById(R.id.loginServer);
		loginField = view.findViewById(R.id.loginName);
		passwordField = view.findViewById(R.id.loginPassword);
		errorView = view.findViewById(R.id.loginError);
		view.findViewById(R.id.loginButton).setOnClickListener(v -> logIn());
		view.findViewById(R.id.loginCancel).setOnClickListener(v ->
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss());
		return view;
	}

	private void logIn() {
		// The previous error is hidden at each attempt, so a message shown afterwards always
		// belongs to this attempt.
		errorView.setVisibility(View.GONE);
		String server = serverField.getText().toString().trim();
		// An empty address is caught before URL parsing and reported as NotAuthData.
		if (server.isEmpty()) {
			showError(RequestState.NotAuthData);
			return;
		}
		URL serverUrl;
		try {
			// A bare host name gets HTTPS_PROTOCOL and PROTOCOL_DELIMITER put in front of it. Only
			// an address that still does not parse is reported as UriFormatNotSupported.
			serverUrl = new URL(NetUtils.isWebProtocolSpecified(server) ? server : NetUtils.HTTPS_PROTOCOL + NetUtils.PROTOCOL_DELIMITER + server);
		} catch (MalformedURLException e) {
			showError(RequestState.UriFormatNotSupported);
			return;
		}

		AppActivity activity = (AppActivity) getActivity();
		// The login is trimmed but the password is not, so spaces in a password are kept as typed.
		UserAccount account = new UserAccount(Authorization.AuthType.PASSWORD, serverUrl,
				loginField.getText().toString().trim(), passwordField.getText().toString());
		new AccountSignIn(activity, account, state -> {
			if (state == RequestState.Success) {
				AccountsFragment.close(activity);
			} else if (state != RequestState.None) {
				showError(state);
			}
		}).start();
	}

	private void showError(RequestState state) {
		errorView.setText(AccountSignIn.messageOf(state));
		errorView.setVisibility(View.VISIBLE);
	}
}
