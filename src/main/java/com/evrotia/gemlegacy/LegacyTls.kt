/*
 * Builds one shared SSLSocketFactory on first request and hands the same instance out afterwards.
 * socketFactory tries the Conscrypt path first and, if anything is thrown there, the platform
 * TLSv1.2 context instead. Both paths wrap their context's factory in ProtocolFactory, so every
 * socket they create passes through enable before it is returned.
 */
package com.evrotia.gemlegacy

import java.net.InetAddress
import java.net.Socket
import java.security.Provider
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.conscrypt.Conscrypt

/**
 * TLS socket factory that speaks modern protocols.
 *
 * Prefers a Conscrypt-backed SSLContext using Conscrypt's default X509 trust
 * manager. If Conscrypt cannot be loaded, falls back to the platform's
 * TLSv1.2 context. The built factory is cached.
 */
object LegacyTls {

    @Volatile
    private var cached: SSLSocketFactory? = null

    fun socketFactory(): SSLSocketFactory {
        // Fast path without locking once a factory exists.
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so two threads that both missed the fast path build
            // only one factory; the second one returns the first one's result.
            cached?.let { return it }
            val built = try {
                conscryptFactory()
            } catch (t: Throwable) {
                // Throwable rather than Exception, so errors such as a missing Conscrypt class
                // also lead here instead of escaping.
                platformFactory()
            }
            // Stored only after a factory is built; if platformFactory itself throws, nothing is
            // cached and the next call tries both paths again.
            cached = built
            return built
        }
    }

    private fun conscryptFactory(): SSLSocketFactory {
        val provider: Provider = Conscrypt.newProvider()
        val trust: X509TrustManager = Conscrypt.getDefaultX509TrustManager()
        val ctx = SSLContext.getInstance("TLS", provider)
        // Null key managers and random source mean no client certificate and the provider's
        // default randomness.
        ctx.init(null, arrayOf<TrustManager>(trust), null)
        return ProtocolFactory(ctx.socketFactory)
    }

    /** Fallback: the platform's TLSv1.2 context. */
    private fun platformFactory(): SSLSocketFactory {
        val ctx = SSLContext.getInstance("TLSv1.2")
        // All nulls: the platform's default trust managers and no client key.
        ctx.init(null, null, null)
        return ProtocolFactory(ctx.socketFactory)
    }

    /**
     * Restricts every socket it creates to TLS 1.2 / 1.3, as far as the
     * socket supports either of them.
     */
    private class ProtocolFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

        override fun createSocket(): Socket = enable(delegate.createSocket())
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            enable(delegate.createSocket(s, host, port, autoClose))
        override fun createSocket(host: String, port: Int): Socket =
            enable(delegate.createSocket(host, port))
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            enable(delegate.createSocket(host, port, localHost, localPort))
        override fun createSocket(host: InetAddress, port: Int): Socket =
            enable(delegate.createSocket(host, port))
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            enable(delegate.createSocket(address, port, localAddress, localPort))

        private fun enable(socket: Socket): Socket {
            // Non-SSL sockets from the delegate are passed through unchanged.
            if (socket is SSLSocket) {
                // Keeps only these two names, in the order the socket lists them; e.g. a socket
                // supporting SSLv3, TLSv1 and TLSv1.2 ends up with just TLSv1.2.
                val wanted = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }
                // When neither is supported, the socket keeps its own enabled protocols rather
                // than getting an empty list.
                if (wanted.isNotEmpty()) socket.enabledProtocols = wanted.toTypedArray()
            }
            return socket
        }
    }
}
