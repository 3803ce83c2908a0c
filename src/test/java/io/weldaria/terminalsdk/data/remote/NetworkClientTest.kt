package io.weldaria.terminalsdk.data.remote

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.weldaria.terminalsdk.data.dto.Auth
import io.weldaria.terminalsdk.data.dto.UUID
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.usecases.LookupUseCase
import io.weldaria.terminalsdk.data.usecases.PollQrStatusUseCase
import io.weldaria.terminalsdk.listeners.LookupTransactionListener
import io.weldaria.terminalsdk.listeners.failures.LookupTransactionFailure
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import io.weldaria.terminalsdk.utils.NotFoundException
import io.weldaria.terminalsdk.utils.WeldariaException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's client against a local server: base-URL setting, bearer token, refresh on 401. */
@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    private val server = MockWebServer()
    private val calls = mutableListOf<String>()
    private lateinit var prefs: TerminalSharedPreferences

    private val results = mutableListOf<Any>()
    private val listener = object : LookupTransactionListener {
        override fun onLookupTransactionSuccess(uuid: UUID) { results += uuid }
        override fun onLookupTransactionFailure(lookupTransactionFailure: LookupTransactionFailure) { results += lookupTransactionFailure }
        override fun onWeldariaException(weldaRiaException: WeldariaException) { results += weldaRiaException }
    }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val auth = request.getHeader("Authorization")
                calls += "${request.path} $auth"
                return when {
                    request.path == "/terminals/v1/refresh" && auth == "Bearer refresh-1" -> MockResponse().setBody(
                        """{"auth":{"access_token":"access-2","refresh_token":"refresh-2"},"reader":{"token":"r.e.t"}}"""
                    )
                    auth != "Bearer access-2" -> MockResponse().setResponseCode(401)
                    request.path == "/terminals/v1/transactions/lookup/123" -> MockResponse().setBody("""{"uuid":"intent-9"}""")
                    request.path == "/terminals/v2/qr-status" -> MockResponse().setBody(
                        """{"result":{"id":"q1","status":"${if (calls.size < 3) "pending" else "approved"}"}}"""
                    )
                    else -> MockResponse().setResponseCode(404).setBody(
                        """{"code_text":"not_found","code":404,"error":{"english":"No transaction"},
                        "solution":{"english":"Check the RRN"},"level":"LOW","source":{"arabic":"","english":"","color":""}}"""
                    )
                }
            }
        }
        server.start()
        NetworkClientConfig.apiBaseUrl = server.url("/").toString()
        prefs = TerminalSharedPreferences(RuntimeEnvironment.getApplication())
        prefs.saveTerminalCredentials(Auth("access-1", "refresh-1"), "T1")
    }

    @After
    fun tearDown() {
        server.shutdown()
        NetworkClientConfig.apiBaseUrl = null
    }

    private fun lookup(rrn: String) {
        val switcher = ServerSwitcher.forTerminal(NetworkClientConfig(), prefs, "T1")
        runBlocking { LookupUseCase(switcher)(listener, rrn) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallRepeated() {
        lookup("123")
        assertEquals(listOf(UUID("intent-9")), results)
        assertEquals(
            listOf(
                "/terminals/v1/transactions/lookup/123 Bearer access-1",
                "/terminals/v1/refresh Bearer refresh-1",
                "/terminals/v1/transactions/lookup/123 Bearer access-2",
            ),
            calls,
        )
        assertEquals("refresh-2", prefs.getTransactionRefreshToken("T1"))
    }

    @Test
    fun errorBodyReachesTheFailureCallbackAsItsExceptionType() {
        prefs.saveTerminalCredentials(Auth("access-2", "refresh-2"), "T1")
        lookup("404")
        assertEquals(2, results.size)
        assertEquals("No transaction, Check the RRN", (results[0] as LookupTransactionFailure.GeneralFailure).message)
        assertTrue(results[1] is NotFoundException)
        assertEquals(1, calls.size)
    }

    @Test
    fun qrStatusPollingStopsAtItsEndState() = runTest {
        prefs.saveTerminalCredentials(Auth("access-2", "refresh-2"), "T1")
        val events = mutableListOf<PollQrStatusUseCase.Event>()
        val outcome = PollQrStatusUseCase(ServerSwitcher.forTerminal(NetworkClientConfig(), prefs, "T1"))("q1") { events += it }
        assertTrue(outcome is PollQrStatusUseCase.Outcome.Completed)
        assertEquals(2, events.count { it is PollQrStatusUseCase.Event.StatusUpdated })
        assertEquals(3, calls.size)
    }
}
