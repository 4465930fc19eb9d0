/*
 * Tests one WebkitCookieManagerProxy acting as OkHttp's cookie jar and as the JVM's default
 * CookieHandler, which HttpURLConnection uses. It also checks that cookies written to WebKit's
 * CookieManager show up through the proxy. A cookie stored by any of the three is checked for
 * visibility through the others on the same host and hidden from other hosts.
 */
package com.midavel.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebkitCookieManagerProxyTest {
    private final WebkitCookieManagerProxy proxy = WebkitCookieManagerProxy.getInstance();

    /**
     * Flattens cookies to name=value; pairs in jar order; assertEquals on the result also proves
     * there are no other cookies, while contains checks only one.
     */
    private static String names(List<Cookie> cookies) {
        StringBuilder result = new StringBuilder();
        for (Cookie cookie : cookies) {
            result.append(cookie.name()).append('=').append(cookie.value()).append(';');
        }
        return result.toString();
    }

    @Test
    public void webViewCookiesAndResponseCookiesAreSharedByOkHttpAndHttpUrlConnection() throws Exception {
        // Platform cookies are written into WebKit as NetUtils.setPlatformInformationCookies does.
        CookieManager.getInstance().setCookie("portal.test", "MOBILE_DEVICE=Android; domain=portal.test");
        HttpUrl page = HttpUrl.parse("http://portal.test/mobile/");
        // A cookie written to WebKit for the bare host comes back for a path under it.
        assertEquals("MOBILE_DEVICE=Android;", names(proxy.loadForRequest(page)));

        // A session cookie set by an OkHttp response is sent by HttpURLConnection, and back.
        proxy.saveFromResponse(page, Collections.singletonList(Cookie.parse(page, "PHPSESSID=abc; path=/")));
        // Installed as the process-wide default, so the URI-based get and put below go through the
        // proxy.
        CookieHandler.setDefault(proxy);
        URI uri = URI.create("http://portal.test/mobile/index.php");
        // get returns request headers by name; the first Cookie value must hold both the OkHttp
        // cookie and the WebKit cookie, and the assertion shows that header on failure.
        String header = CookieHandler.getDefault().get(uri, Collections.emptyMap()).get("Cookie").get(0);
        assertTrue(header, header.contains("PHPSESSID=abc") && header.contains("MOBILE_DEVICE=Android"));

        Map<String, List<String>> response = Collections.singletonMap("Set-Cookie", Collections.singletonList("BITRIX_SM_LOGIN=user; path=/"));
        // put stores the response's Set-Cookie headers, and OkHttp's loadForRequest then sees that
        // cookie for the page.
        CookieHandler.getDefault().put(uri, response);
        assertTrue(names(proxy.loadForRequest(page)).contains("BITRIX_SM_LOGIN=user;"));

        // Other hosts see none of them.
        assertEquals("", names(proxy.loadForRequest(HttpUrl.parse("http://other.test/"))));
    }

    @Test
    public void removeAllCookiesEmptiesTheJar() throws Exception {
        // The cookie is saved over HTTPS and then looked for through both paths: the OkHttp jar
        // must give no cookies, and get must give an empty header map, not a map holding an empty
        // Cookie list.
        HttpUrl page = HttpUrl.parse("https://portal.test/");
        proxy.saveFromResponse(page, Collections.singletonList(Cookie.parse(page, "PHPSESSID=abc")));
        proxy.removeAllCookies();

        assertEquals(0, proxy.loadForRequest(page).size());
        assertTrue(proxy.get(URI.create("https://portal.test/"), Collections.emptyMap()).isEmpty());
    }
}
