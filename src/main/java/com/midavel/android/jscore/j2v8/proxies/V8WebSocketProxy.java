/*
 * Implements a browser-like WebSocket for JavaScript on top of OkHttp. The constructor takes a URL
 * as its first argument, builds a client with the context's debugger name and connects at once.
 * OkHttp listener callbacks come on OkHttp's threads, and each is forwarded into the runtime
 * through run, where readyState is updated and the matching onopen, onmessage, onclose or onerror
 * property is called with an event object if it is set. open reconnects when the socket is not
 * open, close forwards to OkHttp, and the context's destroy event cancels the socket and releases
 * the JS properties.
 */
package com.midavel.android.jscore.j2v8.proxies;

import com.midavel.android.jscore.IJsProxyListener;
import com.midavel.android.jscore.IJsWebSocketProxy;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.V8Property;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.http.Utils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Class defines implementation of webSocket connection.
 * Constructor accepts only String url argument
 */
public class V8WebSocketProxy implements IJsWebSocketProxy {
    /**
     * Holds one of the states below, 0 to 3, numbered as in the browser WebSocket readyState.
     */
    @V8JavaAdapter.jsexport
    public V8Property<Integer> readyState;

    /**
     * These handlers are assigned by JS and may be unset, so every call site checks get() for
     * null.
     */
    @V8JavaAdapter.jsexport
    public V8Property<V8Function> onopen;
    @V8JavaAdapter.jsexport
    public V8Property<V8Function> onmessage;
    @V8JavaAdapter.jsexport
    public V8Property<V8Function> onerror;
    @V8JavaAdapter.jsexport
    public V8Property<V8Function> onclose;

    private OkHttpClient client;
    private Request request;
    private WebSocket webSocket;

    private J2V8BaseContext jsContext;

    private static final int STATE_CONNECTING = 0;
    private static final int STATE_OPEN = 1;
    private static final int STATE_CLOSING = 2;
    private static final int STATE_CLOSED = 3;

    public V8WebSocketProxy(J2V8BaseContext jsContext, Object... attrs) throws Exception {
        // With no argument, nothing is set up and no connection is made.
        if (attrs == null || attrs.length <= 0) {
            return;
        }

        this.jsContext = jsContext;

        jsContext.onDestroy()
                .filter(context -> context == this.jsContext)
                .take(1)
                .subscribe(context -> destroy());

        // The client starts from the builder given by NetUtils plus this context's debugger name.
        client = new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder())
                .jsContextDebugger(this.jsContext.debuggerName)
                .build();
        // The URL string is encoded before OkHttp parses it; a first argument that is not a String
        // throws ClassCastException out of the constructor.
        request = new Request.Builder().url(Utils.encodeURL((String) attrs[0])).build();
        webSocket = client.newWebSocket(request, createWebSocketListener());
    }

    private void destroy() {
        if (webSocket != null) {
            // cancel() drops the connection at once without a close handshake, and cancelAll stops
            // queued or running calls on this client.
            webSocket.cancel();
        }
        if (client != null) {
            client.dispatcher().cancelAll();
        }
        if (jsContext != null) {
            J2V8Context context = jsContext.getJsContext();
            if (context != null) {
                // V8Property handles live in V8, so they are released inside run on the runtime's
                // thread.
                context.run(v8 -> {
                    onopen.release();
                    onclose.release();
                    onmessage.release();
                    onerror.release();
                    readyState.release();
                });
            }
        }
    }

    private WebSocketListener createWebSocketListener() {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The context may be gone by the time OkHttp calls back, in which case the event
                // is dropped.
                J2V8Context cx = jsContext.getJsContext();
                if (cx != null) {
                    cx.run(v8 -> {
                        readyState.set(STATE_OPEN);
                        // The handler is called only when JS has assigned onopen.
                        if (onopen.get() != null) {
                            onopen.get().call(v8, null);
                        }
                    });
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                J2V8Context cx = jsContext.getJsContext();
                if (cx != null) {
                    cx.run(v8 -> {
                        // The event object and argument array are made per message and released
                        // after the call to free their Java-side handles.
                        V8Object event = new V8Object(v8);
                        event.add("data", text);
                        V8Array arr = new V8Array(v8);
                        arr.push(event);
                        if (onmessage.get() != null) {
                            onmessage.get().call(v8, arr);
                        }
                        event.release();
                        arr.release();
                    });
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                J2V8Context cx = jsContext.getJsContext();
                if (cx != null) {
                    cx.run(v8 -> {
                        V8Object event = new V8Object(v8);
                        // Binary frames reach JS as a lowercase hex string of the bytes; for
                        // example bytes 0x01 0xff give "01ff".
                        event.add("data", bytes.hex());
                        V8Array arr = new V8Array(v8);
                        arr.push(event);
                        if (onmessage.get() != null) {
                            onmessage.get().call(v8, arr);
                        }
                        event.release();
                        arr.release();
                    });
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with 1000, normal closure, so OkHttp can finish the
                // handshake and then call onClosed.
                webSocket.close(1000, null);

                J2V8Context cx = jsContext.getJsContext();
                if (cx != null) {
                    cx.run(v8 -> {
                        readyState.set(STATE_CLOSING);
                    });
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                J2V8Context cx = jsContext.getJsContext();
                if (cx != null) {
                    cx.run(v8 -> {
                        readyState.set(STATE_CLOSED);
                        V8Object event = new V8Object(v8);
                        // wasClean is true only for code 1000; for example a peer closing with
                        // 1001 gives false.
                        event.add("wasClean", code == 1000);
                        event.add("code", code);
                        event.add("reason", reason);
                        V8Array arr = new V8Array(v8);
                        arr.push(event);
                        if (onclose.get() != null) {
                            onclose.get().call(v8, arr);
                        }
                        event.release();
                        arr.release();
                    });
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
                J2V8Context cx = jsContext.getJsContext();
                if (cx != null) {
                    cx.run(v8 -> {
                        // A failure also ends the connection, so the state becomes closed and only
                        // onerror is called, not onclose.
                        readyState.set(STATE_CLOSED);
                        V8Object event = new V8Object(v8);
                        event.add("message", t.getMessage());
                        V8Array arr = new V8Array(v8);
                        arr.push(event);
                        if (onerror.get() != null) {
                            onerror.get().call(v8, arr);
                        }
                        event.release();
                        arr.release();
                    });
                }
            }
        };
    }

    @Override
    public void setListener(IJsProxyListener listener) {

    }

    /**
     * Reopens already used/closed web socket connection
     *
     * @throws IOException
     */
    @Override
    @V8JavaAdapter.jsexport
    public void open() throws IOException {
        J2V8Context cx = jsContext.getJsContext();
        if (cx != null) {
            cx.run(v8 -> {
                // Runs inside the runtime so the readyState read and the socket swap happen on the
                // JS thread. A socket that is not open is cancelled and replaced using the same
                // request and a fresh listener, while an open one is left alone.
                if (readyState.get() != STATE_OPEN) {
                    webSocket.cancel();
                    webSocket = client.newWebSocket(request, createWebSocketListener());
                    readyState.set(STATE_CONNECTING);
                }
            });
        }
    }

    /**
     * Closes connection with the provided codes.
     *
     * @param code   push socket code.
     * @param reason push socket reason.
     */
    @Override
    @V8JavaAdapter.jsexport
    public void close(Object code, Object reason) {
        if (webSocket != null) {
            // Only an Integer code leads to a close, and a reason that is not a String is sent as
            // null.
            if (code instanceof Integer) {
                webSocket.close((Integer) code, reason instanceof String ? (String) reason : null);
            }
        }
    }
}
