/*
 * Holds one user account: server URL, login, password, and data filled in from an authorization
 * response. Two accounts are equal when their server URLs match after one trailing slash is
 * dropped and their logins match. hashCode combines the URL string and the login; AccountStorage
 * uses equals to replace and find entries, and uses the hash value as an account key. The public
 * fields are what AccountStorage serializes to JSON.
 */
package com.midavel.android.accounts;

import com.midavel.android.Utils;
import com.midavel.android.auth.Authorization;

import java.net.URL;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserAccount {

	public Authorization.AuthType accountType = null;
	public URL serverUrl = null;
	public String login = null;
	public String password = null;
	public URL avatarUrl = null;
	public String pushNotificationId = null;
	public String siteMap = null;
	public boolean askedForAndroidContactsSync = false;

	/**
	 * Используется при десериализации из JSON
	 */
	private UserAccount() {

	}

	public UserAccount(Authorization.AuthType accountType, URL serverUrl, String login, String password, URL avatarUrl,
					   String pushNotificationId, String siteMap) {
		this.accountType = accountType;
		this.serverUrl = serverUrl;
		this.login = login;
		this.password = password;
		this.avatarUrl = avatarUrl;
		this.pushNotificationId = pushNotificationId;
		this.siteMap = siteMap;
	}

	public UserAccount(Authorization.AuthType accountType, URL serverUrl, String login, String password) {
		this(accountType, serverUrl, login, password, null, null, null);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserAccount)) {
			return false;
		}

		UserAccount ua2 = (UserAccount)o;
		String url1 = cutLastSlashFromUrl(serverUrl), url2 = cutLastSlashFromUrl(ua2.serverUrl);

		return url1.equals(url2) && this.login.equals(ua2.login);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(serverUrl.toString())
				.append(login)
				.toHashCode();
	}

	@Override
	public String toString() {
		// For example, this produces "user" at "example.com" via "HTTPS", followed by whatever
		// Utils.formatPortIfNotDefault returns for the " (port %s)" pattern.
		return String.format("\"%s\" at \"%s\" via \"%s\"%s",
				login,
				serverUrl.getHost(),
				serverUrl.getProtocol().toUpperCase(),
				Utils.formatPortIfNotDefault(serverUrl, " (port %s)")
		);
	}

	public URL getAuthorizationUrl() {
		return Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());
	}

	public String getServerWithPort() {
		return String.format("%s%s",
				serverUrl.getHost(),
				Utils.formatPortIfNotDefault(serverUrl, ":%s")
		);
	}

	public void updateFromAuthorizationResponse(Authorization.Response authorizationResponse) {
		avatarUrl = Authorization.getAvatarUrl(serverUrl, authorizationResponse);
		pushNotificationId = Authorization.getPushNotificationID(authorizationResponse);
		// The whole response JSON is kept as text in siteMap.
		siteMap = authorizationResponse.responseJson.toString();
	}

	public String getUniqueAccountName() {
		// Uses the same format as the AccountManager account names built in AndroidAccounts.
		return serverUrl.getHost() + "/" + login;
	}

	private String cutLastSlashFromUrl(URL url) {
		String result = url.toString();

		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}
}
