/*
 * Shows a dialog the user cannot cancel, asking for a captcha answer, a one-time code, or both,
 * according to the flags of a CaptchaOtp given through setData. setData must be called before
 * show, since show and onCreateDialog both need that object. onCreateDialog builds the form and
 * loads the captcha image, either from the CaptchaOtp or through a callback that sets it later.
 * Either button copies the trimmed inputs into the CaptchaOtp and hands it, with the clicked
 * button, to the registered OnDialogClosed listener, then dismisses the dialog.
 */
package com.midavel.android.auth;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midavel.android.R;

import java.lang.reflect.Field;

public class CaptchaOtpDialog extends DialogFragment
{
    private final static String TAG = "CaptchaOtpDialog";

    /**
     * Set through setData and read by show, onCreateDialog and the click handler; every path past
     * the null checks assumes it is non-null.
     */
    private CaptchaOtp captchaOtp;
    private EditText captchaField;
    private EditText otpField;
    private OnDialogClosed dialogClosedListener;

    @Override
    public void show(FragmentManager manager, String tag)
    {
        /**
         * Поля mDismissed и mShownByMe из {@link DialogFragment} выставляются через рефлексию,
         * чтобы диалог можно было показать снова после того, как он был закрыт.
         * Транзакция коммитится с разрешением потери состояния.
         * Если поля не найдены или недоступны, используется обычный show.
         */

        if (captchaOtp != null)
        {
            // Both fields must be found and made writable before the transaction runs; a failure
            // on either one falls back to the standard show.
            try
            {
                final Field dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
                final Field shownByMeField = DialogFragment.class.getDeclaredField("mShownByMe");
                dismissedField.setAccessible(true);
                shownByMeField.setAccessible(true);
                dismissedField.setBoolean(this, false);
                shownByMeField.setBoolean(this, true);

                final FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                // commitAllowingStateLoss does not throw if the host already saved its state, but
                // the added fragment may then be lost on restore.
                ft.commitAllowingStateLoss();
            }
            catch (NoSuchFieldException e)
            {
                e.printStackTrace();
                super.show(manager, tag);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                super.show(manager, tag);
            }
        }
        else
        {
            // Without setData the dialog is never shown: there is nothing to ask.
            Log.e(TAG, "show: ", new Throwable("Отсутствует объект CaptchaOtp"));
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Brought back by the system without its CaptchaOtp, there is nothing to ask: it closes.
        if (captchaOtp == null)
        {
            dismissAllowingStateLoss();
            // A Dialog is still returned because the method is declared non-null.
            return super.onCreateDialog(savedInstanceState);
        }

        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.captcha_otp_dialog, null);
        final LinearLayout captchaForm = (LinearLayout) layout.findViewById(R.id.captchaForm);
        final ImageView captchaImageView = (ImageView) layout.findViewById(R.id.captchaImage);
        // Kept in fields so the click handler can read them after onCreateDialog returns.
        captchaField = (EditText) layout.findViewById(R.id.captchaKey);
        otpField = (EditText) layout.findViewById(R.id.otpKey);
        final Button btnSubmit = (Button) layout.findViewById(R.id.btnSubmit);
        final Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

        // Each part is shown only when its flag is set; for example, captcha=true and otp=false
        // shows the image and captcha field and hides the code field.
        captchaForm.setVisibility(captchaOtp.captcha ? View.VISIBLE : View.GONE);
        otpField.setVisibility(captchaOtp.otp ? View.VISIBLE : View.GONE);

        // Both buttons share one handler, and the listener tells them apart by the View it
        // receives.
        btnSubmit.setOnClickListener(this::processClickListener);
        btnCancel.setOnClickListener(this::processClickListener);

        if (captchaOtp.captcha)
        {
            final Bitmap bitmap = captchaOtp.getCaptchaBitmap();

            if (bitmap != null)
            {
                captchaImageView.setImageBitmap(bitmap);
            }
            else
            {
                // With no image cached yet, the CaptchaOtp is asked for one, and the callback puts
                // it into the view when it arrives.
                captchaOtp.requestCaptchaImage(captchaImageView::setImageBitmap);
            }
        }

        final Dialog dialog = new Dialog(getActivity(), R.style.CaptchaOtpDialog);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);

        // setCancelable(false) on the fragment also blocks the back key, so only the two buttons
        // close the dialog.
        setCancelable(false);

        return dialog;
    }

    public void setDialogClosedListener(OnDialogClosed dialogClosedListener)
    {
        this.dialogClosedListener = dialogClosedListener;
    }

    public void setData(@NonNull CaptchaOtp captchaOtp)
    {
        this.captchaOtp = captchaOtp;
    }

    private void processClickListener(@NonNull View view)
    {
        // Inputs are copied into the CaptchaOtp only when a listener is set; hidden fields are
        // read too and give whatever text they hold.
        if (dialogClosedListener != null)
        {
            captchaOtp.setCaptchaUserValue(captchaField.getText().toString().trim());
            captchaOtp.setOtpUserValue(otpField.getText().toString().trim());
            dialogClosedListener.onClosed(view, captchaOtp);
        }

        // Runs after the callback, whether or not a listener was set.
        dismiss();
    }

    /**
     * Gets the clicked button and the CaptchaOtp holding the trimmed user values.
     */
    public interface OnDialogClosed
    {
        void onClosed(View view, CaptchaOtp captchaOtp);
    }
}
