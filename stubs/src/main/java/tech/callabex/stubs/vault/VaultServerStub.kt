// Stand-in for a Vault server, for tests only: a small HTTP server on 127.0.0.1 that holds KV
// secrets (engine version 1) and answers reads of them as Vault does. It is not Vault.
package tech.callabex.stubs.vault

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

/**
 * Serves `GET /v1/<path>` for the [secrets] given (path to fields and values) to a client that
 * sends [token] in the X-Vault-Token header. Listens on [port], or on a free one when it is 0.
 */
class VaultServerStub(
    private val token: String,
    private val secrets: Map<String, Map<String, String>>,
    port: Int = 0,
) : AutoCloseable {

    private val json = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The address to hand to the client's VaultConfig. */
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/").trimEnd('/')
        val fields = secrets[path]
        val (status, body) = when {
            exchange.requestMethod != "GET" -> 405 to mapOf("errors" to listOf("unsupported operation"))
            exchange.requestHeaders.getFirst("X-Vault-Token") != token -> 403 to mapOf("errors" to listOf("permission denied"))
            // Vault answers a path it does not hold with 404 and an empty error list.
            fields == null -> 404 to mapOf("errors" to emptyList<String>())
            else -> 200 to mapOf(
                "request_id" to UUID.randomUUID().toString(),
                "lease_id" to "",
                "renewable" to false,
                "lease_duration" to 2764800,
                "data" to fields,
                "wrap_info" to null,
                "warnings" to null,
                "auth" to null,
            )
        }
        val bytes = json.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
