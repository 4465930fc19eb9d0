// Stand-in for the portal the app talks to: a small HTTP server on 127.0.0.1 that answers from the
// request and from the data it holds in a folder (accounts, site maps, pages). One handler per
// path, or per path and query fields ("/mobile/?mobile_action=checkout"); other parts add theirs
// with handle(path, handler). Paths without a handler are served as files from the data folder's
// "pages" (those under /upload/ with a Cache-Control max-age); to a request whose session (SignIn)
// is over, they answer as the checkout does.
package com.midavel.site;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteServer {

    public interface Handler {
        Response handle(Request request) throws IOException, JSONException;
    }

    private final File data;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final SignIn signIn;
    private HttpServer server;

    /**
     * The portal's endpoints; each part of the app adds its own here.
     */
    public SiteServer(File data) {
        this.data = data;
        signIn = new SignIn(this);
        handle(appPath("getCheckoutUrlPath"), new CheckoutHandler(this));
        new DiskHandler(this).register();
        new ComponentHandler(this).register();
        handle(ImAnswerHandler.PATH, new ImAnswerHandler(this));
        new ListsHandler(this).register();
        handle(AjaxHandler.PATH, new AjaxHandler(this));
    }

    /**
     * A path the app asks for, from its com.midavel.android.Utils, so both sides use one value.
     */
    private static String appPath(String method) {
        try {
            return (String) Class.forName("com.midavel.android.Utils").getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Data folder from the setting site.data (default stubs/site-data).
     */
    public static SiteServer fromSettings() {
        return new SiteServer(new File(System.getProperty("site.data", "stubs/site-data")));
    }

    /**
     * The path may carry query fields; the handler then answers only requests that have them.
     */
    public SiteServer handle(String path, Handler handler) {
        handlers.put(path.startsWith("/") ? path : "/" + path, handler);
        return this;
    }

    /**
     * The handler added for the path (query fields included), or null.
     */
    public Handler handler(String path) {
        return handlers.get(path);
    }

    /**
     * Port from the setting site.port when none is given; 0 takes any free port.
     */
    public int start() throws IOException {
        return start(Integer.getInteger("site.port", 0));
    }

    /**
     * HTTPS when the setting site.https is true, with the self-signed certificate of the data
     * folder's tls.p12 (password: site.json's "tlsPassword").
     */
    public int start(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = Boolean.getBoolean("site.https") ? httpsServer(address) : HttpServer.create(address, 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "site-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    private HttpsServer httpsServer(InetSocketAddress address) throws IOException {
        try {
            char[] password = ((JSONObject) json("site")).getString("tlsPassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(data, "tls.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            return https;
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public URL url() {
        try {
            return new URL((server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:"
                    + server.getAddress().getPort() + "/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * How many requests the path has had (any query).
     */
    public int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    SignIn signIn() {
        return signIn;
    }

    /**
     * The live session the request's session cookie names (its sessid and account), or null.
     */
    public JSONObject session(Request request) throws JSONException {
        SignIn.Session session = signIn.session(request);
        return session == null ? null : new JSONObject().put("sessid", session.sessid).put("account", session.account);
    }

    public File data() {
        return data;
    }

    /**
     * A JSON file of the data folder, by name without ".json"; null when there is none.
     */
    public Object json(String name) throws IOException, JSONException {
        File file = new File(data, name + ".json");
        if (!file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    /**
     * The account of the data folder whose login and password the request carries, or null.
     */
    public JSONObject account(Request request) throws IOException, JSONException {
        JSONArray accounts = (JSONArray) json("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("login").equals(request.login)
                    && account.getString("password").equals(request.password)) {
                return account;
            }
        }
        return null;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            requests.computeIfAbsent(request.path, path -> new AtomicInteger()).incrementAndGet();
            Handler handler = handlerFor(request);
            // a page asked for with a session that is over gets the sign-in's failure
            response = handler != null ? handler.handle(request)
                    : signIn.expired(request) && account(request) == null ? SignIn.failure(new JSONObject())
                    : page(request.path);
        } catch (Exception e) {
            e.printStackTrace();
            response = new Response(500, "text/plain", String.valueOf(e));
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", response.type);
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            headers.add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response page(String path) throws IOException {
        File file = new File(new File(data, "pages"), path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(new File(data, "pages").getCanonicalPath())) {
            return new Response(404, "text/plain", "Not found: " + path);
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".json") ? "application/json"
                : name.endsWith(".css") ? "text/css"
                : name.endsWith(".png") ? "image/png"
                : "application/octet-stream";
        Response response = new Response(200, type, Files.readAllBytes(file.toPath()));
        // uploaded files (avatars, icons) may be kept this long (setting site.uploadMaxAge, seconds)
        return path.startsWith("/upload/")
                ? response.header("Cache-Control", "max-age=" + Integer.getInteger("site.uploadMaxAge", 3600))
                : response;
    }

    /**
     * The handler of the request's path whose query fields the request carries, the one without
     * query fields otherwise.
     */
    private Handler handlerFor(Request request) {
        Handler plain = null;
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            String[] key = entry.getKey().split("\\?", 2);
            if (!key[0].equals(request.path)) {
                continue;
            }
            if (key.length == 1) {
                plain = entry.getValue();
                continue;
            }
            boolean matches = true;
            for (String field : key[1].split("&")) {
                String[] pair = field.split("=", 2);
                matches &= (pair.length > 1 ? pair[1] : "").equals(request.params.get(pair[0]));
            }
            if (matches) {
                return entry.getValue();
            }
        }
        return plain;
    }

    /**
     * What a handler reads of a request: path, query and form fields, Basic auth, cookies.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> cookies = new HashMap<>();
        public final Headers headers;
        public final byte[] body;
        public final String login;
        public final String password;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
            parseFields(exchange.getRequestURI().getRawQuery());
            String contentType = headers.getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseFields(new String(body, StandardCharsets.UTF_8));
            }
            String cookieHeader = headers.getFirst("Cookie");
            if (cookieHeader != null) {
                for (String cookie : cookieHeader.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    cookies.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
            String[] credentials = basicCredentials(headers.getFirst("Authorization"));
            login = credentials != null ? credentials[0] : params.get("login");
            password = credentials != null ? credentials[1] : params.get("password");
        }

        private void parseFields(String fields) throws IOException {
            if (fields == null || fields.isEmpty()) {
                return;
            }
            for (String field : fields.split("&")) {
                String[] pair = field.split("=", 2);
                params.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }

        private static String[] basicCredentials(String authorization) {
            if (authorization == null || !authorization.startsWith("Basic ")) {
                return null;
            }
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static class Response {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public Response(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(Object json) {
            return new Response(200, "application/json; charset=utf-8", json.toString());
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
