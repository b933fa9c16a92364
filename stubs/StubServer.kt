// Stand-in for the app's server (the real one can't be had): serves ../shared/api.md over HTTPS with
// real in-memory state loaded from a seed (stubs/seed.json). Rules and state live in StubState.kt.
package ru.elvavo.mobile.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

private const val PREFIX = "/api/v1"

class StubServer(
    seed: String,
    keystore: File,
    password: String = "changeit",
    port: Int = 0,
    val tokenTtlSeconds: Long = 900,
    val pageSize: Int = 2,
) {
    private val state = StubState(JSONObject(seed), tokenTtlSeconds, pageSize)
    private val ssl = sslContext(keystore, password)
    private val wantedPort = port
    private var http: HttpsServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = http?.address?.port ?: error("StubServer не запущен")
    val base: String get() = "https://localhost:$port/api/v1"

    /** "e-mail / password" of every seed user, for the start command's banner. */
    internal val signIns: List<String> get() = state.users.map { "${it.email} / ${it.password}" }

    @Synchronized
    fun start(): StubServer = apply {
        check(http == null) { "StubServer уже запущен" }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { serve(it) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.executor = pool
        server.start()
        http = server
    }

    @Synchronized
    fun stop() {
        http?.stop(0)
        http = null
        pool?.shutdownNow()
        pool = null
    }

    private fun serve(x: HttpExchange) {
        var status = 500
        var out: JSONObject? = failure("internal_error", "Сбой стенда сервера")
        try {
            val text = x.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            val auth = x.requestHeaders.getFirst("Authorization")
            val (s, o) = synchronized(state) { route(x.requestMethod, x.requestURI, auth, text) }
            status = s
            out = o
        } catch (e: StubError) {
            status = e.status
            out = failure(e.code, e.message.orEmpty(), e.details)
        } catch (e: JSONException) {
            status = 400
            out = failure("validation_error", "Неверное тело запроса: ${e.message}")
        } catch (e: Exception) {
            out = failure("internal_error", "Сбой стенда сервера: $e")
        } finally {
            try {
                val bytes = out?.toString()?.toByteArray(Charsets.UTF_8)
                if (bytes != null) x.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                x.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
                bytes?.let { x.responseBody.write(it) }
            } catch (e: IOException) {
                // the client has gone; nothing left to answer
            } finally {
                x.close()
            }
        }
    }

    private fun failure(code: String, message: String, details: JSONObject? = null): JSONObject =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message).apply { details?.let { put("details", it) } })

    private fun route(method: String, uri: URI, auth: String?, text: String): Pair<Int, JSONObject?> {
        val path = uri.path.orEmpty()
        if (path != PREFIX && !path.startsWith("$PREFIX/")) notFound("Нет такого адреса: $path")
        val seg = path.removePrefix(PREFIX).split('/').filter { it.isNotEmpty() }
        fun body(): JSONObject = if (text.isBlank()) invalid("Пустое тело запроса") else JSONObject(text)

        when ("$method ${seg.joinToString("/")}") {
            "POST auth/login" -> return 200 to state.login(body())
            "POST auth/refresh" -> return 200 to state.refresh(body())
            "POST auth/logout" -> {
                state.logout(body())
                return 204 to null
            }
        }
        val q = query(uri.rawQuery)
        val user by lazy { state.user(auth) }
        fun run() = state.run(state.project(user, seg[1], seg[3]), seg[5])
        // Ids sit at odd positions: workspaces/{ws}/projects/{project}/runs/{run}/items/{case}/…
        val shape = seg.mapIndexed { i, s -> if (i % 2 == 1) "*" else s }.joinToString("/")
        val item = "workspaces/*/projects/*/runs/*/items/*"
        return when ("$method $shape") {
            "GET workspaces" -> 200 to state.workspaces(user)
            "GET workspaces/*/projects" -> 200 to state.projects(user, seg[1])
            "GET workspaces/*/projects/*/runs" -> 200 to state.runs(state.project(user, seg[1], seg[3]), q["status"], q["cursor"])
            "GET workspaces/*/projects/*/runs/*" -> 200 to JSONObject().put("run", state.runJson(run()))
            "GET workspaces/*/projects/*/runs/*/items" -> 200 to state.items(run())
            "GET $item" -> 200 to state.detail(run(), seg[7])
            "POST $item/result" -> 200 to state.record(run(), seg[7], body())
            "POST $item/time" -> 200 to state.addTime(run(), seg[7], body())
            "GET $item/bug-draft" -> 200 to state.draft(run(), seg[7], q["stepId"]?.ifEmpty { null })
            "POST $item/bugs" -> 201 to state.bug(run(), seg[7], body())
            else -> notFound("Нет такого адреса: $method $path")
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrElse { invalid("Неверная строка запроса") }
        dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
    }

    private fun sslContext(file: File, password: String): SSLContext {
        val pw = password.toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pw) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}

/** Start command: system properties stub.port, stub.seed, stub.keystore, stub.tokenTtl, stub.pageSize. */
fun main(args: Array<String>) {
    val server = StubServer(
        seed = File(System.getProperty("stub.seed", "stubs/seed.json")).readText(Charsets.UTF_8),
        keystore = File(System.getProperty("stub.keystore", "target/stub-keystore.p12")),
        port = Integer.getInteger("stub.port", 8443),
        tokenTtlSeconds = java.lang.Long.getLong("stub.tokenTtl", 900),
        pageSize = Integer.getInteger("stub.pageSize", 2),
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Стенд сервера: ${server.base}")
    server.signIns.forEach { println("  вход: $it") }
    Thread.sleep(Long.MAX_VALUE)
}
