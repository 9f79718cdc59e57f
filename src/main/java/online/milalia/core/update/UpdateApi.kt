/*
 * Decides whether a newer APK is on offer without downloading it. A HEAD request returns the
 * Content-Disposition filename, a regex pulls the major and minor numbers out of it, and these are
 * compared with the hard-coded installed version. Every exit path stores its reason in
 * lastResultDebug, so callers get null plus an explanation instead of an exception.
 */
package online.milalia.core.update

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the update URL for the current server APK by reading the APK
 * filename from the `Content-Disposition` header.
 */
class UpdateApi(
    private val checkUrl: String = "https://updates.example/api/latest_apk.php",
) {

    data class UpdateInfo(val versionName: String, val apkUrl: String)

    // Human-readable description of the outcome of the last check.
    var lastResultDebug: String = "not run yet"
        private set

    /**
     * Runs on the IO dispatcher and returns UpdateInfo only when the server version is strictly
     * greater. In every other case it returns null, including when something throws.
     */
    suspend fun fetchIfNewer(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val serverFileName = fetchServerApkFileName()
            if (serverFileName == null) {
                lastResultDebug = "no Content-Disposition filename from $checkUrl"
                return@withContext null
            }

            val match = fileNameRegex.find(serverFileName)
            if (match == null) {
                lastResultDebug = "filename '$serverFileName' didn't match play-of-time-vX.Y.apk"
                return@withContext null
            }

            val serverMajor = match.groupValues[1].toInt()
            val serverMinor = match.groupValues[2].toInt()

            val current = parseVersionName(VERSION_NAME)
            if (current == null) {
                lastResultDebug = "couldn't parse own VERSION_NAME '$VERSION_NAME'"
                return@withContext null
            }
            val (curMajor, curMinor) = current

            // Compares the major numbers first, then the minor numbers as integers. With 14.93
            // installed, server file play-of-time-v14.100.apk gives 14 == 14 and 100 > 93, so it
            // counts as newer, while v14.93 itself does not.
            val newer = serverMajor > curMajor || (serverMajor == curMajor && serverMinor > curMinor)
            if (!newer) {
                lastResultDebug = "server $serverMajor.$serverMinor not newer than installed $curMajor.$curMinor"
                return@withContext null
            }

            lastResultDebug = "found newer $serverMajor.$serverMinor"
            UpdateInfo("$serverMajor.$serverMinor", checkUrl)
        } catch (t: Throwable) {
            // Catching Throwable keeps network and parse failures, such as a version number too
            // large for Int, from reaching the caller.
            lastResultDebug = "exception: ${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }

    /**
     * Issues a HEAD request to the update URL and pulls the filename out of
     * the `Content-Disposition` response header.
     */
    private fun fetchServerApkFileName(): String? {
        val conn = (URL(checkUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
        }
        val header = try {
            // A status outside 2xx ends the check early, and the finally block still disconnects
            // before the return.
            if (conn.responseCode !in 200..299) return null
            conn.getHeaderField("Content-Disposition")
        } finally {
            conn.disconnect()
        }
        if (header == null) return null
        // Takes the text after filename=, dropping optional quotes and stopping at a quote or
        // semicolon. A header with no filename gives null.
        return contentDispositionFileNameRegex.find(header)?.groupValues?.get(1)
    }

    private fun parseVersionName(name: String): Pair<Int, Int>? {
        val parts = name.split(".")
        if (parts.size != 2) return null
        val major = parts[0].toIntOrNull() ?: return null
        val minor = parts[1].toIntOrNull() ?: return null
        return major to minor
    }

    companion object {
        // Version name of the installed build.
        private const val VERSION_NAME = "14.93"
        private const val timeoutMs = 8000
        private val fileNameRegex = Regex("""play-of-time-v(\d+)\.(\d+)\.apk""")
        private val contentDispositionFileNameRegex = Regex("""filename="?([^";]+)"?""")
    }
}
