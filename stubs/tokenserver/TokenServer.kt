/*
 * Stand-in for the SDK's token endpoint and the servers that check its tokens (servers that cannot
 * be had here): a small HTTP server on this machine's loopback, on the port given to start (0 picks
 * a free one). A POST to TOKEN_PATH issues a fresh random token with its lifetime as
 * {"token", "expiresInSeconds"}; any other request gets 200 when it carries a bearer token that
 * this server issued and that has not expired, else 401.
 */
package tokenserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class TokenServer(private val lifetimeSeconds: Long = 3600) {
    companion object {
        const val TOKEN_PATH = "/token"
    }

    private val expiryByToken = ConcurrentHashMap<String, Long>()
    private lateinit var server: HttpServer

    val port: Int
        get() = server.address.port

    val tokenUrl: String
        get() = "http://127.0.0.1:$port$TOKEN_PATH"

    fun start(port: Int): TokenServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.requestBody.readBytes()
        val now = System.currentTimeMillis()
        if (exchange.requestMethod == "POST" && exchange.requestURI.path == TOKEN_PATH) {
            val token = UUID.randomUUID().toString()
            expiryByToken[token] = now + lifetimeSeconds * 1000
            respond(exchange, 200, """{"token":"$token","expiresInSeconds":$lifetimeSeconds}""")
            return
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiry = token?.let { expiryByToken[it] }
        if (expiry != null && expiry > now) {
            respond(exchange, 200, """{"status":"ok"}""")
        } else {
            respond(exchange, 401, """{"status":"unauthorized"}""")
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
