/*
 * Builds one shared TLS context, makes it the default socket factory for HttpsURLConnection,
 * starts the server on a free port, and only then sets up the optional host route, so tunnelled
 * connections find the server listening. The context's key store is made once per process and
 * cached, so every instance in a run serves the same certificate. Routing swaps the JVM-wide
 * ProxySelector, and close puts the earlier one back, then shuts the tunnel and the server.
 */
package testing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * An https server on 127.0.0.1 with a key pair made by keytool for this run; the JVM's https
 * clients are set to trust it. With [host], requests for https://<host>/ reach it too, through a
 * loopback CONNECT tunnel that the JVM's proxy selector names for that host alone.
 */
class LoopbackHttps(private val host: String? = null, handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server: HttpsServer
    val base: String
    /**
     * Port 0 takes a free loopback port; the socket is opened even without a host, so close always
     * shuts it.
     */
    private val tunnel = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    private val previousProxies = ProxySelector.getDefault()

    init {
        val context = sslContext()
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange -> exchange.use(handler) }
        server.start()
        base = "https://127.0.0.1:${server.address.port}"
        if (host != null) routeHost(host)
    }

    private fun routeHost(name: String) {
        ProxySelector.setDefault(object : ProxySelector() {
            // The host must match exactly. HttpsURLConnection reaches an HTTP proxy for an https
            // URI with a CONNECT request, which connect answers.
            override fun select(uri: URI): List<Proxy> = if (uri.host == name) {
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", tunnel.localPort)))
            } else previousProxies.select(uri)
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        thread(isDaemon = true) {
            while (true) {
                // Once close shuts the tunnel, accept throws and the loop ends.
                val client = runCatching { tunnel.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use(::connect) }
            }
        }
    }

    /** Answers one CONNECT request and pipes its bytes to and from the https server. */
    private fun connect(client: Socket) {
        val input = client.getInputStream()
        var lineEnds = 0
        while (lineEnds < 4) {
            val b = input.read()
            if (b < 0) return
            // Counts consecutive CR/LF bytes: \r\n\r\n reaches 4 and ends the headers, and any
            // other byte resets the count. The requested target is not read, so every tunnel leads
            // to this server.
            lineEnds = if (b == '\r'.code || b == '\n'.code) lineEnds + 1 else 0
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        Socket("127.0.0.1", server.address.port).use { upstream ->
            thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }; client.close() }
            runCatching { input.copyTo(upstream.getOutputStream()) }
        }
    }

    override fun close() {
        if (host != null) ProxySelector.setDefault(previousProxies)
        tunnel.close()
        server.stop(0)
    }

    companion object {
        private var cached: SSLContext? = null

        @Synchronized
        private fun sslContext(): SSLContext = cached ?: run {
            // Keyed by process id, so parallel test JVMs keep separate stores while one process
            // reuses its own.
            val dir = File(System.getProperty("java.io.tmpdir"), "loopback-https-${ProcessHandle.current().pid()}")
            dir.mkdirs()
            val store = File(dir, "server.p12")
            if (!store.isFile) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:services.example", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit")
                    .redirectErrorStream(true).start()
                // On a nonzero exit, the failure message carries keytool's output, with its errors
                // merged in.
                check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }.also { cached = it }
        }
    }
}
