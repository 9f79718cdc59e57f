/*
 * Hosts the app's single window. It hides the navigation bar and shows a five-page swipe pager
 * above a bottom navigation bar. Every page and the nav bar get the current page index and one
 * scrollTo callback, so all navigation goes through the same pager state. While resumed, the
 * activity listens for an "Orientaion Mode" broadcast and switches the screen orientation, so
 * registration in onResume and removal in onPause must stay paired.
 */
package ru.velterel.timemvp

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
import ru.velterel.timemvp.features.about.ui.AboutScreen
import ru.velterel.timemvp.features.leaderboard.ui.LeaderboardScreen
import ru.velterel.timemvp.features.main.ui.MainScreen
import ru.velterel.timemvp.features.settings.ui.SettingScreen
import ru.velterel.timemvp.features.stats.ui.StatScreen
import ru.velterel.timemvp.ui_lib.BottomNavBar
import ru.velterel.timemvp.ui_lib.Screen
import ru.velterel.timemvp.ui_theme.TimeMVPTheme

class MainActivity : ComponentActivity() {

    /**
     * The extra is read under the same key as the action string. Only the two exact values change
     * orientation; any other value or a missing extra (null) leaves it as is.
     */
    private val myReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val result = intent.getStringExtra("Orientaion Mode")
            if (result == "Landscape Mode") {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else if (result == "Portrait Mode") {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Скрываем системные кнопки навигации. //
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Called once at creation and again whenever the window regains focus.
        applyImmersive()

        setContent {
            TimeMVPTheme {
                Screen {
                    // Pager на пять экранов приложения, переключаемых свайпом. //
                    val pagerState = rememberPagerState(initialPage = 0) { 5 }
                    val scope = rememberCoroutineScope()
                    // Keyed on scope and pagerState, so children get the same lambda across
                    // recompositions. Each call launches its own scroll animation.
                    val scrollTo: (Int) -> Unit = remember(scope, pagerState) {
                        { page: Int -> scope.launch { pagerState.animateScrollToPage(page) } }
                    }
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // weight(1f) gives the pager all the height the nav bar leaves over.
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                        ) { page ->
                            when (page) {
                                // The branches cover pages 0 to 4, matching the page count of 5
                                // given above; a page index with no branch would render empty.
                                0 -> MainScreen(pagerState.currentPage, scrollTo)
                                // The extra trailing lambda lets the stats screen send the pager
                                // back to page 0.
                                1 -> StatScreen(pagerState.currentPage, scrollTo) {
                                    scrollTo(0)
                                }
                                2 -> SettingScreen(pagerState.currentPage, scrollTo)
                                3 -> AboutScreen(pagerState.currentPage, scrollTo)
                                4 -> LeaderboardScreen(pagerState.currentPage, scrollTo)
                            }
                        }
                        BottomNavBar(pagerState.currentPage, scrollTo)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver too.
        registerReceiver(myReceiver, IntentFilter("Orientaion Mode"), Context.RECEIVER_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering a receiver that is not registered throws, so this relies on the matching
        // register in onResume.
        unregisterReceiver(myReceiver)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hiding is repeated when focus returns, in case the bars were shown while the window
        // lacked focus.
        if (hasFocus) applyImmersive()
    }

    private fun applyImmersive() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // A swipe from the edge reveals the bars only temporarily. Only the navigation bar is
        // hidden; the status bar stays.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
}
