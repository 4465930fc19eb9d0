/*
 * Keeps the list of user accounts in memory and persists it to an encrypted file in the app's
 * files directory. init must run first: it loads the native library that supplies the storage
 * password, derives an AES-256 key from it and reads the file, leaving an empty list when nothing
 * could be read. Lookups and changes lock on a shared monitor, and each change rewrites the whole
 * file and then notifies the registered DataSetObserver after the lock is released. The file holds
 * a version marker followed by the encrypted JSON array of accounts, in which URLs are written as
 * strings and rebuilt on reading.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.Nullable;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.auth.Authorization;
import com.midavel.tools.Asserts;
import com.midavel.tools.crypto.CryptoUtils;
import com.midavel.tools.io.IoUtils;
import com.getkeepsafe.relinker.ReLinker;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.transformer.StringTransformer;
import flexjson.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AccountStorage {
	/**
	 * Marker at the start of the file; writeAccountsV2 writes it last, and readAccountsV2 rejects
	 * a file whose leading bytes differ from it.
	 */
	private static final byte[] VERSION_ID_V2 = "ACCLSTv2.0".getBytes();
	/**
	 * Guards every read and replacement of accounts, including the serialization inside
	 * writeAccountsV2.
	 */
	private static final Object ACCOUNT_LIST_LOCK = new Object();
	private static File accountStoragePath = null;
	private static SecretKeySpec storageSecretKeySpec = null;
	/**
	 * Null until init runs; readAccounts then always assigns a non-null list. Index 0 holds the
	 * account most recently added or updated.
	 */
	private static List<UserAccount> accounts = null;
	/**
	 * Set by remove when the removed account is the one saved in preferences, and stays set until
	 * resetCurrentAccountDeletionStatus is called.
	 */
	private static boolean currentAccountWasDeleted = false;
	private static DataSetObserver dataSetObserver = null;
	private static final JSONSerializer jsonSerializer = new JSONSerializer();
	private static final JSONDeserializer<UserAccount> accountJsonDeserializer = new JSONDeserializer<UserAccount>();
	/**
	 * Writes a URL as the plain string from toString, so the JSON holds text rather than the URL's
	 * fields.
	 */
	private static final Transformer URL_TRANSFORMER = new StringTransformer() {
		@Override
		public void transform(Object object) {
			super.transform(object.toString());
		}
	};
	/**
	 * Rebuilds URL fields from their JSON strings; a malformed string becomes a RuntimeException,
	 * which the catch in readAccountsV2 turns into a failed read.
	 */
	private static final ObjectFactory URL_OBJECT_FACTORY = new ObjectFactory() {
		@Override
		public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {
			try {
				return value != null ? new URL(value.toString()) : null;
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
	};

	static {
		// Excluding "*.class" keeps class names out of the written JSON; the deserializer is given
		// UserAccount.class explicitly instead.
		jsonSerializer.transform(URL_TRANSFORMER, URL.class).exclude("*.class");
		accountJsonDeserializer.use(URL.class, URL_OBJECT_FACTORY);
	}

	public static void init(Context ctx) {
		// Must come before the key is derived, because getAccountStoragePassword is native.
		loadNativeLibrary(ctx);

		accountStoragePath = new File(ctx.getFilesDir(), "accounts.dat");
		storageSecretKeySpec = CryptoUtils.createSecretKeySpecAES256(getAccountStoragePassword());

		readAccounts();
	}

	public static void setDataSetObserver(DataSetObserver dataSetObserver) {
		AccountStorage.dataSetObserver = dataSetObserver;
	}

	public static boolean isEmpty() {
		synchronized (ACCOUNT_LIST_LOCK) {
			// Throws if init has not run, because accounts is still null.
			return accounts.isEmpty();
		}
	}

	public static List<UserAccount> getAccounts() {
		synchronized (ACCOUNT_LIST_LOCK) {
			// Returns a copy, so a caller can walk it while another thread adds or removes.
			return new LinkedList<UserAccount>(accounts);
		}
	}

	public static void addOrUpdate(UserAccount account) {
		Asserts.assertNotNull(account, "account");

		synchronized (ACCOUNT_LIST_LOCK) {
			// remove matches by UserAccount.equals, so an entry with the same server and login is
			// replaced rather than duplicated; inserting at 0 moves it to the front.
			accounts.remove(account);
			accounts.add(0, account);

			// Written while the lock is still held, so the file matches the list exactly as it
			// stands after this change.
			writeAccounts();
		}

		notifyAboutChanges();
	}

	public static boolean exists(UserAccount account) {
		return find(account) != null;
	}

	public static UserAccount findByPushNotificationId(String pushNotificationId) {
		Asserts.assertNotNull(pushNotificationId, "pushNotificationId");

		synchronized (ACCOUNT_LIST_LOCK) {
			// An empty id returns null without scanning, so an account whose pushNotificationId is
			// empty is never matched.
			if (accounts == null || pushNotificationId.isEmpty()) {
				return null;
			}

			for (UserAccount account : accounts) {
				if (pushNotificationId.equals(account.pushNotificationId)) {
					return account;
				}
			}
		}

		return null;
	}

	public static UserAccount find(UserAccount account) {
		synchronized (ACCOUNT_LIST_LOCK) {
			// Returns the stored instance rather than the argument, so the caller gets the fields
			// saved in the list.
			int index = accounts.indexOf(account);
			return index >= 0 ? accounts.get(index) : null;
		}
	}

	/**
	 * accountKey is compared with UserAccount.hashCode, which combines the server URL string and
	 * the login; the first match in list order wins.
	 */
	public static UserAccount find(int accountKey) {
		synchronized (ACCOUNT_LIST_LOCK) {
			if (accounts == null) {
				return null;
			}

			for (UserAccount userAccount : accounts) {
				if (userAccount.hashCode() == accountKey) {
					return userAccount;
				}
			}

			return null;
		}
	}

	public static void remove(Context context, UserAccount account) {
		remove(context, account, true);
	}

	public static void removeWithoutClearingPrefs(Context context, UserAccount account) {
		remove(context, account, false);
	}

	private static void remove(Context context, UserAccount account, boolean clearLastAppState) {
		// The current account is read from preferences before the list changes, and the match uses
		// UserAccount.equals, so server and login decide it.
		UserAccount currentAccount = fromPreferences(context);
		if (currentAccount != null && account.equals(currentAccount)) {
			currentAccountWasDeleted = true;
			if (clearLastAppState) {
				// Only remove clears authorization data; removeWithoutClearingPrefs still sets the
				// deletion flag but leaves that data in place.
				Authorization.clearData();
			}
		}

		synchronized (ACCOUNT_LIST_LOCK) {
			accounts.remove(account);
			writeAccounts();
		}

		notifyAboutChanges();
	}

	public static boolean currentAccountWasDeleted() {
		return currentAccountWasDeleted;
	}

	public static void resetCurrentAccountDeletionStatus() {
		currentAccountWasDeleted = false;
	}

	@Nullable
	public static UserAccount fromPreferences(Context ctx) {
		// Uses the running activity's Pref when there is one, otherwise a new Pref built for the
		// given context.
		Pref pref = AppActivity.instance != null ? AppActivity.instance.mPref : new Pref(ctx);
		return pref != null ? pref.getAccount() : null;
	}

	/**
	 * Сохранен ли в настройках текущий аккаунт.
	 *
	 * @param ctx Context.
	 * @return Признак существования аккаунта.
	 */
	public static boolean isAccountExists(Context ctx) {
		return fromPreferences(ctx) != null;
	}

	private static void readAccounts() {
		List<UserAccount> readAccounts;
		// The reader ignores the stream, but readAccounts(AccountReader) returns null without
		// calling it when createInputStream yields null, that is, when the file is missing or the
		// cipher cannot be created.
		readAccounts = readAccounts(new AccountV2_Reader());

		if (readAccounts == null) {
			// A missing or unreadable file leaves an empty list, so later calls can rely on
			// accounts being non-null.
			readAccounts = new LinkedList<UserAccount>();
		}

		synchronized (ACCOUNT_LIST_LOCK) {
			accounts = readAccounts;
		}
	}

	private static List<UserAccount> readAccounts(AccountReader accountReader) {
		final InputStream inputStream = createInputStream();
		if (inputStream == null) {
			return null;
		}

		List<UserAccount> readAccounts = accountReader.read(inputStream);

		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return readAccounts;
	}

	public static void writeAccounts() {
		writeAccountsV2();
	}

	private static InputStream createInputStream() {
		Cipher cipher;
		try {
			cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
			// A missing file returns null here, as it does before the first write.
			if (accountStoragePath.exists()) {
				return new CipherInputStream(new FileInputStream(accountStoragePath), cipher);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void notifyAboutChanges() {
		if (dataSetObserver != null) {
			dataSetObserver.onChanged();
		}
	}

	private static List<UserAccount> readAccountsV2() {
		List<UserAccount> readAccounts = null;
		FileChannel storageChannel = null;

		try {
			storageChannel = new FileInputStream(accountStoragePath).getChannel();
			byte[] versionIdBytes = new byte[VERSION_ID_V2.length];
			// A file shorter than the marker fails here with an IOException, which the catch below
			// absorbs.
			int bytesRead = storageChannel.read(ByteBuffer.wrap(versionIdBytes));
			if (bytesRead != versionIdBytes.length) {
				throw new IOException(String.format("Expected %s bytes for version ID, got %s",
						versionIdBytes.length, bytesRead));
			}
			if (!Arrays.equals(versionIdBytes, VERSION_ID_V2)) {
				throw new AccountFormatException(String.format(
						"Version ID doesn't match: expected '%s' (%s), got '%s' (%s)",
						new String(Hex.encodeHex(VERSION_ID_V2)),
						new String(VERSION_ID_V2),
						new String(Hex.encodeHex(versionIdBytes)),
						new String(versionIdBytes)
				));
			}
			// The payload is read through IoUtils from the current channel position, directly
			// after the marker.
			byte[] encryptedJsonAccountArray = IoUtils.deserializeByteArray(storageChannel);
			Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
			byte[] jsonAccountArray = CryptoUtils.crypt(cipher, encryptedJsonAccountArray);
			// Parses into generic nodes first; each node is then serialized again and deserialized
			// as UserAccount so that URL_OBJECT_FACTORY rebuilds the URL fields.
			List<Object> accountNodes = new JSONDeserializer<List<Object>>().deserialize(new String(jsonAccountArray));
			readAccounts = new LinkedList<UserAccount>();
			for (Object accountNode : accountNodes) {
				readAccounts.add(accountJsonDeserializer.deserialize(jsonSerializer.deepSerialize(accountNode), UserAccount.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (storageChannel != null) {
				storageChannel.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return readAccounts;
	}

	private static void writeAccountsV2() {
		FileChannel accountStorageChannel = null;

		try {
			// The new contents go to a separate file that replaces the old one only once complete.
			File tmpPath = new File(accountStoragePath.getPath() + ".tmp");
			// The temporary file sits next to the storage file, for example accounts.dat.tmp, so
			// renameTo stays within one directory.
			accountStorageChannel = new FileOutputStream(tmpPath).getChannel();

			long versionIdPosition = accountStorageChannel.position();
			// Zero bytes fill the marker slot until the payload is fully written and flushed, so a
			// file cut off before that point fails the marker check in readAccountsV2.
			accountStorageChannel.write(ByteBuffer.wrap(new byte[VERSION_ID_V2.length]));
			accountStorageChannel.force(false);

			synchronized (ACCOUNT_LIST_LOCK) {
				// Serialization runs under the lock so the list cannot change while it is being
				// written.
				String jsonStr = jsonSerializer.deepSerialize(accounts);
				byte[] jsonAccountArray = jsonStr.getBytes();
				Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.ENCRYPT, storageSecretKeySpec);
				IoUtils.serializeByteArray(accountStorageChannel, CryptoUtils.crypt(cipher, jsonAccountArray));
			}

			accountStorageChannel.force(false);
			// Goes back to the marker slot and writes the real marker only after the payload has
			// been forced to storage.
			accountStorageChannel.position(versionIdPosition);
			accountStorageChannel.write(ByteBuffer.wrap(VERSION_ID_V2));
			accountStorageChannel.force(false);

			accountStorageChannel.close();
			// The rename runs only after the channel is closed; if it fails, the old file stays in
			// place and the error is printed.
			if (!tmpPath.renameTo(accountStoragePath)) {
				throw new IOException("Cannot replace " + accountStoragePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Closes the channel when an exception skipped the close above.
			if (accountStorageChannel != null) {
				accountStorageChannel.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void loadNativeLibrary(Context ctx) {
		try {
			System.loadLibrary("storage");
		} catch (UnsatisfiedLinkError e) {
			// ReLinker is the fallback when the system loader cannot load the library.
			ReLinker.loadLibrary(ctx, "storage");
		}
	}

	private static class AccountFormatException extends Exception {
		public AccountFormatException(String message) {
			super(message);
		}
	}

	private interface AccountReader {
		List<UserAccount> read(InputStream inputStream);
	}

	private static class AccountV2_Reader implements AccountReader {
		@Override
		public List<UserAccount> read(InputStream inputStream) {
			// переданный поток не используется: файл читается напрямую
			return readAccountsV2();
		}
	}

	public static native String getAccountStoragePassword();

	public static native String getKeystorePassword();

	public static native String getLogStoragePassword();
}
