package io.weldaria.terminalsdk

import android.app.Activity
import android.os.Looper
import io.weldaria.softpos.reader_ui.ReaderCoreUI
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import io.weldaria.softpos.utils.Environment
import io.weldaria.stub.backend.BackendStub
import io.weldaria.terminalsdk.data.dto.Auth
import io.weldaria.terminalsdk.data.dto.Country
import io.weldaria.terminalsdk.data.dto.NetworkParams
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.UUID

/**
 * A connected Terminal against the payment backend's stand-in, and listeners that record every
 * callback as (method name, first argument).
 */
abstract class TerminalTestBase {
    protected val backend = BackendStub()
    protected val tid = "10000001"
    protected lateinit var activity: Activity
    protected lateinit var prefs: TerminalSharedPreferences
    protected lateinit var terminal: Terminal
    protected val calls: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

    @Before
    fun connect() {
        NetworkClientConfig.apiBaseUrl = backend.start()
        backend.addTerminal(backend.addUser("Sara", "sara@example.com", "+966500000001"), tid, "Front desk", country = "USA")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        terminal = newTerminal(Country.USA)
    }

    @After
    fun stop() {
        backend.shutdown()
        NetworkClientConfig.apiBaseUrl = null
    }

    /** A terminal of [country], linked the way the reader's link callback marks it ready. */
    protected fun newTerminal(country: Country): Terminal {
        prefs = TerminalSharedPreferences(activity)
        val (access, refresh) = backend.terminalTokens(tid)
        prefs.saveTerminalCredentials(Auth(access, refresh), tid)
        val readerCoreUI = ReaderCoreUI.Builder()
            .activity(activity)
            .environment(Environment.SANDBOX)
            .country(country.getCountry())
            .clientKeystore(0).clientKeystorePassword("")
            .trustKeystore(0).trustKeystorePassword("")
            .googleCloudProjectNumber(0L)
            .build()
        val t = Terminal(
            activity, tid, UUID.randomUUID().toString(),
            ServerSwitcher.forTerminal(NetworkClientConfig(activity), prefs, tid),
            NetworkParams(Environment.SANDBOX, country), prefs, readerCoreUI,
            null, null, SupportSecondDisplay.DEFAULT, PinPosition.PRIMARY, null, 80,
        )
        runBlocking { suspendCancellableCoroutine<Unit> { TerminalLinkDeviceCallback(it, t).onSuccess("profile-$tid") } }
        return t
    }

    /** The terminal a host gets from the SDK's JWT log-in: not linked, as provisioning can't finish on a JVM. */
    protected fun jwtLoginTerminal(): Terminal {
        TerminalSDK.Builder().activity(activity).googleCloudProjectNumber(1L).build().jwtLogin(backend.loginJwt(tid), rec())
        return take("onJWTLoginSuccess") as Terminal
    }

    protected fun newId() = UUID.randomUUID().toString()

    /** The backend stand-in's envelope of a tapped card, as the SDK sends it. */
    protected fun card(amount: Long, pinRequired: Boolean = false): ReaderEnvelope =
        Json.decodeFromString(ReaderEnvelope.serializer(), BackendStub.cardEnvelope(amount, pinRequired = pinRequired))

    /** A listener of type [T] that records its callbacks into [calls]. */
    protected inline fun <reified T : Any> rec(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
            when (m.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "rec"
                else -> { calls += m.name to args?.firstOrNull(); null }
            }
        } as T

    /** Runs the main looper until a callback named [name] arrives; returns its argument. */
    protected fun await(name: String, timeoutMs: Long = 10_000): Any? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            synchronized(calls) { calls.firstOrNull { it.first == name } }?.let { return it.second }
            Thread.sleep(5)
        }
        throw AssertionError("no $name in $calls")
    }

    /** Awaits [name], then clears the record. */
    protected fun take(name: String): Any? = await(name).also { settle(); calls.clear() }

    /** Lets posted callbacks run. */
    protected fun settle() {
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    protected fun assertNone(name: String) {
        settle()
        assertTrue("unexpected $name in $calls", calls.none { it.first == name })
    }
}
