// Stand-in for the app's config server: on loopback it answers every GET with the JSON it was
// given and keeps the query it received.
package configserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class ConfigServer(answer: String) {
    @Volatile
    var query: String? = null
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://localhost:${server.address.port}/config"

    init {
        server.createContext("/") { exchange ->
            query = exchange.requestURI.rawQuery
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
