// Stand-in for the portal's native list tables (part of the site stand-in, see SiteServer): the
// user list with its categories and sections from the data folder's lists/users.json, a file list
// (lists/files.json, its folders as sub-tables from lists/files/), the same users as mention
// suggestions (those with a name word starting with the query field "query"), and the emoticons of
// lists/emoticons.json with their images from lists/emoticons/.
package com.midavel.site;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListsHandler {
    private final SiteServer site;

    ListsHandler(SiteServer site) {
        this.site = site;
    }

    void register() {
        site.handle("/mobile/lists/users", request -> SiteServer.Response.json(site.json("lists/users")));
        site.handle("/mobile/lists/files", this::files);
        site.handle("/mobile/lists/mentions", this::mentions);
        site.handle("/mobile/lists/emoticons", this::emoticons);
        site.handle("/mobile/lists/emoticon", this::emoticonImage);
    }

    /**
     * The root of the file list, or with the field "folder" that folder's list.
     */
    private SiteServer.Response files(SiteServer.Request request) throws IOException, JSONException {
        String folder = request.params.getOrDefault("folder", "");
        Object list = folder.matches("[a-z0-9_]*") ? site.json(folder.isEmpty() ? "lists/files" : "lists/files/" + folder) : null;
        return list == null
                ? new SiteServer.Response(404, "text/plain", "Not found: " + folder)
                : SiteServer.Response.json(list);
    }

    /**
     * The users of every category as one array, {"data":[...]}, kept to those a query finds.
     */
    private SiteServer.Response mentions(SiteServer.Request request) throws IOException, JSONException {
        String query = request.params.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        JSONObject byCategory = ((JSONObject) site.json("lists/users")).getJSONObject("data");
        JSONArray data = new JSONArray();
        for (Iterator<String> categories = byCategory.keys(); categories.hasNext(); ) {
            JSONArray users = byCategory.getJSONArray(categories.next());
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (query.isEmpty() || (" " + user.getString("NAME").toLowerCase(Locale.ROOT)).contains(" " + query)) {
                    data.put(user);
                }
            }
        }
        return SiteServer.Response.json(new JSONObject().put("data", data));
    }

    /**
     * [{"url", "symbol"}], each url the image of the emoticon on this server.
     */
    private SiteServer.Response emoticons(SiteServer.Request request) throws IOException, JSONException {
        JSONArray emoticons = (JSONArray) site.json("lists/emoticons");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < emoticons.length(); i++) {
            JSONObject emoticon = emoticons.getJSONObject(i);
            answer.put(new JSONObject()
                    .put("url", site.url() + "mobile/lists/emoticon?name=" + emoticon.getString("name"))
                    .put("symbol", emoticon.getString("symbol")));
        }
        return SiteServer.Response.json(answer);
    }

    private SiteServer.Response emoticonImage(SiteServer.Request request) throws IOException {
        String name = request.params.getOrDefault("name", "");
        File image = new File(site.data(), "lists/emoticons/" + name + ".png");
        if (!name.matches("[a-z_]+") || !image.isFile()) {
            return new SiteServer.Response(404, "text/plain", "Not found: " + name);
        }
        return new SiteServer.Response(200, "image/png", Files.readAllBytes(image.toPath()));
    }
}
