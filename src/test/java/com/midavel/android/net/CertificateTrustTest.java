/*
 * Starts a local site server over HTTPS and signs in to it through Authorization. The sign-in
 * result is checked before and after the server's certificate chain is stored with NetUtils. stop
 * shuts the server down after each test and clears the system property the test set.
 */
package com.midavel.android.net;

import android.content.Context;
import android.net.http.SslCertificate;

import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.auth.Authorization;
import com.midavel.android.plugin.RequestState;
import com.midavel.site.SiteServer;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A portal on HTTPS with a self-signed certificate is refused until its certificate is
 * added to the app's key store, which is kept over a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTrustTest {
    /**
     * Assigned in the test method and shut down after it in stop.
     */
    private SiteServer site;

    @After
    public void stop() {
        site.stop();
        System.clearProperty("site.https");
    }

    /**
     * Sends a sign-in with the demo credentials to the checkout path under the server URL. The
     * one-slot queue hands the status from the callback to the test thread, and poll waits up to
     * 20 seconds, returning null on timeout, so the equality check then fails.
     */
    private static RequestState signIn(URL server) throws InterruptedException {
        BlockingQueue<RequestState> answer = new ArrayBlockingQueue<>(1);
        Authorization.asyncRequest(Utils.appendUrlPath(server, Utils.getCheckoutUrlPath()), "demo", "demo",
                Authorization.Cookie.USE, null, response -> answer.add(response.responseStatus));
        return answer.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void aSelfSignedPortalIsTrustedOnlyOnceItsCertificateIsAdded() throws Exception {
        // The property is set before the server is built from settings; stop clears it after the
        // test.
        System.setProperty("site.https", "true");
        site = SiteServer.fromSettings();
        site.start();
        Context context = RuntimeEnvironment.getApplication();
        // Both are initialised with the Robolectric application before any request is made.
        AccountStorage.init(context);
        NetUtils.init(context);

        assertEquals(RequestState.UntrustedCertificate, signIn(site.url()));
        // Fetches the chain the server presents; only its first certificate is checked for trust.
        X509Certificate[] certificates = NetUtils.getServerCertificates(site.url());
        assertFalse(NetUtils.areCertificateTrusted(new SslCertificate(certificates[0])));

        NetUtils.addCertificatesPermanently(context, certificates);
        // Initialised again so that the checks below read the stored certificates the way the app
        // would after a restart.
        NetUtils.init(context);

        assertTrue(NetUtils.areCertificateTrusted(new SslCertificate(certificates[0])));
        assertEquals(RequestState.Success, signIn(site.url()));
    }
}
