/*
 * Runs HostExampleActivity against BackendStub. One user and one terminal are added, the activity
 * is handed the base URL and a JWT for terminal 10000001, and the test waits for the outcome text
 * the activity sets.
 */
package io.weldaria.example

import android.os.Looper
import io.weldaria.stub.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the host example: backend stand-in up, SDK built against it, JWT log-in, reconcile. */
@RunWith(RobolectricTestRunner::class)
class HostExampleTest {
    private val backend = BackendStub()

    @After
    fun stop() = backend.shutdown()

    @Test
    fun hostLogsInAndReconciles() {
        val baseUrl = backend.start()
        val user = backend.addUser("Sara", "sara@example.com", "+966500000001")
        backend.addTerminal(user, "10000001", "Front desk")

        val activity = Robolectric.buildActivity(HostExampleActivity::class.java).setup().get()
        activity.run(baseUrl, backend.loginJwt("10000001"))

        // Waits up to 20 s, idling the main looper each round so that callbacks posted to it run.
        // outcome stays null until the login or reconcile callback sets it.
        val deadline = System.currentTimeMillis() + 20_000
        while (activity.outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("Host example: ${activity.outcome}")
        // A timeout leaves outcome null, so startsWith yields null and the comparison with true
        // fails. A failure text starts with "Log-in" or "Reconcile" instead, and fails the same
        // way.
        assertEquals(true, activity.outcome?.startsWith("Reconciled terminal 10000001"))
    }
}
