// Stand-in for the portal's answer to a chat message, the address a push names for replies (part
// of the site stand-in, see SiteServer): an account that logs in with Basic auth posts MESSAGE with
// the push's fields; the portal keeps the message and answers {"RESULT":"OK"}, and {"RESULT":"FAIL"}
// to an unknown login or an empty message.
package com.midavel.site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImAnswerHandler implements SiteServer.Handler {
    public static final String PATH = "/mobile/ajax.php?mobile_action=im_answer";

    private final SiteServer site;
    private final List<JSONObject> messages = new ArrayList<>();

    ImAnswerHandler(SiteServer site) {
        this.site = site;
    }

    @Override
    public SiteServer.Response handle(SiteServer.Request request) throws IOException, JSONException {
        JSONObject account = site.account(request);
        String message = request.params.get("MESSAGE");
        if (!"POST".equals(request.method) || account == null || message == null || message.isEmpty()) {
            return SiteServer.Response.json(new JSONObject().put("RESULT", "FAIL"));
        }
        JSONObject kept = new JSONObject(request.params);
        kept.remove("mobile_action");
        kept.put("FROM_USER_ID", account.getInt("userId"));
        synchronized (messages) {
            messages.add(kept);
        }
        return SiteServer.Response.json(new JSONObject().put("RESULT", "OK"));
    }

    /**
     * The messages kept so far: the posted fields and the sender's user id.
     */
    public List<JSONObject> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
