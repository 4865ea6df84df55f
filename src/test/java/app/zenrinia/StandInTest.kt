/*
 * Gives each test under Robolectric its own provider server, started on port 0 when the instance
 * is built and stopped after the test, along with the application and its Prefs.
 */
package app.zenrinia

import android.app.Application
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A test of the app against the provider stand-in, which starts on a free port for each test and stops after it. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    protected val server = ProviderServer.start(0)
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val prefs = Prefs(app)

    @After
    fun stopServer() = server.stop()
}
