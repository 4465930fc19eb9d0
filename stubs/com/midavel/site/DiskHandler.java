// Stand-in for the portal's disk (part of the site stand-in, see SiteServer): storages, folders and
// files from the data folder's disk.json, file contents from its disk/ folder, the upload limits,
// the upload of a file into a storage folder and the download of a file with an ETag. Uploaded
// files are kept by the server (not written to the data folder) and listed from then on.
package com.midavel.site;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DiskHandler {
    private static final String AJAX = "/mobile/ajax.php?mobile_action=disk_uf_view&action=";

    private final SiteServer site;
    private JSONObject disk;
    private final Map<String, byte[]> uploaded = new ConcurrentHashMap<>();
    private int lastId = 1000;

    DiskHandler(SiteServer site) {
        this.site = site;
    }

    void register() {
        site.handle("/bitrix/tools/disk/uf.php?action=getUploadIniSettings", authorized(this::limits));
        site.handle(AJAX + "getStorageList", authorized(this::storages));
        site.handle(AJAX + "getFolderList", authorized(this::folder));
        site.handle(AJAX + "uploadFileMobileImport", authorized(this::upload));
        site.handle(AJAX + "getFolderTable", this::table);
        site.handle("/disk/file", authorized(this::download));
    }

    /**
     * Every disk request logs in with Basic auth as one of the accounts, but the folder table: the
     * app reads native lists as the pages' session does, without a login of its own.
     */
    private SiteServer.Handler authorized(SiteServer.Handler handler) {
        return request -> site.account(request) == null
                ? new SiteServer.Response(401, "text/plain", "Unauthorized")
                        .header("WWW-Authenticate", "Basic realm=\"portal\"")
                : handler.handle(request);
    }

    private synchronized JSONObject disk() throws IOException, JSONException {
        if (disk == null) {
            disk = (JSONObject) site.json("disk");
        }
        return disk;
    }

    private SiteServer.Response limits(SiteServer.Request request) throws IOException, JSONException {
        JSONObject limits = disk().getJSONObject("limits");
        return SiteServer.Response.json(new JSONObject()
                .put("status", "success")
                .put("upload_max_filesize", limits.getLong("upload_max_filesize"))
                .put("post_max_size", limits.getLong("post_max_size")));
    }

    /**
     * The storages: {"status":"success","data":[{"id","name","type"}]}, type "group" for a
     * group's disk.
     */
    private SiteServer.Response storages(SiteServer.Request request) throws IOException, JSONException {
        JSONArray data = new JSONArray();
        JSONArray storages = disk().getJSONArray("storages");
        for (int i = 0; i < storages.length(); i++) {
            JSONObject storage = storages.getJSONObject(i);
            data.put(cell(storage.getString("id"), storage.getString("name"), storage.optString("type", "folder")));
        }
        return success(data);
    }

    /**
     * The folders and files of a storage's folder (its root without folderId).
     */
    private SiteServer.Response folder(SiteServer.Request request) throws IOException, JSONException {
        if (storage(request.params.get("storageId")) == null) {
            return new SiteServer.Response(404, "application/json", "{\"status\":\"error\"}");
        }
        JSONArray data = new JSONArray();
        for (JSONObject item : children(request)) {
            data.put(cell(item.getString("id"), item.getString("name"), item.getString("type")));
        }
        return success(data);
    }

    /**
     * The same folder as a native file list (items NAME and ID, a folder's TABLE_URL, a file's
     * URL; TABLE_SETTINGS name the folder and allow uploads unless the storage is read-only).
     */
    private SiteServer.Response table(SiteServer.Request request) throws IOException, JSONException {
        JSONObject storage = storage(request.params.get("storageId"));
        if (storage == null) {
            return new SiteServer.Response(404, "application/json", "{\"status\":\"error\"}");
        }
        String storageId = storage.getString("id");
        JSONArray data = new JSONArray();
        for (JSONObject item : children(request)) {
            JSONObject row = new JSONObject().put("ID", item.getString("id")).put("NAME", item.getString("name"));
            if ("folder".equals(item.getString("type"))) {
                row.put("TABLE_URL", site.url() + AJAX.substring(1) + "getFolderTable&storageId=" + storageId
                        + "&folderId=" + item.getString("id"));
            } else {
                row.put("URL", fileUrl(item));
            }
            data.put(row);
        }
        return SiteServer.Response.json(new JSONObject()
                .put("data", data)
                .put("TABLE_SETTINGS", new JSONObject()
                        .put("storageId", storageId)
                        .put("folderId", folderId(request))
                        .put("allowUpload", storage.optBoolean("readOnly") ? "NO" : "YES")));
    }

    /**
     * A multipart POST whose part "file" becomes a file of the folder; a read-only storage, an
     * unknown folder, a file over the upload limit or a name the folder has is refused with status
     * "error".
     */
    private synchronized SiteServer.Response upload(SiteServer.Request request) throws IOException, JSONException {
        JSONObject storage = storage(request.params.get("storageId"));
        String folderId = folderId(request);
        Part file = Part.of(request, "file");
        String error = storage == null ? "unknown storage"
                : storage.optBoolean("readOnly") ? "the storage is read-only"
                : !folderId.isEmpty() && item(folderId) == null ? "unknown folder"
                : file == null || file.filename == null ? "no file"
                : file.content.length > disk().getJSONObject("limits").getLong("upload_max_filesize") ? "file too large"
                : named(storage.getString("id"), folderId, file.filename) ? "a file of that name is there already"
                : null;
        if (error != null) {
            return SiteServer.Response.json(new JSONObject().put("status", "error").put("message", error));
        }
        String id = String.valueOf(++lastId);
        disk().getJSONArray("items").put(new JSONObject()
                .put("id", id)
                .put("storageId", storage.getString("id"))
                .put("folderId", folderId)
                .put("name", file.filename)
                .put("type", "file"));
        uploaded.put(id, file.content);
        return SiteServer.Response.json(new JSONObject().put("status", "success").put("id", id));
    }

    /**
     * A file by id, with an ETag made from its content, so a changed file has another ETag.
     */
    private SiteServer.Response download(SiteServer.Request request) throws IOException, JSONException {
        String id = request.params.get("id");
        JSONObject item = id != null ? item(id) : null;
        byte[] content = item == null ? null : uploaded.containsKey(id) ? uploaded.get(id) : stored(id);
        if (content == null) {
            return new SiteServer.Response(404, "text/plain", "Not found");
        }
        return new SiteServer.Response(200, "application/octet-stream", content)
                .header("ETag", "\"" + md5(content) + "\"")
                .header("Content-Disposition", "attachment; filename=\"" + item.getString("name") + "\"");
    }

    private byte[] stored(String id) throws IOException {
        File file = new File(new File(site.data(), "disk"), id);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private String fileUrl(JSONObject item) throws JSONException {
        return site.url() + "disk/file?id=" + item.getString("id");
    }

    private synchronized JSONObject storage(String id) throws IOException, JSONException {
        JSONArray storages = disk().getJSONArray("storages");
        for (int i = 0; id != null && i < storages.length(); i++) {
            if (storages.getJSONObject(i).getString("id").equals(id)) {
                return storages.getJSONObject(i);
            }
        }
        return null;
    }

    private synchronized JSONObject item(String id) throws IOException, JSONException {
        JSONArray items = disk().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private synchronized boolean named(String storageId, String folderId, String name) throws IOException, JSONException {
        JSONArray items = disk().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("storageId").equals(storageId) && item.optString("folderId").equals(folderId)
                    && item.getString("name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String folderId(SiteServer.Request request) {
        String folderId = request.params.get("folderId");
        return folderId != null ? folderId : "";
    }

    private synchronized List<JSONObject> children(SiteServer.Request request) throws IOException, JSONException {
        List<JSONObject> children = new ArrayList<>();
        JSONArray items = disk().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("storageId").equals(request.params.get("storageId"))
                    && item.optString("folderId").equals(folderId(request))) {
                children.add(item);
            }
        }
        return children;
    }

    private static JSONObject cell(String id, String name, String type) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("type", type);
    }

    private static SiteServer.Response success(JSONArray data) throws JSONException {
        return SiteServer.Response.json(new JSONObject().put("status", "success").put("data", data));
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One part of a multipart/form-data body: its file name and content.
     */
    static class Part {
        final String filename;
        final byte[] content;

        private Part(String filename, byte[] content) {
            this.filename = filename;
            this.content = content;
        }

        /**
         * The part of the request's body with that field name, or null.
         */
        static Part of(SiteServer.Request request, String name) {
            String type = request.headers.getFirst("Content-Type");
            int at = type != null ? type.indexOf("boundary=") : -1;
            if (at < 0) {
                return null;
            }
            byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = new byte[request.body.length + 2];
            body[0] = '\r';
            body[1] = '\n';
            System.arraycopy(request.body, 0, body, 2, request.body.length);
            for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) {
                    return null;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                if (headers.contains("; name=\"" + name + "\"")) {
                    byte[] content = new byte[next - headersEnd - 4];
                    System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                    int file = headers.indexOf("filename=\"");
                    return new Part(file < 0 ? null
                            : headers.substring(file + 10, headers.indexOf('"', file + 10)), content);
                }
                start = next;
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] part, int from) {
            for (int i = from; i <= data.length - part.length; i++) {
                int j = 0;
                while (j < part.length && data[i + j] == part[j]) {
                    j++;
                }
                if (j == part.length) {
                    return i;
                }
            }
            return -1;
        }
    }
}
