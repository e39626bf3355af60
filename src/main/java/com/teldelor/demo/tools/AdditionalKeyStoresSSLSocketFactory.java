/*
 * Builds an Apache HttpClient SSL socket factory whose TLS context accepts a server if either the
 * platform's default trust store or the supplied key store trusts its chain. The constructor wraps
 * the key store in the nested trust manager and initialises sslContext with it, and both
 * createSocket overrides take their sockets from that context. The trust manager keeps its X509
 * managers in a fixed order, default store first. That order decides which manager answers client
 * checks and which store is tried first for servers.
 */
package com.teldelor.demo.tools;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Allows you to trust certificates from additional KeyStores in addition to
 * the default KeyStore
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {

    /**
     * Initialised as part of construction, so a missing TLS algorithm surfaces as the
     * constructor's NoSuchAlgorithmException.
     */
    protected SSLContext sslContext = SSLContext.getInstance("TLS");

    public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // No context, stores or verifier settings are passed to the base class; the overrides
        // below draw sockets from sslContext instead.
        super(null, null, null, null, null, null);
        AdditionalKeyStoresTrustManager additionalKeyStoresTrustManager = new AdditionalKeyStoresTrustManager(keyStore);

        // Only the trust side is customised; key managers and the random source are left null for
        // the JSSE defaults.
        sslContext.init(null, new TrustManager[] { additionalKeyStoresTrustManager }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket and verifies host against it before
        // returning it.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; no host name check happens on this path.
        return sslContext.getSocketFactory().createSocket();
    }

    public static class AdditionalKeyStoresTrustManager implements X509TrustManager {

        /**
         * Filled once by the constructor; index 0 answers client checks, and list order sets the
         * order in which servers are tried.
         */
        protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<>();


        /**
         * With one extra store, factories ends up holding two factories, the default first, and
         * each contributes its X509 managers in that order.
         */
        protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores) {
            ArrayList<TrustManagerFactory> factories = new ArrayList<>();

            try {
                // The default Trustmanager with default keystore
                TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory use the platform's default trust store.
                original.init((KeyStore) null);
                factories.add(original);

                for( KeyStore keyStore : additionalkeyStores) {
                    TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    additionalCerts.init(keyStore);
                    factories.add(additionalCerts);
                }

            } catch (Exception e) {
                // Checked errors from creating or initialising a factory become unchecked.
                throw new RuntimeException(e);
            }

            /*
             * Iterate over the returned trustmanagers, and hold on
             * to any that are X509TrustManagers
             */
            for (TrustManagerFactory tmf : factories)
                for( TrustManager tm : tmf.getTrustManagers())
                    if (tm instanceof X509TrustManager)
                        x509TrustManagers.add( (X509TrustManager)tm );


            // Requiring at least one manager keeps the get(0) below in range.
            if( x509TrustManagers.size()==0 )
                throw new RuntimeException("Couldn't find any X509TrustManagers");

        }

        /*
         * Delegate to the default trust manager.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Only the first collected manager is consulted, normally the default store's, so the
            // extra stores do not widen client trust.
            X509TrustManager tm = x509TrustManagers.get(0);
            tm.checkClientTrusted(chain, authType);
        }

        /*
         * Loop over the trustmanagers until we find one that accepts our server
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The first manager that accepts the chain wins; each rejection is swallowed and the
            // next one is tried.
            for( X509TrustManager tm : x509TrustManagers ) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch( CertificateException e ) {
                    // This one doesn't trust the server certificate. Continue
                }
            }

            // We couldn't find one which trusted the accepted-certs (if any)
            throw new CertificateException();
        }


        /**
         * Concatenates every manager's issuers in list order, so an issuer present in two stores
         * appears twice.
         */
        public X509Certificate[] getAcceptedIssuers() {
            ArrayList<X509Certificate> list = new ArrayList<>();
            for (X509TrustManager tm : x509TrustManagers )
                list.addAll(Arrays.asList(tm.getAcceptedIssuers()));

            return list.toArray(new X509Certificate[list.size()]);
        }
    }
}
