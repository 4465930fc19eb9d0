// Stand-in for the portal's checkout answer (part of the site stand-in, see SiteServer): the
// site map of the portal, the one its data names, with the user id when the request logs in as
// one of its accounts; a tab's component script is named by its full URL on this portal.
package com.midavel.site;

import java.io.IOException;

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
     * account logged in has its own.
     */
    @Override
    public SiteServer.Response handle(SiteServer.Request request) throws IOException, JSONException {
        JSONObject settings = (JSONObject) site.json("site");
        String name = System.getProperty("site.sitemap", settings.getString("sitemap"));
        JSONObject account = site.account(request);
        if (account != null) {
            name = account.optString("sitemap", name);
        }

        JSONObject map = (JSONObject) site.json("sitemaps/" + name);
        if (map == null) {
            return new SiteServer.Response(404, "application/json", "{\"status\":\"failed\"}");
        }
        JSONObject answer = new JSONObject(map.toString());
        answer.put("status", "success");
        if (account != null) {
            answer.put("userId", account.getInt("userId"));
        }
        absoluteScriptPaths(answer.optJSONArray("tabs"));
        return SiteServer.Response.json(answer);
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
