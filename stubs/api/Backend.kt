/*
 * Stand-in for the PelriVio backend at https://service.example: a small HTTPS server that the tests
 * and the start run in-process on 127.0.0.1:443 (the run maps service.example there and trusts
 * service.p12). Accounts, login codes, nodes and routing lists come from backend.json; it mints
 * device tokens and per-device credentials, computes the subscription from each account's expiry
 * and today, keeps posted logs and serves /downloads/manifest.json from manifest.json.
 */
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object Backend {
    private val dir = File("stubs/api")
    private val data = JSONObject(File(dir, "backend.json").readText())
    private val accounts = data.getJSONArray("accounts").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /** Bound devices by their token. */
    private val devices = ConcurrentHashMap<String, JSONObject>()
    /** Posted log reports, each with the token of the device that sent it. */
    val logs = CopyOnWriteArrayList<JSONObject>()
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val password = "pelrivio".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "service.p12").inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> respond(exchange) }
            start()
        }
    }

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try { route(exchange) } catch (e: Exception) { 400 to detail("Некорректный запрос: ${e.message}") }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("X-Device-Token") ?: ""
        val body = { JSONObject(exchange.requestBody.reader(Charsets.UTF_8).readText()) }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /api/v1/client/bind" -> bind(body())
            "GET /api/v1/client/config" ->
                if (devices.containsKey(token)) 200 to payload(token) else 401 to detail("Устройство не найдено")
            "POST /api/v1/client/logs" -> if (!devices.containsKey(token)) 401 to detail("Устройство не найдено") else {
                logs.add(body().put("device_token", token))
                200 to JSONObject().put("ok", true)
            }
            "GET /downloads/manifest.json" -> 200 to JSONObject(File(dir, "manifest.json").readText())
            else -> 404 to detail("Не найдено")
        }
    }

    private fun bind(request: JSONObject): Pair<Int, JSONObject> {
        val account = if (request.has("code")) {
            accounts.firstOrNull { it.getString("code") == request.getString("code") }
                ?: return 401 to detail("Неверный или устаревший код")
        } else {
            accounts.firstOrNull {
                it.getString("email").equals(request.getString("email"), ignoreCase = true) &&
                    it.getString("password") == request.getString("password")
            } ?: return 401 to detail("Неверный email или пароль")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        devices[token] = JSONObject().put("email", account.getString("email"))
            .put("platform", request.getString("platform")).put("device_name", request.getString("device_name"))
            .put("hardware_id", request.getString("hardware_id"))
            .put("vless_uuid", UUID.randomUUID().toString()).put("hy2_password", UUID.randomUUID().toString().replace("-", ""))
        return 200 to payload(token)
    }

    private fun payload(token: String): JSONObject {
        val device = devices.getValue(token)
        val expires = LocalDate.parse(accounts.first { it.getString("email") == device.getString("email") }.getString("expires"))
        val days = ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), expires)
        return JSONObject().put("device_token", token)
            .put("active", days >= 0).put("days_remaining", maxOf(days, 0))
            .put("subscription_expires_at", "${expires}T23:59:59Z")
            .put("device", JSONObject().put("vless_uuid", device.getString("vless_uuid")).put("hy2_password", device.getString("hy2_password")))
            .put("nodes", data.getJSONObject("nodes")).put("routing", data.getJSONObject("routing"))
    }

    private fun detail(message: String) = JSONObject().put("detail", message)
}
