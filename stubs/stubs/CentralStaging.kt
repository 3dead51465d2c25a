// Stand-in for Sonatype Central's staging deploy endpoint, which can't be had here: a Maven repository
// served over HTTP on 127.0.0.1 to one user. `stubs/central-staging` starts it. Not part of the plugin jar.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

object CentralStaging {
    /** Serves [dir] on 127.0.0.1:[port] (0: a free port) to [username] with [password]. */
    fun start(port: Int, dir: File, username: String, password: String): HttpServer {
        val authorization = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                val file = File(dir, exchange.requestURI.path)
                val status = when {
                    exchange.requestHeaders.getFirst("Authorization") != authorization -> 401
                    exchange.requestMethod == "PUT" -> 201.also {
                        file.parentFile.mkdirs()
                        file.outputStream().use { exchange.requestBody.copyTo(it) }
                    }
                    exchange.requestMethod == "GET" && file.isFile -> 200
                    else -> 404
                }
                if (status == 401) exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"staging\"")
                exchange.sendResponseHeaders(status, if (status == 200) file.length() else -1)
                if (status == 200) file.inputStream().use { it.copyTo(exchange.responseBody) }
                exchange.close()
            }
            start()
        }
    }

    /** `central-staging PORT DIR USERNAME PASSWORD` */
    @JvmStatic
    fun main(args: Array<String>) {
        start(args[0].toInt(), File(args[1]), args[2], args[3])
        println("Serving ${args[1]} on http://127.0.0.1:${args[0]}/")
    }
}
