// Stand-in for the maker's download server (https://downloads-host.example, port 443), which can't
// be reached here: serves the files of one folder over HTTPS on this machine, with their
// Content-Length, and answers 404 for what it doesn't hold. -Djdk.net.hosts.file points the host
// name at 127.0.0.1 and -Djavax.net.ssl.trustStore makes the JVM trust its test certificate.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object DownloadServer {
  fun start(folder: File, keyStore: File, password: String = "changeit"): HttpsServer {
    val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keys, password.toCharArray()) }.keyManagers
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
    server.createContext("/") { exchange ->
      val file = File(folder, exchange.requestURI.path)
      if (file.isFile) {
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
      } else {
        exchange.sendResponseHeaders(404, -1)
      }
      exchange.close()
    }
    server.start()
    return server
  }
}
