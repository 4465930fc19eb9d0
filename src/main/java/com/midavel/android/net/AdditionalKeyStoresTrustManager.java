/*
 * Combines the platform's default X509 trust managers with those built from each extra key store,
 * and checks certificate chains against them. The constructor fills the shared list once. The
 * default store's managers go in first, then those of each given store, in order. Server checks
 * try them in that order. Client checks go to the first manager, and the accepted issuers are the
 * union of all of them.
 */
package com.midavel.android.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts plus every certificate in the given key stores: a chain is
 * accepted as soon as one of the trust managers accepts it.
 */
public class AdditionalKeyStoresTrustManager implements X509TrustManager {
    /**
     * Filled only by the constructor and only read afterwards; the order of entries decides which
     * manager a server chain meets first.
     */
    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    public AdditionalKeyStoresTrustManager(KeyStore... additionalKeyStores) {
        // A null key store stands for the system's default trusted certificates.
        addTrustManagers(null);
        for (KeyStore keyStore : additionalKeyStores) {
            addTrustManagers(keyStore);
        }
    }

    private void addTrustManagers(KeyStore keyStore) {
        try {
            // A new factory is made for each store, because init ties a factory to that one store.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) trustManager);
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // A store that cannot be used adds no managers, and construction goes on with the
            // rest.
            e.printStackTrace();
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManagers.get(0).checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // This message is thrown only when the list is empty; otherwise the thrown error is the
        // last manager's rejection.
        CertificateException lastError = new CertificateException("no trust manager available");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastError = e;
            }
        }
        throw lastError;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers) {
            for (X509Certificate certificate : trustManager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        // Issuers that appear in several stores are kept once per store.
        return issuers.toArray(new X509Certificate[0]);
    }
}
