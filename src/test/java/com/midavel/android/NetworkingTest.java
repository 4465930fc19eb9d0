/*
 * Checks that two kinds of request reach the portal's ajax handler with the stored login, the
 * session id and the platform cookie: a request made from a component's script context, and an
 * asynchronous request made by a page through the plugin. The handler records each request it gets
 * as JSON, and the test reads those records in order. The session id from the first request is
 * then expected on the second.
 */
package com.midavel.android;

import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.site.AjaxHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Requests the app makes for a component's script and for a page reach the portal with
 * the stored login (its session) and the cookies of the platform and the session.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    private WebRun run;

    @Before
    public void start() throws Exception {
        run = new WebRun();
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aComponentsAjaxRequestAndAPagesAsyncRequestCarryTheLoginAndCookies() throws Exception {
        // The handler records each request with its login, form fields, cookies, csrf value and
        // session id, in the order they arrive.
        AjaxHandler portal = (AjaxHandler) run.site.handler(AjaxHandler.PATH);
        J2V8BaseContext component = run.openJsContext(1, "networking");

        // The script posts one field, text=hello, to the handler path; the expected sessid field
        // below is added on the app's side.
        component.evaluateScript("var xhr = new XMLHttpRequest(); xhr.prepareData = true;"
                + " xhr.open('POST', '" + AjaxHandler.PATH + "'); xhr.send('text=hello');");
        StartRun.runUntil("the component's request", () -> portal.requests().size() == 1);
        JSONObject ajax = portal.requests().get(0);
        assertEquals("demo", ajax.optString("login"));
        assertEquals("hello", ajax.getJSONObject("fields").getString("text"));
        // The same session id must appear as the csrf value and as the sessid form field.
        String sessid = ajax.getString("sessionSessid");
        assertEquals(sessid, ajax.getString("csrf"));
        assertEquals(sessid, ajax.getJSONObject("fields").getString("sessid"));
        assertEquals("Android", ajax.getJSONObject("cookies").getString("MOBILE_DEVICE"));

        // The page's request passes its data as a query parameter, which the handler records as
        // the field "from".
        WebRun.exec(run.fragment(), "asyncRequest", new JSONObject().put("url", AjaxHandler.PATH + "?from=page").toString());
        StartRun.runUntil("the page's request", () -> portal.requests().size() == 2);
        JSONObject async = portal.requests().get(1);
        assertEquals("demo", async.optString("login"));
        assertEquals("page", async.getJSONObject("fields").getString("from"));
        assertEquals(sessid, async.getString("sessionSessid"));
        assertEquals("Android", async.getJSONObject("cookies").getString("MOBILE_DEVICE"));
        // The script context is destroyed here, since it was opened inside the test.
        component.destroy();
    }
}
