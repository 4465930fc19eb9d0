/*
 * Supplies HTTP Basic credentials to OkHttp when a server answers with an authentication
 * challenge. Login and password are read once from stored account preferences at construction, and
 * authenticate either retries the request with an Authorization header or returns null so OkHttp
 * stops retrying.
 */
package com.midavel.android.jscore.modules.ajax;

import android.content.Context;
import android.text.TextUtils;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class XHRInterceptor implements Authenticator {
	private String login = "";
	private String password = "";

	/**
	 * If no account is stored, login and password stay empty, so authenticate always declines.
	 */
	public XHRInterceptor(Context context) {
		UserAccount account = AccountStorage.fromPreferences(context);

		if (account != null) {
			this.login = account.login;
			this.password = account.password;
		}
	}

	@Override @Nullable
	public Request authenticate(Route route, Response response) throws IOException {

		if (response.request().header("Authorization") != null || TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
			return null; // Give up: already attempted to authenticate, or no credentials available.
		}
		// Add required headers
		return response.request().newBuilder()
				.header("Authorization", Credentials.basic(this.login, this.password, Charset.defaultCharset()))
				.build();
	}
}
