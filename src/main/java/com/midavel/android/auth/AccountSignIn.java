package com.midavel.android.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.AndroidAccounts;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.plugin.RequestState;
import com.midavel.tools.functional.Fn;

import java.net.URL;

import org.json.JSONException;

/**
 * Signs an account in and starts the app with it: the progress covers the screen while the
 * portal is asked, the captcha/one-time code dialog asks the user when the portal wants it, and
 * on success the account is stored as the current one and the app starts with the site map of
 * the answer. The outcome goes to the listener on the UI thread: Success, a failure state, or
 * None when the user cancelled the dialog.
 */
public class AccountSignIn
{
    private static final String PROGRESS_TAG = "operationProgress";
    private static final String DIALOG_TAG = "captchaOtp";

    private final AppActivity activity;
    private final UserAccount account;
    private final Fn.VoidUnary<RequestState> listener;

    public AccountSignIn(AppActivity activity, UserAccount account, Fn.VoidUnary<RequestState> listener)
    {
        this.activity = activity;
        this.account = account;
        this.listener = listener;
    }

    public void start()
    {
        // The first attempt carries no captcha or one-time code answers.
        request(null);
    }

    private void request(CaptchaOtp answers)
    {
        showProgress(true);
        // a new sign-in does not go with another account's session
        Authorization.asyncRequest(account.getAuthorizationUrl(), account.login, account.password,
                Authorization.Cookie.IGNORE, answers, response -> activity.runOnUiThread(() -> onResponse(response)));
    }

    private void onResponse(Authorization.Response response)
    {
        showProgress(false);
        if (response.responseStatus == RequestState.Success)
        {
            // Before the listener, so it sees the account already stored and current.
            startApp(response);
            listener.apply(RequestState.Success);
        }
        else if (response.captchaOtp != null)
        {
            final CaptchaOtpDialog dialog = new CaptchaOtpDialog();
            dialog.setData(response.captchaOtp);
            // Submit sends again with the answers and shows the progress again; any other way of
            // closing reports None.
            dialog.setDialogClosedListener((view, captchaOtp) ->
            {
                if (view.getId() == R.id.btnSubmit)
                {
                    request(captchaOtp);
                }
                else
                {
                    listener.apply(RequestState.None);
                }
            });
            dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
        }
        else
        {
            // A failure with nothing to ask the user.
            listener.apply(response.responseStatus);
        }
    }

    /**
     * What the launch does with a stored account (SliderContext), with the map just received.
     */
    private void startApp(Authorization.Response response)
    {
        // Updated from the answer before it is stored, so the stored account holds the answer's
        // data.
        account.updateFromAuthorizationResponse(response);
        AccountStorage.addOrUpdate(account);
        AndroidAccounts.addAccount(activity, account);

        final URL server = account.serverUrl;
        activity.mPref.setServer(server);
        activity.mPref.setAccount(account, 3);
        final SiteMap siteMap = new SiteMap(server, response.responseJson);
        // A map that cannot be saved is still used for this start.
        try
        {
            activity.mPref.saveSiteMap(siteMap);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        activity.mPref.setModernStyleFlag(siteMap.isModernB24Style());
        // Cleared before init so the recognizer is built for the new server and preferences.
        UrlRecognizer.clearCache();
        UrlRecognizer.init(activity, activity.mPref);

        ((App) activity.getApplication()).createJSComponentManager(server.getProtocol() + "://" + server.getAuthority(),
                response.responseJson.optInt("userId", 0));
        activity.startApp(siteMap);
    }

    private void showProgress(boolean show)
    {
        final FragmentManager manager = activity.getSupportFragmentManager();
        final Fragment shown = manager.findFragmentByTag(PROGRESS_TAG);
        if (show && shown == null)
        {
            final Bundle args = new Bundle();
            args.putString(OperationProgressFragment.ARGS_MESSAGE, activity.getString(R.string.login_progress));
            final OperationProgressFragment progress = new OperationProgressFragment();
            progress.setArguments(args);
            // Committed at once so that findFragmentByTag sees it, and a second show(true) adds no
            // second progress; state loss is allowed so it does not throw once the activity state
            // is saved.
            manager.beginTransaction().add(android.R.id.content, progress, PROGRESS_TAG).commitNowAllowingStateLoss();
        }
        else if (!show && shown != null)
        {
            manager.beginTransaction().remove(shown).commitAllowingStateLoss();
        }
    }

    /**
     * What the user is told when the portal did not let the account in.
     */
    public static int messageOf(RequestState state)
    {
        switch (state)
        {
            case StatusFail:
                return R.string.auth_error_failure;
            case NotAuthData:
                return R.string.auth_error_no_auth_data;
            case UriFormatNotSupported:
                return R.string.auth_error_uri_format;
            case NoConnection:
                return R.string.auth_error_no_connection;
            case UntrustedCertificate:
                return R.string.auth_error_untrusted_certificate;
            // Every other state, Success and None among them, gives the not-portal message.
            default:
                return R.string.auth_error_not_portal;
        }
    }
}
