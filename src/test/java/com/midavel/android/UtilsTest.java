/*
 * Checks the static URL and language helpers in Utils under a plain Application, so the app's own
 * start does not run. The helpers cover joining a server URL with a path, leaving a literal
 * percent sign alone, showing a port only when it differs from the protocol default, and mapping
 * Android language codes to portal ids.
 */
package com.midavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {
    @Test
    public void checkoutUrlJoinsServerUrlWithOneSlashAndKeepsTheQuery() throws Exception {
        // The server path company/ and the checkout path are joined with a single slash, and the
        // checkout query is kept.
        assertEquals("http://127.0.0.1:8080/company/mobile/?mobile_action=checkout",
                Utils.appendUrlPath(new URL("http://127.0.0.1:8080/company/"), Utils.getCheckoutUrlPath()).toString());
        // The base URL's query ?x=1 is dropped, and b is appended after the last segment a.
        assertEquals("https://portal.test/a/b", Utils.appendUrlPath(new URL("https://portal.test/a?x=1"), "b").toString());
    }

    @Test
    public void aUrlWithALiteralPercentSignIsReturnedAsItIs() {
        // The literal % is not turned into %25.
        assertEquals("http://portal.test/mobile/?q=100%", Utils.encodeURL("http://portal.test/mobile/?q=100%"));
    }

    @Test
    public void portIsShownOnlyWhenNotTheProtocolDefault() throws Exception {
        assertEquals(":8080", Utils.formatPortIfNotDefault(new URL("http://portal.test:8080/"), ":%s"));
        // An explicit 443 on https counts as the default port and yields an empty string.
        assertEquals("", Utils.formatPortIfNotDefault(new URL("https://portal.test:443/"), ":%s"));
        assertEquals("", Utils.formatPortIfNotDefault(new URL("http://portal.test/"), ":%s"));
    }

    @Test
    public void androidLanguagesMapToPortalLanguageIds() {
        assertEquals("ua", Utils.languageCodeFromAndroidToBitrixMobile("uk"));
        // An unknown code throws IllegalArgumentException instead of returning a default.
        try {
            Utils.languageCodeFromAndroidToBitrixMobile("xx");
            fail("unsupported language accepted");
        } catch (IllegalArgumentException expected) {
            // AppActivity falls back to "en"
        }
    }
}
