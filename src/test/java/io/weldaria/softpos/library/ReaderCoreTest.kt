/*
 * Drives ReaderCore against a local MockWebServer through linking a terminal, fetching a reader
 * token with the stored terminal JWT, disconnecting, a refused link and a PIN read. Each test
 * builds a core whose reader URL points at the server, enqueues replies, then polls with waitFor
 * while idling the main looper so callbacks posted there can run; takeRequest reads back the paths
 * and bodies sent.
 */
package io.weldaria.softpos.library

import android.app.Activity
import io.weldaria.softpos.utils.Environment
import io.weldaria.softpos.utils.WeldaRiaError
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReaderCoreTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own started server, shut down in
     * stop.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    private fun readerCore(): ReaderCore {
        val builder = ReaderCore.Builder()
            .activity(Robolectric.buildActivity(Activity::class.java).get())
            .environment(Environment.SANDBOX)
            .clientKeystore(1).clientKeystorePassword("client")
            .trustKeystore(2).trustKeystorePassword("trust")
            .googleCloudProjectNumber(42L)
        // The reader UI sets the service URL the same way.
        builder.javaClass.getDeclaredMethod("readerUrl", String::class.java).apply { isAccessible = true }
            .invoke(builder, server.url("/reader/").toString())
        // The trailing slash in /reader/ keeps that path, so link requests arrive at /reader/link
        // as the first test asserts.
        return builder.build()
    }

    /**
     * Polls for up to 5 s, idling the main looper between checks so main-thread callbacks run; on
     * timeout it returns quietly and the assertions after it report the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun linkThenReaderTokenThenDisconnect() {
        val core = readerCore()
        // MockWebServer answers in enqueue order: the first reply serves the link call, the second
        // the token request.
        server.enqueue(MockResponse().setBody("""{"terminal_id":"T-1","profile_id":"P-1"}"""))
        server.enqueue(MockResponse().setBody("""{"token":"reader-token"}"""))
        var linked: String? = null
        core.linkTerminal("terminal-jwt", object : LinkDeviceCallBack {
            override fun onSuccess(terminalId: String) { linked = terminalId }
            override fun onFailure(error: WeldaRiaError) = Unit
        })
        waitFor { linked != null }
        assertEquals("T-1", linked)
        // takeRequest returns null after the 1 s wait, so the !! turns a missing request into a
        // failure.
        val link = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/reader/link", link.path)
        assertEquals("terminal-jwt", JSONObject(link.body.readUtf8()).getString("jwt"))

        // requestJWT sends the JWT kept from linking and returns the token from the server's
        // reply.
        assertEquals("reader-token", runBlocking { core.delegate.requestJWT() })
        assertEquals("terminal-jwt", JSONObject(server.takeRequest(1, TimeUnit.SECONDS)!!.body.readUtf8()).getString("jwt"))

        var disconnected = false
        core.disconnectTerminal("P-1", object : DisconnectCallBack {
            override fun onSuccess() { disconnected = true }
            override fun onFailure(error: WeldaRiaError) = Unit
        })
        waitFor { disconnected }
        // After disconnect the stored terminal JWT is gone, so a token request fails with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { core.delegate.requestJWT() } }
    }

    @Test
    fun refusedLinkIsAServerErrorAndBuildNeedsTheKeystores() {
        val core = readerCore()
        server.enqueue(MockResponse().setResponseCode(401).setBody("bad token"))
        core.linkTerminal("expired", object : LinkDeviceCallBack {
            override fun onSuccess(terminalId: String) = Unit
            override fun onFailure(error: WeldaRiaError) { errorHolder = error }
        })
        waitFor { errorHolder != null }
        assertTrue(errorHolder is WeldaRiaError.ServerError)
        assertTrue(errorHolder!!.message!!.contains("401"))

        // A builder without keystores and their passwords is refused at build time.
        assertThrows(IllegalStateException::class.java) {
            ReaderCore.Builder().activity(Robolectric.buildActivity(Activity::class.java).get()).environment(Environment.SANDBOX).build()
        }
    }

    @Test
    fun pinReadStartsItsJobThenStopsAtTheHiddenClassTable() {
        // Synchronized because waitFor reads the list on the test thread while the callback adds
        // to it.
        val states = Collections.synchronizedList(mutableListOf<PinJobState>())
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        readerCore().readPin(ReadPinParams("P-1", activity, null, 0, ReaderEnvelope("{}"), object : PinJobCallBack {
            override fun onPinStateChanged(state: PinJobState) { states += state }
        }))
        waitFor { states.size == 2 }
        assertEquals(PinJobState.Pin.Entering, states[0])
        assertTrue((states[1] as PinJobState.Pin.Error).value.message!!.startsWith("hidden class table entry"))
    }

    /**
     * Set by the refused-link callback; each test instance starts it at null.
     */
    private var errorHolder: WeldaRiaError? = null
}
