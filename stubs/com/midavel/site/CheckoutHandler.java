// Stand-in for the portal's checkout answer (part of the site stand-in, see SiteServer): a request
// that signs in (SignIn: its login and password, or its live session) gets the site map of the
// portal, the one its data names, with the user's id, sessid, push target and avatar; any other
// gets {"status":"failure"} with what the sign-in asks for.
// A tab's component script is named by its full URL on this portal.
package com.midavel.site;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CheckoutHandler implements SiteServer.Handler {
    private final SiteServer site;

    CheckoutHandler(SiteServer site) {
        this.site = site;
    }

    /**
     * The site map is site.json's "sitemap" unless the setting site.sitemap names another, or the
     * account signed in has its own.
     */
    @Override
    public SiteServer.Response handle(SiteServer.Request request) throws IOException, JSONException {
        SignIn.Outcome signIn = site.signIn().check(request);
        if (signIn.failure != null) {
            return signIn.failure;
        }

        JSONObject settings = (JSONObject) site.json("site");
        String name = System.getProperty("site.sitemap", settings.getString("sitemap"));
        name = signIn.session.account.optString("sitemap", name);

        JSONObject map = (JSONObject) site.json("sitemaps/" + name);
        if (map == null) {
            return new SiteServer.Response(404, "application/json", "{\"status\":\"failed\"}");
        }
        JSONObject answer = new JSONObject(map.toString());
        JSONObject user = signIn.user();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            answer.put(key, user.get(key));
        }
        absoluteScriptPaths(answer.optJSONArray("tabs"));
        SiteServer.Response response = SiteServer.Response.json(answer);
        return signIn.newCookie != null ? response.header("Set-Cookie", signIn.newCookie) : response;
    }

    private void absoluteScriptPaths(JSONArray tabs) throws JSONException {
        String origin = site.url().toString().replaceAll("/$", "");
        for (int i = 0; tabs != null && i < tabs.length(); i++) {
            JSONObject component = tabs.getJSONObject(i).optJSONObject("component");
            if (component != null && component.optString("scriptPath").startsWith("/")) {
                component.put("scriptPath", origin + component.getString("scriptPath"));
            }
        }
    }
}
