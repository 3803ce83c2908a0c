/*
 * Drives the plugin without a Flutter engine: a local backend stub serves the SDK, and Robolectric
 * supplies the Activity and a network with internet. A MethodChannel subclass prints each event
 * sent back. Calls go straight to the plugin's onMethodCall. The main looper is pumped until each
 * answer arrives. The order is fixed: base URL, SDK build, log-in, then the terminal is set on the
 * provider before any method call.
 */
package com.example.flutter_terminal_sdk

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.example.flutter_terminal_sdk.common.TerminalSdkPlugin
import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.weldaria.stub.backend.BackendStub
import io.weldaria.terminalsdk.SdkEnvironment
import io.weldaria.terminalsdk.Terminal
import io.weldaria.terminalsdk.TerminalSDK
import io.weldaria.terminalsdk.data.dto.Country
import io.weldaria.terminalsdk.listeners.JWTLoginListener
import io.weldaria.terminalsdk.listeners.failures.JWTLoginFailure
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import java.time.Duration
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The Flutter host's part, as a short example: it builds the SDK against the payment backend's
 * stand-in, logs in with the terminal JWT its server handed out, makes the bridge's channel with
 * the dispatcher as its handler, and makes a few method calls the way the Dart side would,
 * printing each answer and every event sent back.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {

    @Test
    fun run() {
        val backend = BackendStub()
        // Must precede building TerminalSDK, since every client takes its base URL from this
        // setting and fails while it is unset.
        NetworkClientConfig.apiBaseUrl = backend.start()
        // Registers terminal 10000001 for a user; loginJwt below asks for a JWT for the same
        // terminal number.
        backend.addTerminal(backend.addUser("Sara", "sara@example.com", "+966500000001"), "10000001", "Front desk")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The shadowed active network reports NET_CAPABILITY_INTERNET, so code reading its
        // capabilities sees internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)

        // The Dart side: here it only prints the events it receives.
        val channel = object : MethodChannel("flutter_terminal_sdk") {
            override fun invokeMethod(method: String, arguments: Any?) = println("event  $method $arguments")
        }
        val provider = TerminalSdkProvider(activity, channel)
        val plugin = TerminalSdkPlugin(provider)
        // The plugin handles calls on the same channel it sends its events through.
        channel.setMethodCallHandler(plugin)

        provider.terminalSdk = TerminalSDK.Builder().activity(activity).environment(SdkEnvironment.SANDBOX)
            .country(Country.SA).googleCloudProjectNumber(1L).build()
        var terminal: Terminal? = null
        // The log-in answers asynchronously, so terminal stays null until idle pumps the looper.
        provider.terminalSdk.jwtLogin(backend.loginJwt("10000001"), object : JWTLoginListener {
            override fun onJWTLoginSuccess(terminal_: Terminal) { terminal = terminal_ }
            override fun onJWTLoginFailure(jwtLoginFailure: JWTLoginFailure) = println("log-in failed: $jwtLoginFailure")
        })
        // Advances the main looper 50 ms of Robolectric time per step, sleeping 5 ms of real time
        // so background threads can answer. It stops when the condition holds or after 10 s of
        // wall time, and returns silently on timeout.
        fun idle(until: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!until() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
            }
        }
        idle { terminal != null }
        provider.currentTerminal = terminal
        // If the log-in failed or timed out, terminal is still null and !! throws here.
        val uuid = terminal!!.terminalUUID

        // Sends one MethodCall with the named arguments and waits until success or notImplemented
        // is called.
        fun call(method: String, vararg arguments: Pair<String, Any?>) {
            var answered = false
            plugin.onMethodCall(MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
                override fun success(result: Any?) { answered = true; println("answer $method -> $result") }
                override fun notImplemented() { answered = true; println("answer $method -> not implemented") }
            })
            idle { answered }
        }

        // One random id names the QR intent for generateQrCode, markQrPaid and qrStatus, so all
        // three refer to the same payment.
        val intent = UUID.randomUUID().toString()
        call("initialize")
        call("isWifiEnable")
        call("isTerminalReady", "terminalUUID" to uuid)
        call("generateQrCode", "uuid" to uuid, "id" to intent, "amount" to 2500)
        // Marking the intent paid between generation and the status query lets qrStatus report a
        // paid QR.
        backend.markQrPaid(intent)
        call("qrStatus", "uuid" to uuid, "transactionId" to intent)
        call("createProduct", "terminalUUID" to uuid, "paramsJson" to """{"name":"Tea","description":"Green","price":12.5,"isVatExcluded":false}""")
        call("purchaseWithQR", "uuid" to uuid, "id" to "intent-2")
        call("disconnectTerminal")
        // Clearing the shared static base URL after stopping the backend keeps later tests from
        // building clients against a stopped server.
        backend.shutdown()
        NetworkClientConfig.apiBaseUrl = null
    }
}
