/*
 * Renders AboutScreen in a compose rule and walks through its taps. It checks the texts, the link
 * that starts a VIEW intent, and the logo that opens a fullscreen view, vibrates, and closes on
 * the next tap. Robolectric shadows record the started activity and the vibration, so both can be
 * checked without a device.
 */
package online.milalia.features.about

import android.app.Application
import android.content.Intent
import android.os.VibratorManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import online.milalia.StopKoinAfterEachTest
import online.milalia.features.about.ui.AboutScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest : StopKoinAfterEachTest() {

    @get:Rule val compose = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun showsItsTextsOpensTheLinkAndTheLogoFullscreenVibrates() {
        // The page callback does nothing, so only the screen's own behaviour is tested.
        compose.setContent { AboutScreen(currentPage = 4, onSelectPage = {}) }
        compose.onNodeWithText("About Play of Time").assertExists()
        compose.onNodeWithText("Version 14.93 · 27 Sep 2026").assertExists()

        // Scrolls first so the link is on screen before the click is sent.
        compose.onNodeWithText("timegame.example").performScrollTo().performClick()
        // nextStartedActivity takes the intent that the link click started.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://timegame.example", view.dataString)

        // The logo is the one clickable without text.
        compose.onNode(hasClickAction() and !hasText("timegame.example")).performScrollTo().performClick()
        // The fullscreen view replaces the about content, so the title is gone.
        compose.onNodeWithText("About Play of Time").assertDoesNotExist()
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // The first tick runs as the fullscreen view opens: the 50 ms one-shot.
        assertEquals(50L, vibrator.milliseconds)

        // onNode requires exactly one match, so the fullscreen view must hold a single clickable,
        // which closes it.
        compose.onNode(hasClickAction()).performClick()
        compose.onNodeWithText("About Play of Time").assertExists()
    }
}
