/*
 * Stand-in for the race-timing REST server, which cannot be had here: a small in-memory server on
 * the JDK's com.sun.net.httpserver, seeded from stubs/seed.json, serving exactly the calls that
 * net.sollero.enduscan.network.EnduServices makes. Used by the tests and by the start example.
 */
package net.sollero.enduscan.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64

class StubServer(port: Int, seed: File = File("stubs/seed.json")) {
    class Operator(val id: Long, val editionId: Long, val name: String, val password: String,
                   val email: String, val mobileNumber: String, val enabled: Boolean)
    class Edition(val id: Long, val begin: String, val end: String, val name: String)
    class Location(val id: Long, val editionId: Long, val name: String, val description: String, val operatorIds: List<Long>)
    private class Seed(val operators: List<Operator>, val editions: List<Edition>, val locations: List<Location>)

    private val gson = Gson()
    private val data: Seed = seed.reader().use { gson.fromJson(it, Seed::class.java) }
    private val scans = sortedMapOf<Long, JsonObject>()
    private var nextScanId = 1L
    /** Every request served, as "METHOD path". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/api/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Stores a scan as a PUT does: without an id it gets the next one, with an id it replaces or is stored under it. */
    @Synchronized
    fun storeScan(scan: JsonObject): JsonObject {
        val id = if (scan.has("id") && !scan.get("id").isJsonNull) scan.get("id").asLong else nextScanId
        scan.addProperty("id", id)
        scans[id] = scan
        nextScanId = maxOf(nextScanId, id + 1)
        return scan
    }

    @Synchronized
    fun scans(): List<JsonObject> = scans.values.map { it.deepCopy() }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} $path")
        val operator = authenticate(exchange)
            ?: return error(exchange, 401, "Unauthorized", "Credenziali non valide")
        val parts = path.removePrefix("/api/").split("/")
        when {
            exchange.requestMethod == "GET" && parts == listOf("operators", "me") -> ok(exchange, operator)
            exchange.requestMethod == "GET" && parts.size == 2 && parts[0] == "editions" ->
                data.editions.firstOrNull { it.id == parts[1].toLongOrNull() }?.let { ok(exchange, it) }
                    ?: error(exchange, 404, "Not Found", "Edizione ${parts[1]} inesistente")
            exchange.requestMethod == "GET" && parts.size == 5 && parts[0] == "operators" && parts[4] == "locations" ->
                ok(exchange, data.locations.filter {
                    it.editionId == parts[3].toLongOrNull() && parts[1].toLongOrNull() in it.operatorIds
                }.map { mapOf("id" to it.id, "editionId" to it.editionId, "name" to it.name, "description" to it.description) })
            exchange.requestMethod == "GET" && parts.size == 5 && parts[0] == "locations" && parts[4] == "scans" ->
                ok(exchange, scans.values.filter {
                    it.get("locationId").asLong == parts[1].toLongOrNull() && it.get("operatorId").asLong == parts[3].toLongOrNull()
                })
            exchange.requestMethod == "PUT" && parts == listOf("scans") ->
                ok(exchange, storeScan(gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)))
            exchange.requestMethod == "DELETE" && parts.size == 2 && parts[0] == "scans" ->
                if (scans.remove(parts[1].toLongOrNull()) != null) {
                    exchange.sendResponseHeaders(200, -1)
                } else {
                    error(exchange, 404, "Not Found", "Scansione ${parts[1]} inesistente")
                }
            else -> error(exchange, 404, "Not Found", "Nessuna risorsa")
        }
    }

    /** The enabled operator whose Basic credentials the request carries, or null. */
    private fun authenticate(exchange: HttpExchange): Operator? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Basic ")) return null
        val credentials = String(Base64.getDecoder().decode(header.removePrefix("Basic ").trim()))
        val name = credentials.substringBefore(":")
        val password = credentials.substringAfter(":")
        return data.operators.firstOrNull { it.name == name && it.password == password && it.enabled }
    }

    private fun ok(exchange: HttpExchange, body: Any) = send(exchange, 200, gson.toJson(body))

    private fun error(exchange: HttpExchange, status: Int, error: String, message: String) = send(exchange, status, gson.toJson(
        mapOf("timestamp" to Instant.now().toString(), "status" to status, "error" to error,
            "message" to message, "path" to exchange.requestURI.path)))

    private fun send(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
