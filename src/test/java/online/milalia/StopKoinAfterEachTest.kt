package online.milalia

import org.junit.After
import org.koin.core.context.stopKoin

/** MainApplication.onCreate starts Koin for every test (Robolectric creates the Application per
 *  test, while Koin's GlobalContext lives on in the sandbox): stop it after each test. */
abstract class StopKoinAfterEachTest {
    @After
    fun stopKoinAfterTest() = stopKoin()
}
