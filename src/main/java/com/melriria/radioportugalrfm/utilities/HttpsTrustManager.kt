/*
 * Routes the HTTPS certificate and host name checks of every HttpsURLConnection through the
 * platform's own defaults. install sets a default host name verifier that forwards to
 * verifyHostname. It also sets a default TLS socket factory built on a HttpsTrustManager, whose
 * three overrides each pass straight to a lazily built platform trust manager. The companion holds
 * the shared state: the single trust-manager array and the two captured platform checkers.
 */
package com.melriria.radioportugalrfm.utilities

import android.annotation.SuppressLint

import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class HttpsTrustManager : X509TrustManager {

    override fun checkClientTrusted(x509Certificates: Array<X509Certificate>, authType: String) {
        platformTrustManager.checkClientTrusted(x509Certificates, authType)
    }
    override fun checkServerTrusted(x509Certificates: Array<X509Certificate>, authType: String) {
        platformTrustManager.checkServerTrusted(x509Certificates, authType)
    }
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return platformTrustManager.acceptedIssuers
    }

    companion object {
        /**
         * Created on the first install call and reused by later calls, so repeated installs share
         * one HttpsTrustManager.
         */
        private var trustManagers: Array<TrustManager>? = null
        /**
         * Read when the companion is first used, before install replaces the default, so
         * it holds the platform verifier and verifyHostname cannot end up calling itself.
         */
        private val platformHostnameVerifier: HostnameVerifier =
            HttpsURLConnection.getDefaultHostnameVerifier()
        /**
         * Built on the first certificate check. Passing a null KeyStore makes the factory use the
         * platform's default trust store, and first() throws if the factory offers no
         * X509TrustManager.
         */
        private val platformTrustManager: X509TrustManager by lazy {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        // Installs this trust manager and host name verifier, which follow the platform's checks, for every HttpsURLConnection
        @SuppressLint("BadHostnameVerifier")
        fun install() {
            HttpsURLConnection.setDefaultHostnameVerifier { hostname, session ->
                verifyHostname(
                    hostname,
                    session
                )
            }
            if (trustManagers == null) {
                trustManagers = arrayOf(HttpsTrustManager())
            }
            // If getInstance throws, sslContext stays null and the default socket factory is left
            // as it was, while the host name verifier set above stays in place.
            var sslContext: SSLContext? = null
            try {
                sslContext = SSLContext.getInstance("TLS")
                sslContext?.init(null, trustManagers, SecureRandom())
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            }
            if (sslContext != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
            }
        }

        fun verifyHostname(hostname: String?, session: SSLSession?): Boolean {
            // Missing input is rejected with false rather than passed to the platform verifier.
            if (hostname == null || session == null) return false
            return platformHostnameVerifier.verify(hostname, session)
        }
    }
}
