package testing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * An https server on 127.0.0.1 with a key pair made by keytool for this run; the JVM's https
 * clients are set to trust it.
 */
class LoopbackHttps(handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server: HttpsServer
    val base: String

    init {
        val context = sslContext()
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange -> exchange.use(handler) }
        server.start()
        base = "https://127.0.0.1:${server.address.port}"
    }

    override fun close() = server.stop(0)

    companion object {
        private var cached: SSLContext? = null

        @Synchronized
        private fun sslContext(): SSLContext = cached ?: run {
            val dir = File(System.getProperty("java.io.tmpdir"), "loopback-https-${ProcessHandle.current().pid()}")
            dir.mkdirs()
            val store = File(dir, "server.p12")
            if (!store.isFile) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit")
                    .redirectErrorStream(true).start()
                check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }.also { cached = it }
        }
    }
}
