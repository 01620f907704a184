/*
 * Supplies the TLS parts for an HTTP client: a socket factory whose SSL context uses
 * SystemTrustManager, that trust manager by itself, and a hostname verifier. Both the trust
 * manager and the verifier pass every decision to the platform defaults. Certificate chains are
 * judged by the system trust store and host names by the default HttpsURLConnection verifier.
 */
package tech.quamerel.judourili.network

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class SslHelper {
    companion object SslConfig {
        fun getHostnameVerifier(): HostnameVerifier {
            return SystemHostnameVerifier
        }

        fun getSocketFactory(): SSLSocketFactory {
            try {
                val sslContext = SSLContext.getInstance("SSL")
                // A null key manager array means no client certificate is offered. Each call
                // builds a fresh context holding a fresh trust manager.
                sslContext.init(null, createTrustManagers(), SecureRandom())
                return sslContext.socketFactory
            } catch (e: Exception) {
                // Checked exceptions from getInstance or init are rethrown unchecked, so callers
                // only see a RuntimeException.
                throw RuntimeException(e)
            }
        }

        fun getTrustManager(): X509TrustManager {
            // Returns a new instance on each call, so it is a different object from the one inside
            // the socket factory, though both delegate the same way.
            return SystemTrustManager()
        }

        private fun createTrustManagers(): Array<TrustManager> {
            return arrayOf(getTrustManager())
        }
    }


    /**
     * Construction fails with NoSuchElementException if the default factory offers no
     * X509TrustManager, because the delegate is chosen with first().
     */
    class SystemTrustManager : X509TrustManager {
        // Certificate checks are delegated to the platform's default trust store
        private val defaultTrustManager: X509TrustManager = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()

        override fun checkClientTrusted(x509Certificates: Array<X509Certificate>?, s: String?) {
            defaultTrustManager.checkClientTrusted(x509Certificates, s)
        }

        override fun checkServerTrusted(x509Certificates: Array<X509Certificate>?, s: String?) {
            defaultTrustManager.checkServerTrusted(x509Certificates, s)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return defaultTrustManager.acceptedIssuers
        }
    }

    object SystemHostnameVerifier : HostnameVerifier {
        override fun verify(s: String?, sslSession: SSLSession?): Boolean {
            // A null host or session is rejected before the default verifier is consulted.
            return s != null && sslSession != null &&
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)
        }
    }
}
