/*
 * Runs UpdateApi.fetchIfNewer against a LocalStandInServer that serves files from a temporary
 * folder. check writes the named files, starts the server on port 0 and returns the client
 * together with its result. The server is kept in a field so stop can shut it after each test. The
 * cases cover a newer APK, one equal to the installed 14.93, and none at all, and each also checks
 * lastResultDebug.
 */
package online.milalia.core.update

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.server.LocalStandInServer

/** The update check at start against the local stand-in, which names the newest APK lying in a folder. */
class UpdateApiTest {
    @get:Rule val apks = TemporaryFolder()
    private var server: LocalStandInServer? = null

    private fun check(vararg apkNames: String): Pair<UpdateApi, UpdateApi.UpdateInfo?> {
        apkNames.forEach { File(apks.root, it).writeText("apk") }
        val s = LocalStandInServer(0, apks.root).start().also { server = it }
        val api = UpdateApi(s.updateCheckUrl)
        return api to runBlocking { api.fetchIfNewer() }
    }

    @After fun stop() { server?.stop() }

    @Test fun `finds the newer APK the server names, comparing versions as numbers`() {
        // 14.100 wins because its minor part 100 is greater than 93, where string order would pick
        // 14.93. 9.99 loses on its major part.
        val (api, info) = check("play-of-time-v14.93.apk", "play-of-time-v14.100.apk", "play-of-time-v9.99.apk")
        // The reported download URL is the update check URL itself.
        assertEquals(UpdateApi.UpdateInfo("14.100", server!!.updateCheckUrl), info)
        assertEquals("found newer 14.100", api.lastResultDebug)
    }

    @Test fun `no update when the newest APK is the installed version`() {
        val (api, info) = check("play-of-time-v14.93.apk", "play-of-time-v13.57.apk")
        assertNull(info)
        assertEquals("server 14.93 not newer than installed 14.93", api.lastResultDebug)
    }

    @Test fun `no update when the server has no APK to name`() {
        // No file ends in .apk, so the server names none. The full debug text is passed as the
        // assertion message.
        val (api, info) = check("notes.txt")
        assertNull(info)
        assertTrue(api.lastResultDebug, api.lastResultDebug.startsWith("no Content-Disposition filename"))
    }
}
