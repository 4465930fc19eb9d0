// Stand-in for a portal address that the app's own requests reach (a page's asyncRequest, a
// component's XMLHttpRequest; part of the site stand-in, see SiteServer): it answers the user the
// request comes from, by Basic auth or by the session cookie a login gave, and keeps each request
// (method, fields, cookies, CSRF token, user) for a look; a request from no user gets 401 with a
// Basic challenge.
package com.midavel.site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AjaxHandler implements SiteServer.Handler {
    public static final String PATH = "/mobile/ajax/user.php";

    private final SiteServer site;
    private final List<JSONObject> requests = new ArrayList<>();

    AjaxHandler(SiteServer site) {
        this.site = site;
    }

    @Override
    public SiteServer.Response handle(SiteServer.Request request) throws IOException, JSONException {
        JSONObject session = site.session(request);
        JSONObject account = site.account(request);
        if (account == null && session != null) {
            account = session.getJSONObject("account");
        }
        JSONObject kept = new JSONObject()
                .put("method", request.method)
                .put("fields", new JSONObject(request.params))
                .put("cookies", new JSONObject(request.cookies))
                .put("csrf", request.headers.getFirst("X-Bitrix-Csrf-Token"))
                .put("sessionSessid", session != null ? session.getString("sessid") : null)
                .put("login", account != null ? account.getString("login") : null);
        synchronized (requests) {
            requests.add(kept);
        }
        if (account == null) {
            return new SiteServer.Response(401, "text/plain", "Unauthorized")
                    .header("WWW-Authenticate", "Basic realm=\"portal\"");
        }
        return SiteServer.Response.json(new JSONObject().put("status", "success").put("userId", account.getInt("userId")));
    }

    /**
     * The requests kept so far, oldest first: method, fields, cookies, "csrf" (the header
     * X-Bitrix-Csrf-Token), "sessionSessid" (the sessid of the session its cookie names) and
     * "login" (its user's, null for none).
     */
    public List<JSONObject> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }
}
