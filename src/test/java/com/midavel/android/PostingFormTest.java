/*
 * Runs the posting form end to end under Robolectric. PostingRun opens the form through the page's
 * showPostForm call with the given settings, and the page then pushes more recipients into it with
 * sendDataToForm. A tap on the OK button named in the settings sends callback 21 back to the same
 * page. The form shows links as plain text but returns the original markup, the recipients and
 * extraData.
 */
package com.midavel.android;

import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.posting_form.spannable_searchbar.ContactsCompletionView;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The posting form a page opens, filled by the page and the user, sent back on OK.
 */
@RunWith(RobolectricTestRunner.class)
public class PostingFormTest {
    private WebRun run;

    @Before
    public void start() throws Exception {
        // A fresh WebRun for each test, so no page or form carries over from one test to the next.
        run = new WebRun();
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * A recipient entry in the shape the form takes in and sends back: an id and a name.
     */
    private static JSONObject recipient(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    @Test
    public void theFormShowsThePagesDataAndOkSendsRecipientsTextAndExtraData() throws Exception {
        WebViewFragment page = run.fragment();
        // The OK button's name "Publish" is also its label, which tap looks for later.
        PostingForm form = PostingRun.open(run, new JSONObject()
                .put("okButton", new JSONObject().put("callback", 21).put("name", "Publish"))
                .put("cancelButton", new JSONObject().put("callback", 22))
                .put("text", "Hello [URL=http://example.com]all[/URL]")
                .put("recipients", new JSONObject().put("users", new JSONArray().put(recipient("1", "Anna"))))
                .put("extraData", new JSONObject().put("postId", 7)));
        ContactsCompletionView recipients = (ContactsCompletionView) form.getView().findViewById(R.id.post_recipients);
        RichEditText text = (RichEditText) form.getView().findViewById(R.id.post_text);
        assertEquals("Hello all", text.getText().toString());

        // the page's recipient picker sends its choice; one already there is not added twice
        WebRun.exec(page, "sendDataToForm", new JSONObject().put("recipients", new JSONObject()
                .put("users", new JSONArray().put(recipient("1", "Anna")))
                .put("groups", new JSONArray().put(recipient("g5", "Design")))).toString());
        // Anna (id 1) was already chosen, so only Design is added: 2 recipients, not 3.
        assertEquals(2, recipients.getObjects().size());
        // The cursor goes to the end, so " :)" follows "all".
        text.setSelection(text.length());
        text.insertText(" :)");

        PostingRun.tap(run, "Publish");
        JSONObject sent = PostingRun.callbackData(page, 21);
        // The sent text is the markup form, with " :)" after the closing tag.
        assertEquals("Hello [URL=http://example.com]all[/URL] :)", sent.getString("text"));
        assertEquals("Anna", sent.getJSONObject("recipients").getJSONArray("users").getJSONObject(0).getString("name"));
        assertEquals("g5", sent.getJSONObject("recipients").getJSONArray("groups").getJSONObject(0).getString("id"));
        assertEquals(7, sent.getJSONObject("extraData").getInt("postId"));
        // Once OK is handled, the current fragment is the very page object that opened the form,
        // not a new page.
        WebRun.runUntil("the page again", () -> run.fragment() == page);
        assertSame(page, run.currentPage().getFragment());
    }
}
