/*
 * Drives the text panel that a page opens under itself, with the page's action id and a mention
 * source. It checks that sending an empty field does nothing, that typing after @ filters the
 * mentions, and that the text sent back to the page wraps the picked mention as a user tag. Every
 * step goes through the views of the page fragment, with idle runs and waits letting queued work
 * finish.
 */
package com.midavel.android;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.midavel.android.lists.ListAdapter;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The text panel a page shows under itself; mentions come from the mention list URL and
 * the text goes back to the page as BB code.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeInputTest {
    private WebRun run;
    private WebViewFragment page;

    @Before
    public void start() throws Exception {
        run = new WebRun();
        page = run.fragment();
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Looks the id up inside the page fragment's view, so it only works once that view exists.
     */
    private View view(int id) {
        return page.getView().findViewById(id);
    }

    /**
     * Down and up at the same point and time make a click; the idle call then runs what the click
     * queued, so callers can check its effect at once.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        WebRun.idle();
    }

    @Test
    public void typedTextWithAMentionIsSentAsBbCodeAndAnEmptyTextIsNot() throws Exception {
        // The action id becomes the first argument of CallBackExecute when the text is sent; the
        // wait covers both the panel becoming visible and all five mentions loading.
        WebRun.exec(page, "showInput", new JSONObject().put("action", "9")
                .put("mentionDataSource", new JSONObject().put("url", run.site.url() + "mobile/lists/mentions")).toString());
        ListView mentions = (ListView) view(R.id.mentionListView);
        WebRun.runUntil("the panel and its mentions", () -> view(R.id.nativeInput).getVisibility() == View.VISIBLE
                && mentions.getAdapter() != null && mentions.getAdapter().getCount() == 5);

        // With the field still empty, the send button must not call the page back with this action
        // id.
        tap(view(R.id.button_send_container));
        String before = String.valueOf(WebRun.sentJs(page));
        assertFalse(before, before.contains("CallBackExecute('9'"));

        RichEditText field = (RichEditText) view(R.id.text_field);
        // The text after @ filters the mentions: "iv" leaves two, with Ivan Petrov first.
        field.append("Hi @iv");
        WebRun.runUntil("the mention suggestions", () -> mentions.getVisibility() == View.VISIBLE
                && mentions.getAdapter().getCount() == 2);
        ListAdapter found = (ListAdapter) mentions.getAdapter();
        assertEquals("Ivan Petrov", found.getItem(0).title());
        // Picking the mention puts the name in place of "@iv" and adds a trailing space, giving
        // "Hi Ivan Petrov ".
        found.getView(0, null, mentions).performClick();
        WebRun.idle();
        assertEquals("Hi Ivan Petrov ", field.getText().toString());

        tap(view(R.id.button_send_container));
        // The name is sent wrapped in a USER tag carrying that user's id, with the rest of the
        // text unchanged.
        assertEquals("window.app.CallBackExecute('9', \"Hi [USER=1]Ivan Petrov[/USER] \");", WebRun.sentJs(page));
    }
}
