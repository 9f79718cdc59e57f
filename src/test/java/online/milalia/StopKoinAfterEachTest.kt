package online.milalia

import online.milalia.core.update.UpdateApi
import online.milalia.features.leaderboard.data.LeaderboardApi
import org.junit.After
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** MainApplication.onCreate starts Koin for every test (Robolectric creates the Application per
 *  test, while Koin's GlobalContext lives on in the sandbox): stop it after each test. */
abstract class StopKoinAfterEachTest {
    @After
    fun stopKoinAfterTest() = stopKoin()

    /** Points the app's servers at a closed local port: the checks at start fail quietly
     *  instead of leaving this machine. */
    protected fun keepServersLocal() = loadKoinModules(module {
        single { LeaderboardApi("http://127.0.0.1:9/") }
        single { UpdateApi("http://127.0.0.1:9/latest_apk.php") }
    })
}
