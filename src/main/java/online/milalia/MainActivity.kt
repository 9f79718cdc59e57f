/*
 * Hosts the app's single activity: an edge-to-edge window with the navigation bar hidden, and a
 * five-page horizontal pager above a bottom bar. The pages and the bottom bar share one pager
 * state and one goTo callback, and goTo is the path every page switch takes. While resumed, the
 * activity listens for orientation broadcasts and locks the screen to landscape or portrait. The
 * receiver is registered in onResume and removed in onPause, so those two calls must stay paired.
 * Immersive mode is applied in onCreate and again whenever the window regains focus.
 */
package online.milalia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import kotlinx.coroutines.launch

import online.milalia.features.about.ui.AboutScreen
import online.milalia.features.leaderboard.ui.LeaderboardScreen
import online.milalia.features.main.ui.MainScreen
import online.milalia.features.settings.ui.SettingScreen
import online.milalia.features.stats.ui.StatScreen
import online.milalia.ui_lib.BottomNavBar
import online.milalia.ui_lib.Screen
import online.milalia.ui_theme.TimeMVPTheme

class MainActivity : ComponentActivity() {

    /**
     * Handles "Orientaion Mode" broadcasts carrying either
     * "Landscape Mode" or "Portrait Mode".
     */
    private val myReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra, or any value other than the two below, leaves the requested
            // orientation as it was.
            when (intent.getStringExtra("Orientaion Mode")) {
                "Landscape Mode" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                "Portrait Mode"  -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Allow content behind system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Keep the nav bar hidden immediately on create
        applyImmersive()

        setContent {
            TimeMVPTheme {
                // The count lambda fixes the pager at five pages, so the page indices handled in
                // the when below must stay within 0 to 4.
                val pagerState = rememberPagerState(initialPage = 0) { 5 } // 0..4
                val scope = rememberCoroutineScope()
                // Keyed on scope and pagerState, so every page and the bottom bar get the same
                // lambda across recompositions. Each call launches its own animated scroll; for
                // example, goTo(3) scrolls to the settings page.
                val goTo: (Int) -> Unit = remember(scope, pagerState) {
                    { idx -> scope.launch { pagerState.animateScrollToPage(idx) } }
                }

                // Root surface
                Screen {
                    // Pager fills the screen; bottom bar sits below (navigation bar is hidden)
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // weight(1f) gives the pager all the height left once the bottom bar is
                        // measured, which keeps the bar pinned at the bottom.
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                        ) { page ->
                            when (page) {
                                // Each page receives pagerState.currentPage rather than its own
                                // index, together with goTo for navigation.
                                0 -> MainScreen(pagerState.currentPage, goTo)
                                1 -> LeaderboardScreen(pagerState.currentPage, goTo)
                                // The stats page also takes a trailing callback that sends the
                                // pager back to page 0.
                                2 -> StatScreen(pagerState.currentPage, goTo) { goTo(0) }
                                3 -> SettingScreen(pagerState.currentPage, goTo)
                                4 -> AboutScreen(pagerState.currentPage, goTo)
                            }
                        }

                        // Custom bottom nav
                        BottomNavBar(
                            pagerState.currentPage,
                            goTo
                        )
                    }
                }
            }
        }
    }

    /**
     * The receiver is active only between onResume and onPause. unregisterReceiver throws for a
     * receiver that is not registered, so these calls must stay balanced.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(myReceiver, IntentFilter("Orientaion Mode"), RECEIVER_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(myReceiver)
    }

    /**
     * The navigation bar can be revealed while the window lacks focus, so it is hidden again each
     * time focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersive()
    }

    /**
     * With the swipe behavior, an edge swipe shows the navigation bar only temporarily, and it
     * hides again afterwards.
     */
    private fun applyImmersive() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Allow transient reveal via edge swipe
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Hide navigation bar always (keep status bar visible)
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
}
