// Local stand-in for the leaderboard and update servers (not part of the app): a small HTTP server on
// 127.0.0.1 that answers LeaderboardApi (sync.php, set_name.php, reset_epoch.php, leaderboard.php) and
// UpdateApi (latest_apk.php: HEAD names, GET sends the newest play-of-time-vX.Y.apk in a folder).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class LocalStandInServer(private val port: Int = 0, private val apkDir: File) {

    private val store = LeaderboardStore()
    private var server: HttpServer? = null

    /** e.g. http://127.0.0.1:8080 — LeaderboardApi takes baseUrl + "/", UpdateApi takes [updateCheckUrl]. */
    val baseUrl: String
        get() = "http://127.0.0.1:" + (server ?: error("not started")).address.port

    val updateCheckUrl: String get() = "$baseUrl/latest_apk.php"

    fun start(): LocalStandInServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/sync.php") { ex -> post(ex) { store.sync(it) } }
        s.createContext("/set_name.php") { ex -> post(ex) { store.setName(it) } }
        s.createContext("/reset_epoch.php") { ex -> post(ex) { store.resetEpoch(it) } }
        s.createContext("/leaderboard.php") { ex ->
            answer(ex) {
                if (ex.requestMethod != "GET") throw HttpError(405, "GET only")
                store.leaderboard(query(ex)["sort"])
            }
        }
        s.createContext("/latest_apk.php") { ex -> latestApk(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun post(ex: HttpExchange, work: (Map<String, Any?>) -> Map<String, Any?>) = answer(ex) {
        if (ex.requestMethod != "POST") throw HttpError(405, "POST only")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        @Suppress("UNCHECKED_CAST")
        val body = runCatching { plain(JSONObject(text)) }.getOrNull() as? Map<String, Any?>
            ?: throw HttpError(400, "body is not a JSON object")
        work(body)
    }

    private fun answer(ex: HttpExchange, work: () -> Map<String, Any?>) {
        val (status, json) = try {
            200 to work()
        } catch (e: HttpError) {
            e.status to mapOf("ok" to false, "error" to e.message)
        } catch (e: Exception) {
            500 to mapOf("ok" to false, "error" to e.toString())
        }
        val bytes = JSONObject(json).toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The newest play-of-time-v<major>.<minor>.apk in apkDir, compared as numbers (14.100 > 14.93). */
    private fun newestApk(): File? =
        apkDir.listFiles().orEmpty().mapNotNull { f ->
            apkName.matchEntire(f.name)?.takeIf { f.isFile }
                ?.let { m -> Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), f) }
        }.maxWithOrNull(compareBy({ it.first }, { it.second }))?.third

    private fun latestApk(ex: HttpExchange) {
        ex.use {
            val apk = newestApk()
            when {
                ex.requestMethod != "HEAD" && ex.requestMethod != "GET" -> ex.sendResponseHeaders(405, -1)
                apk == null -> ex.sendResponseHeaders(404, -1)
                else -> {
                    ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                    ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"${apk.name}\"")
                    if (ex.requestMethod == "HEAD") {
                        ex.responseHeaders.set("Content-Length", apk.length().toString())
                        ex.sendResponseHeaders(200, -1)
                    } else {
                        ex.sendResponseHeaders(200, apk.length())
                        ex.responseBody.use { out -> apk.inputStream().use { it.copyTo(out) } }
                    }
                }
            }
        }
    }

    private companion object {
        val apkName = Regex("""play-of-time-v(\d+)\.(\d+)\.apk""")
    }
}

/** Starts the stand-in until the process is stopped: args = [port (default 8080)] [apk folder (default .)]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val dir = File(args.getOrNull(1) ?: ".").absoluteFile
    val server = LocalStandInServer(port, dir).start()
    println("Local stand-in server on ${server.baseUrl}")
    println("  LeaderboardApi baseUrl: ${server.baseUrl}/")
    println("  UpdateApi checkUrl:     ${server.updateCheckUrl}  (APKs from $dir)")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}

/** org.json's objects as plain maps, lists and values. */
private fun plain(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
    is JSONArray -> List(v.length()) { plain(v.get(it)) }
    JSONObject.NULL -> null
    else -> v
}
