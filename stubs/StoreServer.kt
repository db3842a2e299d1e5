// Stand-in for the store server store.example, for the tests and the start only: a small HTTPS
// server on port 443 of this machine, serving one folder. GET /api/apps answers the folder's
// catalog.json with each release's sha256 and size_bytes computed from the APK file it serves; any
// other path answers that file's bytes, or 404. Its key store is the client's trust store.
package one.boozon.store

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StoreServer(private val folder: File) {
    private val server = HttpsServer.create(InetSocketAddress(443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            val body = if (exchange.requestURI.path == "/api/apps") catalog() else if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
    }

    private fun catalog(): ByteArray {
        val root = JSONObject(File(folder, "catalog.json").readText())
        val apps = root.getJSONArray("apps")
        for (i in 0 until apps.length()) {
            val releases = apps.getJSONObject(i).getJSONArray("releases")
            for (j in 0 until releases.length()) {
                val release = releases.getJSONObject(j)
                val apk = File(folder, URL(release.getString("download_url")).path).readBytes()
                release.put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                release.put("size_bytes", apk.size)
            }
        }
        return root.toString().toByteArray()
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}

// Run by itself: folder, key store and its password as arguments, so that Maven's own downloads keep their trust store.
fun main(args: Array<String>) {
    System.setProperty("javax.net.ssl.trustStore", args[1])
    System.setProperty("javax.net.ssl.trustStorePassword", args[2])
    StoreServer(File(args[0])).start()
    println("store.example stand-in serving on port 443")
}
