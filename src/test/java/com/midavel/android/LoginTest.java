/*
 * Drives the sign-in screens of TabActivity against a local SiteServer, and against a
 * MockWebServer whose answer is cut off mid-body. Most tests launch with no stored account, so the
 * accounts list and the login form appear first. start sets both controller and activity, and stop
 * needs the controller. typeAndLogIn fills the form, clicks and waits for the error text, so that
 * field shows when the form has answered. captchaDialog finds the "captchaOtp" dialog that the
 * captcha tests and the recreate test wait on.
 */
package com.midavel.android;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.site.SiteServer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A first launch shows the accounts list; its login form signs in against the portal
 * (a wrong password and an empty field are told, a captcha is asked and answered) and starts the
 * app; the list switches to an account and removes one in its edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SiteServer site;
    private ActivityController<TabActivity> controller;
    /**
     * Typed as AppActivity, which gives access to the form views and showAccountsForm; it holds
     * whatever the controller currently owns.
     */
    private AppActivity activity;

    @Before
    public void launch() throws Exception {
        // No account is stored here; only the account-switching test stores one before launching.
        site = StartRun.startSite();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        site.stop();
    }

    private void start() {
        controller = StartRun.launch(TabActivity.class);
        activity = controller.get();
    }

    /**
     * The server field is left as it is, so callers set it first. The method returns the message
     * the form shows.
     */
    private String typeAndLogIn(String login, String password) throws InterruptedException {
        TextView error = activity.findViewById(R.id.loginError);
        // Clearing the error first is needed because the wait ends on any non-empty text. Without
        // it, a message left from an earlier try would end the wait at once.
        error.setText("");
        ((TextView) activity.findViewById(R.id.loginName)).setText(login);
        ((TextView) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        StartRun.runUntil("the form's answer", () -> error.length() > 0);
        return error.getText().toString();
    }

    @Test
    public void theLoginFormSignsInAgainstThePortalAndStartsTheApp() throws Exception {
        start();
        // The empty-list placeholder being shown is taken as the sign that the accounts list is
        // ready.
        StartRun.runUntil("the accounts list", () -> StartRun.shown(activity.findViewById(R.id.txtDummy)));
        StartRun.logIn(activity, site.url().toString(), "demo", "wrong");

        StartRun.runUntil("the error", () -> StartRun.shown(activity.findViewById(R.id.loginError)));
        assertEquals("Wrong login or password", ((TextView) activity.findViewById(R.id.loginError)).getText().toString());
        // With the login empty, the form answers with its field message and does not try to reach
        // the portal.
        assertEquals("Enter the server address, login and password", typeAndLogIn("", "demo"));

        // a portal that drops the connection in the middle of its answer
        MockWebServer cut = new MockWebServer();
        // The body claims success with a session id, but the socket closes during the body. The
        // sign-in must therefore report an unreachable server, not a success.
        cut.enqueue(new MockResponse().setBody("{\"status\": \"success\", \"sessid\": \"s1\"}")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        TextView server = activity.findViewById(R.id.loginServer);
        server.setText(cut.url("/").toString());
        assertEquals("The server cannot be reached", typeAndLogIn("demo", "demo"));
        cut.shutdown();
        server.setText(site.url().toString());
        // Idling lets the failed sign-in finish its cleanup before the check that the progress
        // fragment was removed.
        WebRun.idle();
        assertNull("the sign-in progress is gone", activity.getSupportFragmentManager().findFragmentByTag("operationProgress"));

        ((TextView) activity.findViewById(R.id.loginPassword)).setText("demo");
        ((TextView) activity.findViewById(R.id.loginName)).setText("demo");
        activity.findViewById(R.id.loginButton).performClick();
        // A correct login starts the app, and the next assertions read what the sign-in stored.
        StartRun.runUntilStarted(activity);

        assertNull(activity.findViewById(R.id.accountList));
        UserAccount account = AccountStorage.fromPreferences(activity);
        assertEquals("demo", account.login);
        // The push id, avatar URL and server come from the site's sign-in answer. Exactly one
        // system account of the sync type is created.
        assertEquals("user1", account.pushNotificationId);
        assertEquals(site.url() + "upload/avatar/1.png", account.avatarUrl.toString());
        assertEquals(site.url(), activity.mPref.getServer());
        assertEquals(1, AccountManager.get(activity).getAccountsByType(activity.getString(R.string.sync_account_type)).length);
    }

    @Test
    public void aCaptchaIsAskedAndAnswered() throws Exception {
        start();
        // The "guarded" user is the one for which the site asks for a captcha.
        StartRun.logIn(activity, site.url().toString(), "guarded", "guarded");

        StartRun.runUntil("the captcha dialog", () -> captchaDialog() != null);
        Dialog dialog = captchaDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.captchaForm).getVisibility());
        // The dialog serves both captcha and one-time key, so only the captcha form is visible
        // here.
        assertEquals(View.GONE, dialog.findViewById(R.id.otpKey).getVisibility());
        // Waiting for the picture makes sure the captcha image has been loaded before the answer
        // is typed.
        StartRun.runUntil("the captcha picture", () -> ((ImageView) dialog.findViewById(R.id.captchaImage)).getDrawable() != null);

        ((TextView) dialog.findViewById(R.id.captchaKey)).setText("k7m2p");
        dialog.findViewById(R.id.btnSubmit).performClick();
        StartRun.runUntilStarted(activity);
        assertEquals("guarded", AccountStorage.fromPreferences(activity).login);
    }

    @Test
    public void aCaptchaDialogBroughtBackByTheSystemCloses() throws Exception {
        start();
        StartRun.logIn(activity, site.url().toString(), "guarded", "guarded");
        StartRun.runUntil("the captcha dialog", () -> captchaDialog() != null);

        // the activity made anew, e.g. for a new system language, with the dialog in its state
        activity = controller.recreate().get();
        WebRun.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("captchaOtp"));
    }

    @Test
    public void theListSwitchesToAnAccountAndRemovesOneInEditMode() throws Exception {
        // With a stored account, the start ends in the running app, and the list is opened on
        // purpose below.
        StartRun.storeAccount(site.url(), "demo", "demo");
        start();
        StartRun.runUntilStarted(activity);
        activity.showAccountsForm();
        StartRun.runUntil("the accounts list", () -> activity.findViewById(R.id.accountList) != null);
        ListView list = activity.findViewById(R.id.accountList);
        // Populating the items builds the rows, which getChildAt needs to return a row.
        shadowOf(list).populateItems();
        assertEquals("demo", ((TextView) list.getChildAt(0).findViewById(R.id.accountLogin)).getText().toString());

        // Clicking a row switches to that account and closes the list.
        shadowOf(list).performItemClick(0);
        StartRun.runUntil("the list closed", () -> activity.findViewById(R.id.accountList) == null);

        activity.showAccountsForm();
        StartRun.runUntil("the accounts list", () -> activity.findViewById(R.id.workModeButton) != null);
        // Edit mode is what makes the remove control on each row visible.
        activity.findViewById(R.id.workModeButton).performClick();
        list = activity.findViewById(R.id.accountList);
        // The list is populated again after the mode change, so the rows reflect edit mode.
        shadowOf(list).populateItems();
        View remove = list.getChildAt(0).findViewById(R.id.accountRemove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();

        // Removing the only account must empty every store: the list, the account storage, the
        // preferences and the system accounts.
        StartRun.runUntil("the empty list", () -> StartRun.shown(activity.findViewById(R.id.txtDummy)));
        assertTrue(AccountStorage.isEmpty());
        assertNull(AccountStorage.fromPreferences(activity));
        assertEquals(0, AccountManager.get(activity).getAccountsByType(activity.getString(R.string.sync_account_type)).length);
    }

    /**
     * Returns null unless the fragment exists and its dialog is showing, so a dismissed dialog
     * counts as absent.
     */
    private Dialog captchaDialog() {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("captchaOtp");
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() ? fragment.getDialog() : null;
    }
}
