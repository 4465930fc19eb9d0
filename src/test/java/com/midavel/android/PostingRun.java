package com.midavel.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;

/**
 * The posting form as a page opens it (showPostForm), and what the user taps on it.
 */
final class PostingRun {
    /**
     * Static helpers only.
     */
    private PostingRun() {
    }

    static PostingForm open(WebRun run, JSONObject settings) throws Exception {
        WebViewFragment page = run.fragment();
        WebRun.openBridge(page);
        WebRun.exec(page, "showPostForm", settings.toString());
        // The fragment is current before its view exists, so the wait covers both.
        WebRun.runUntil("the posting form", () -> run.currentPage().getFragment() instanceof PostingForm
                && run.currentPage().getFragment().getView() != null);
        return (PostingForm) run.currentPage().getFragment();
    }

    /** The view showing the text, or the action bar button holding it, in the window. */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The button, not its inner text, is returned, so performClick reaches the button.
            return view.getParent() instanceof ActionBarButton ? (View) view.getParent() : view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(WebRun run, String text) throws Exception {
        // The form's buttons may appear after the form, so wait for the text first.
        WebRun.runUntil(text, () -> withText(run.activity.getWindow().getDecorView(), text) != null);
        withText(run.activity.getWindow().getDecorView(), text).performClick();
        WebRun.idle();
    }

    /** The data of the last callback the page got: window.app.CallBackExecute('id', data). */
    static JSONObject callbackData(WebViewFragment page, int callback) throws Exception {
        String js = WebRun.sentJs(page);
        String start = "window.app.CallBackExecute('" + callback + "', ";
        // Any other last JS fails the test and shows what was sent.
        if (js == null || !js.startsWith(start)) throw new AssertionError("no callback " + callback + ": " + js);
        // Cuts the prefix and the trailing ");". For example, "window.app.CallBackExecute('21',
        // {"a":1});" gives {"a":1}.
        return new JSONObject(js.substring(start.length(), js.length() - 2));
    }
}
