/*
 * Runs one account lifecycle end to end. Two accounts are stored and one is made current in Pref.
 * The raw accounts.dat is read and checked, then AccountStorage.init is called again to reload
 * from disk as after a restart. The test then looks accounts up by the current preference, by push
 * id and by server and login, and finally removes the current one and reloads.
 */
package com.midavel.android.accounts;

import android.content.Context;

import com.midavel.android.Pref;
import com.midavel.android.auth.Authorization;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The accounts are kept encrypted in accounts.dat, read back after a restart, and the
 * current one is found through the preferences until it is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStorageTest {

    @Test
    public void accountsAreStoredEncryptedReadBackAfterARestartAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountStorage.init(context);
        UserAccount account = new UserAccount(Authorization.AuthType.PASSWORD, new URL("https://portal.test/"), "anna", "s3cret-word");
        // The push id is set so the account can be found by it after the reload.
        account.pushNotificationId = "user7";
        AccountStorage.addOrUpdate(account);
        // The same login on another server is a separate account, which gives the count of 2
        // later.
        AccountStorage.addOrUpdate(new UserAccount(Authorization.AuthType.PASSWORD, new URL("https://other.test"), "anna", "x"));
        new Pref(context).setAccount(account, 1);

        byte[] file = Files.readAllBytes(new File(context.getFilesDir(), "accounts.dat").toPath());
        // ISO-8859-1 maps each byte to one char, so the header and the absence of plain text can
        // be checked with string calls.
        String text = new String(file, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("ACCLSTv2.0"));
        assertFalse(text.contains("s3cret-word") || text.contains("anna"));

        // Reloading from the file, the way a restart does, proves the values survive disk.
        AccountStorage.init(context);
        UserAccount read = AccountStorage.fromPreferences(context);
        assertEquals(2, AccountStorage.getAccounts().size());
        assertEquals("s3cret-word", read.password);
        assertEquals(Authorization.AuthType.PASSWORD, read.accountType);
        assertEquals(read, AccountStorage.findByPushNotificationId("user7"));
        // the same server with a trailing slash and the same login is the same account
        assertTrue(AccountStorage.exists(new UserAccount(null, new URL("https://portal.test"), "anna", "")));

        AccountStorage.remove(context, read);
        // Removing the account that Pref marks as current sets this flag.
        assertTrue(AccountStorage.currentAccountWasDeleted());
        AccountStorage.init(context);
        assertEquals(1, AccountStorage.getAccounts().size());
        // After the reload one account is left and the preferences no longer lead to an account.
        assertNull(AccountStorage.fromPreferences(context));
    }
}
