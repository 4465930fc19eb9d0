/*
 * Runs one component script in the app's JS engine and checks its effects only through the console
 * messages recorded for that component. start sets up a WebSocket peer on the loopback, and a site
 * that serves the script at /components/demo.js with the BX-Component header plus an /echo
 * handler. It then stores the account and launches TabActivity. The test includes the component,
 * waits until every expected console line has appeared, and counts the error messages. console
 * joins all messages and removes whitespace, so expected text is written without spaces, such as
 * "wsopen",1.
 */
package com.midavel.android;

import com.facebook.stetho.inspector.console.CLog;
import com.facebook.stetho.inspector.protocol.module.Console;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.site.SiteServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A component's script, run by the program's J2V8 engine (on the Rhino stand-in), uses
 * timers, the console (reaching the component's named Stetho console), XMLHTTPRequest against the
 * site stand-in, WebSocket to a local peer, Application (its auth renewing the session), and BX
 * events both ways; an event without a handler is dropped, and a script error reaches the console
 * with its line.
 */
@RunWith(RobolectricTestRunner.class)
public class JsEngineTest {
    /**
     * Every callback reports through console.log, which is the only output the test reads. WS_URL
     * is a token that start replaces with the peer's address. The final call to an undefined
     * function produces the one error the test expects.
     */
    private static final String SCRIPT = ""
            + "var socket = new WebSocket(WS_URL);\n"
            + "socket.onopen = function () { console.log('ws open', socket.readyState); };\n"
            + "socket.onmessage = function (e) { console.log('ws', e.data); socket.close(1000, 'bye'); };\n"
            + "socket.onclose = function (e) { console.log('ws closed', e.code, e.wasClean); };\n"
            + "socket.onerror = function (e) { console.log('ws failed', e.message); };\n"
            + "BX.addCustomEvent('pong', function (data) { console.log('pong', data.n); });\n"
            + "BX.addCustomEvent('bare', function () { console.log('bare event'); });\n"
            + "setTimeout(function () { BX.postComponentEvent('pong', [{n: 2}]); BX.postComponentEvent('bare', []); }, 10);\n"
            + "var xhr = new XMLHTTPRequest();\n"
            + "xhr.onload = function () { console.log('xhr', xhr.status, xhr.responseText); };\n"
            + "xhr.onerror = function (e) { console.log('xhr failed', e.code); };\n"
            + "xhr.open('GET', currentDomain + '/echo?q=hi');\n"
            + "xhr.send('');\n"
            + "var storage = Application.sharedStorage();\n"
            + "storage.set('k', 'v');\n"
            + "console.log('app', Application.getPlatform(), storage.get('k'));\n"
            + "Application.auth(function (answer) { console.log('auth', answer.status); });\n"
            + "noSuchFunction();\n";

    private SiteServer site;
    private final MockWebServer peer = new MockWebServer();
    private ActivityController<TabActivity> controller;

    @Before
    public void start() throws Exception {
        // a WebSocket peer that greets and answers a close
        peer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Sending a greeting makes the script's onmessage fire, and that handler closes
                // the socket with code 1000.
                webSocket.send("hello");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoing the close code completes the closing handshake, so the script's onclose
                // sees 1000 with wasClean true.
                webSocket.close(code, reason);
            }
        }));
        // The ws.port system property picks the port; without it, 0 lets the system pick any free
        // port.
        peer.start(InetAddress.getLoopbackAddress(), Integer.getInteger("ws.port", 0));
        // The replacement is a quoted JS string literal, because the token stands where an
        // expression is expected.
        String script = SCRIPT.replace("WS_URL", "'ws://127.0.0.1:" + peer.getPort() + "/'");
        site = StartRun.startSite();
        // The BX-Component header marks the response as a component script; the components test
        // shows that a script without it gets the error page.
        site.handle("/components/demo.js", request -> new SiteServer.Response(200, "application/javascript", script)
                .header("BX-Component", "true"));
        // For q=hi this answers "echo hi", which the whitespace-stripped console shows as
        // "echohi".
        site.handle("/echo", request -> new SiteServer.Response(200, "text/plain", "echo " + request.params.get("q")));
        StartRun.storeAccount(site.url(), "demo", "demo");
        controller = StartRun.launch(TabActivity.class);
        StartRun.runUntilStarted(controller.get());
    }

    @After
    public void stop() throws IOException {
        // Tears the activity down through its lifecycle before stopping the servers it talks to.
        controller.pause().stop().destroy();
        site.stop();
        peer.shutdown();
    }

    @Test
    public void componentScriptUsesTheEngineModules() throws Exception {
        ComponentModel model = new ComponentModel();
        model.name = "component";
        model.componentCode = "demo";
        model.scriptPath = site.url() + "components/demo.js";
        App app = (App) controller.get().getApplication();

        // An empty result means the component was accepted.
        assertEquals("", app.getJsComponentManager().includeComponent(controller.get(), model, NavigatorStack.LEVEL_ONE_DEFAULT));
        // an event nobody handles is dropped
        app.getJsComponentManager().onCustomEvent("nobody", null, null);

        // Callbacks arrive asynchronously and in no fixed order, so the wait checks for all of
        // them at once.
        StartRun.runUntil("the script's console output", () -> console().contains("\"pong\",2") && console().contains("\"bareevent\"")
                && console().contains("\"xhr\",200,\"echohi\"")
                && console().contains("\"app\",\"android\",\"v\"")
                && console().contains("\"auth\",\"success\"")
                && console().contains("\"wsopen\",1") && console().contains("\"ws\",\"hello\"")
                && console().contains("\"wsclosed\",1000,true"));
        List<String> errors = messages(Console.MessageLevel.ERROR);
        assertEquals(errors.toString(), 1, errors.size());
        // The engine reports the failing line's source text, not only the error.
        assertTrue(errors.get(0), errors.get(0).contains("IN LINE noSuchFunction();"));
    }

    private static List<String> messages(Console.MessageLevel level) {
        List<String> texts = new ArrayList<>();
        // Reads the console named by the model's code and name, "demo - component".
        for (CLog.Message message : CLog.getMessages("demo - component")) {
            // A null level takes every message.
            if (level == null || message.level == level) texts.add(message.text);
        }
        return texts;
    }

    private static String console() {
        return String.join("", messages(null)).replaceAll("\\s+", "");
    }
}
