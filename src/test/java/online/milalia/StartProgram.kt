package online.milalia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import online.milalia.core.update.UpdateApi
import online.milalia.features.leaderboard.data.LeaderboardApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.LocalStandInServer

/**
 * The start (README): runs the program under Robolectric, its host here. Starts the local stand-in
 * server, points the app's LeaderboardApi and UpdateApi at it, launches MainActivity on a
 * phone-sized screen and saves a screenshot of each page, tapped through the bottom bar, to
 * target/screens/. Run it with: mvn -B test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartProgram : StopKoinAfterEachTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = LocalStandInServer(apkDir = File("target/apks").apply { mkdirs() }).start()
        try {
            loadKoinModules(module {
                single { LeaderboardApi(server.baseUrl + "/") }
                single { UpdateApi(server.updateCheckUrl) }
            })
            val dir = File("target/screens").apply { mkdirs() }
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                listOf("Play", "Ranks", "Analytics", "Settings", "About").forEachIndexed { page, tab ->
                    compose.onAllNodesWithText(tab).onFirst().performClick()
                    compose.waitForIdle()
                    scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bitmap))
                        File(dir, "$page-$tab.png").outputStream()
                            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                }
            }
            println("Screenshots of the five pages in ${dir.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
