// Stand-in for the app's API server, which can't be had here: plain HTTP on localhost with the
// endpoints that ApiService and FleetApiService call. Users, payslips and vehicles come from
// stubs/server/api-data.json; what the app posts is kept in memory. Every endpoint but login
// answers 401 without a token that this server issued.
package com.tormetra.fleet.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FleetApiServer(dataFile: File = File("stubs/server/api-data.json")) {
    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val tokens = ConcurrentHashMap<String, Int>()
    private val posted = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private var server: HttpServer? = null
    private var port = 0

    val url: String get() = "http://127.0.0.1:$port/"

    /** Starts serving; after a stop it comes back on the same port with the same tokens and records. */
    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also {
            it.createContext("/") { ex -> handle(ex) }
            it.start()
            port = it.address.port
        }
    }

    /** Stops serving, so the app's requests can't connect. */
    fun stop() = server?.stop(0)

    /** What the app has posted to one collection, such as "vehicles" or "vehicle_reports". */
    fun records(collection: String): List<JsonObject> = posted[collection].orEmpty()

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.reader().readText()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (code, text) = try {
            route(ex.requestMethod, ex.requestURI.path.trim('/'), body, token?.let { tokens[it] })
        } catch (e: RuntimeException) {
            400 to status("bad request")
        }
        val bytes = text.toByteArray()
        val html = text.startsWith("<html>")
        ex.responseHeaders.add("Content-Type", if (html) "text/html; charset=utf-8" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: String, userId: Int?): Pair<Int, String> {
        if (method == "POST" && path == "users/login") return login(JsonParser.parseString(body).asJsonObject)
        if (userId == null) return 401 to status("unauthorized")
        return when {
            method == "GET" && path == "employeeportal/payslips" -> 200 to gson.toJson(payslips(userId))
            method == "GET" && path.startsWith("payslips/html/") -> {
                val slip = payslips(userId).find { it["id"].asString == path.substringAfterLast('/') }
                    ?: return 404 to status("not found")
                200 to "<html><body><h1>Payslip ${slip["id"]}</h1><p>Run date: ${slip["run_date"].asString}</p>" +
                    "<p>Gross pay: ${slip["gross_pay"]}</p><p>Net pay: ${slip["net_pay"]}</p></body></html>"
            }
            method == "GET" && path == "vehicles" -> 200 to gson.toJson(vehicles())
            method == "POST" && path in COLLECTIONS -> {
                val record = JsonParser.parseString(body).asJsonObject
                synchronized(posted) {
                    if (path == "vehicles") record.addProperty("id", vehicles().maxOf { it["id"].asInt } + 1)
                    posted.getOrPut(path) { CopyOnWriteArrayList() }.add(record)
                }
                200 to status("ok")
            }
            else -> 404 to status("not found")
        }
    }

    private fun login(creds: JsonObject): Pair<Int, String> {
        val user = data.getAsJsonArray("users").map { it.asJsonObject }.find {
            it["email"].asString == creds["email"]?.asString && it["password"].asString == creds["password"]?.asString
        } ?: return 401 to status("invalid credentials")
        val token = UUID.randomUUID().toString()
        tokens[token] = user["id"].asInt
        val answer = JsonObject()
        answer.addProperty("token", token)
        answer.add("locations", user["locations"] ?: JsonArray())
        answer.add("user", JsonObject().apply { addProperty("id", user["id"].asInt) })
        return 200 to gson.toJson(answer)
    }

    private fun payslips(userId: Int) =
        data.getAsJsonArray("payslips").map { it.asJsonObject }.filter { it["user_id"].asInt == userId }

    private fun vehicles(): List<JsonObject> = data.getAsJsonArray("vehicles").map { it.asJsonObject } + records("vehicles")

    private fun status(text: String) = gson.toJson(mapOf("status" to text))

    companion object {
        private val COLLECTIONS = setOf("vehicles", "vehicle_trips", "vehicle_trip_points", "vehicle_reports")
    }
}
