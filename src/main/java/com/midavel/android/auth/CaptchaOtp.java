package com.midavel.android.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.midavel.android.Utils;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.functional.Fn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * What the portal asks before it lets a login in: a captcha (its id and picture) and/or a
 * one-time code, and the user's answers, which go with the next sign-in request.
 */
public class CaptchaOtp
{
    public final boolean captcha;
    public final boolean otp;

    private final String captchaSid;
    @Nullable private final URL captchaUrl;
    private Bitmap captchaBitmap;
    private String captchaUserValue = "";
    private String otpUserValue = "";

    /**
     * The answer asks for a captcha with "captcha_sid" (and "captcha_url", the picture, relative
     * to the request's address) and for a one-time code with "otp_required".
     */
    public CaptchaOtp(URL requestUrl, JSONObject answer)
    {
        captchaSid = answer.optString("captcha_sid");
        // A captcha is asked exactly when a non-empty "captcha_sid" is present, as in isAsked.
        captcha = !captchaSid.isEmpty();
        otp = answer.optBoolean("otp_required", false);

        URL url = null;
        try
        {
            // Resolved against the sign-in address, so a relative path goes to the same server.
            url = captcha ? new URL(requestUrl, answer.optString("captcha_url")) : null;
        }
        catch (MalformedURLException e)
        {
            // The address stays null, and requestCaptchaImage then does nothing.
            e.printStackTrace();
        }
        captchaUrl = url;
    }

    static boolean isAsked(JSONObject answer)
    {
        return !answer.optString("captcha_sid").isEmpty() || answer.optBoolean("otp_required", false);
    }

    /**
     * Null until requestCaptchaImage has loaded it.
     */
    @Nullable
    public Bitmap getCaptchaBitmap()
    {
        return captchaBitmap;
    }

    /**
     * Loads the picture on a network thread and hands it over on the UI thread; a picture that
     * cannot be loaded is never handed over.
     */
    public void requestCaptchaImage(Fn.VoidUnary<Bitmap> callback)
    {
        // Without an address the callback never runs.
        if (captchaUrl == null)
        {
            return;
        }

        final Request request = new Request.Builder().url(captchaUrl).build();
        NetUtils.getOkHttpClientBuilder().build().newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e)
            {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException
            {
                // A non-2xx answer and data that do not decode to a picture both give null.
                final Bitmap bitmap = response.isSuccessful() && response.body() != null
                        ? BitmapFactory.decodeStream(response.body().byteStream())
                        : null;
                // Closed after decoding, since the stream is read from the open body.
                response.close();
                if (bitmap != null)
                {
                    captchaBitmap = bitmap;
                    // Decoded on the network thread, handed over on the UI thread.
                    Utils.UI_HANDLER.post(() -> callback.apply(bitmap));
                }
            }
        });
    }

    public void setCaptchaUserValue(String captchaUserValue)
    {
        this.captchaUserValue = captchaUserValue;
    }

    public void setOtpUserValue(String otpUserValue)
    {
        this.otpUserValue = otpUserValue;
    }

    /**
     * The answers to what was asked, as fields of the sign-in form.
     */
    void addAnswers(FormBody.Builder form)
    {
        // Only what was asked is sent; an answer the user never set goes as an empty string.
        if (captcha)
        {
            form.add("captcha_sid", captchaSid).add("captcha_word", captchaUserValue);
        }
        if (otp)
        {
            form.add("otp", otpUserValue);
        }
    }
}
