/*
 * Wraps the HTTP calls to the leaderboard server: three POST endpoints that send a JSON payload,
 * and one GET that fetches the board for a sort key. Each public method builds a path relative to
 * baseUrl and hands it to postJson or getJson. Those run on Dispatchers.IO and turn any exception
 * into null. Both end in readResponse, which parses a body only for 2xx replies, so callers cannot
 * tell network, HTTP and parse failures apart.
 */
package online.milalia.features.leaderboard.data

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LeaderboardApi(
        private val baseUrl: String = "https://leaderboard.example/api/",
) {
    /**
     * Used as both the connect and the read timeout, so one call can wait about 20 seconds before
     * it yields null.
     */
    private val timeoutMs = 10_000

    suspend fun sync(payload: JSONObject): JSONObject? = postJson("sync.php", payload)

    suspend fun setName(payload: JSONObject): JSONObject? = postJson("set_name.php", payload)

    suspend fun resetEpoch(payload: JSONObject): JSONObject? = postJson("reset_epoch.php", payload)

    suspend fun fetchLeaderboard(sortApiValue: String): JSONObject? {
        // For LeaderboardSort.HITRATE this builds "leaderboard.php?sort=hitrate".
        val query = "leaderboard.php?sort=" + URLEncoder.encode(sortApiValue, "UTF-8")
        return getJson(query)
    }

    private suspend fun postJson(path: String, payload: JSONObject): JSONObject? =
            withContext(Dispatchers.IO) {
                // Failures in URL parsing, connecting, writing or reading all become null through
                // getOrNull.
                runCatching {
                    val url = URL(baseUrl + path)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = timeoutMs
                    connection.readTimeout = timeoutMs
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body must be fully written and the stream closed before readResponse
                    // asks for responseCode.
                    connection.outputStream.use { stream ->
                        val body = payload.toString().toByteArray(Charsets.UTF_8)
                        stream.write(body)
                    }
                    readResponse(connection)
                }.getOrNull()
            }

    private suspend fun getJson(pathWithQuery: String): JSONObject? =
            withContext(Dispatchers.IO) {
                runCatching {
                    val url = URL(baseUrl + pathWithQuery)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = timeoutMs
                    connection.readTimeout = timeoutMs
                    readResponse(connection)
                }.getOrNull()
            }

    @Throws(IOException::class)
    private fun readResponse(conn: HttpURLConnection): JSONObject? {
        val code = conn.responseCode
        // On a non-2xx reply the error stream, which may be null, is still read so it can be
        // drained before disconnect; its text is discarded.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use(BufferedReader::readText)
        conn.disconnect()
        // A 2xx reply whose body is not valid JSON also returns null.
        return if (code in 200..299 && text != null) runCatching { JSONObject(text) }.getOrNull() else null
    }
}
