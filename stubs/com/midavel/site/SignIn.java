// Stand-in for the portal's sign-in (part of the site stand-in, see SiteServer): checks a login and
// password (Basic auth or the form's fields) against the data folder's accounts, asks for the
// captcha or the one-time code an account's data names ("captcha": the word to type, "otp": the
// code), opens sessions (a session cookie and a sessid) that last site.sessionSeconds (the
// setting, else site.json's "sessionSeconds", else 1800), and serves the captcha pictures.
package com.midavel.site;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

class SignIn {
    static final String SESSION_COOKIE = "PORTAL_SESSID";
    private static final String CAPTCHA_PATH = "/bitrix/tools/captcha.php";

    private final SiteServer site;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * The word each captcha asked for, by captcha id; an id is good for one try.
     */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();

    static class Session {
        final JSONObject account;
        final String sessid;
        final long expires;

        Session(JSONObject account, String sessid, long expires) {
            this.account = account;
            this.sessid = sessid;
            this.expires = expires;
        }
    }

    SignIn(SiteServer site) {
        this.site = site;
        site.handle(CAPTCHA_PATH, this::captchaPicture);
    }

    /**
     * The answer a request gets when it is not signed in: {"status":"failure"}, with what the
     * portal asks for when the login and password were right.
     */
    static SiteServer.Response failure(JSONObject answer) throws JSONException {
        return new SiteServer.Response(401, "application/json; charset=utf-8",
                answer.put("status", "failure").toString());
    }

    /**
     * What a sign-in came to: the session (and the cookie of a new one), or the failure answer.
     */
    static class Outcome {
        final Session session;
        final String newCookie;
        final SiteServer.Response failure;

        Outcome(Session session, String newCookie, SiteServer.Response failure) {
            this.session = session;
            this.newCookie = newCookie;
            this.failure = failure;
        }

        /**
         * The user's part of a signed-in answer.
         */
        JSONObject user() throws JSONException {
            int userId = session.account.getInt("userId");
            return new JSONObject()
                    .put("status", "success")
                    .put("sessid", session.sessid)
                    .put("userId", userId)
                    .put("target", "user" + userId)
                    .put("avatar", "/upload/avatar/" + userId + ".png");
        }
    }

    /**
     * A request with a login signs in with it, and a wrong one fails even with a live session;
     * a request without one goes on with its session.
     */
    Outcome check(SiteServer.Request request) throws IOException, JSONException {
        if (request.login == null) {
            Session session = session(request);
            return session != null ? new Outcome(session, null, null) : new Outcome(null, null, failure(new JSONObject()));
        }

        JSONObject account = site.account(request);
        if (account == null) {
            return new Outcome(null, null, failure(new JSONObject()));
        }
        String word = account.optString("captcha");
        if (!word.isEmpty()) {
            String asked = captchas.remove(String.valueOf(request.params.get("captcha_sid")));
            if (asked == null || !asked.equalsIgnoreCase(String.valueOf(request.params.get("captcha_word")))) {
                String sid = UUID.randomUUID().toString().replace("-", "");
                captchas.put(sid, word);
                return new Outcome(null, null, failure(new JSONObject()
                        .put("captcha_sid", sid)
                        .put("captcha_url", CAPTCHA_PATH + "?captcha_sid=" + sid)));
            }
        }
        String otp = account.optString("otp");
        if (!otp.isEmpty() && !otp.equals(request.params.get("otp"))) {
            return new Outcome(null, null, failure(new JSONObject().put("otp_required", true)));
        }

        String id = UUID.randomUUID().toString();
        Session session = new Session(account, UUID.randomUUID().toString().replace("-", ""),
                System.currentTimeMillis() + sessionSeconds() * 1000L);
        sessions.put(id, session);
        return new Outcome(session, SESSION_COOKIE + "=" + id + "; Path=/", null);
    }

    /**
     * The live session of the request's cookie, null when it has none or it is over.
     */
    Session session(SiteServer.Request request) {
        String id = request.cookies.get(SESSION_COOKIE);
        Session session = id != null ? sessions.get(id) : null;
        return session != null && session.expires > System.currentTimeMillis() ? session : null;
    }

    /**
     * The request carries a session cookie whose session is over or unknown.
     */
    boolean expired(SiteServer.Request request) {
        return request.cookies.containsKey(SESSION_COOKIE) && session(request) == null;
    }

    private long sessionSeconds() throws IOException, JSONException {
        JSONObject settings = (JSONObject) site.json("site");
        return Long.getLong("site.sessionSeconds", settings != null ? settings.optLong("sessionSeconds", 1800) : 1800);
    }

    private SiteServer.Response captchaPicture(SiteServer.Request request) throws IOException {
        String word = captchas.get(String.valueOf(request.params.get("captcha_sid")));
        if (word == null) {
            return new SiteServer.Response(404, "text/plain", "No such captcha");
        }
        BufferedImage image = new BufferedImage(180, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.DARK_GRAY);
        graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        graphics.drawString(word, 16, 30);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new SiteServer.Response(200, "image/png", png.toByteArray());
    }
}
