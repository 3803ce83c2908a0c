/*
 * Checks the dispatcher's answers that need neither a backend nor a connected terminal: device
 * flags, the permission request, unknown methods, and the error codes for missing or unusable
 * arguments. Every call goes through onMethodCall to a provider holding only the Robolectric
 * activity and a channel that records events instead of sending them. The last test asserts that
 * none of these answers sent an event.
 */
package com.example.flutter_terminal_sdk.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Method calls as the Flutter app makes them, through the dispatcher, with no terminal connected. */
@RunWith(RobolectricTestRunner::class)
class TerminalSdkPluginTest {
    private val events = mutableListOf<Pair<String, Any?>>()
    private val channel = object : MethodChannel("flutter_terminal_sdk") {
        override fun invokeMethod(method: String, arguments: Any?) {
            events += method to arguments
        }
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The provider gets no SDK and no terminal, so operations that need one answer with error
     * codes.
     */
    private val plugin = TerminalSdkPlugin(TerminalSdkProvider(activity, channel))

    /**
     * Idles the main looper once after the call and returns whatever answer has arrived by then,
     * or null if none has. notImplemented is recorded as that string.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): Any? {
        var answer: Any? = null
        plugin.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    private fun code(answer: Any?) = (answer as Map<*, *>)["code"]

    @Test
    fun flagOperationsAnswerFromTheDevice() {
        assertEquals("SDK Initialized", (call("initialize") as Map<*, *>)["message"])
        assertEquals(false, (call("isNfcEnable") as Map<*, *>)["data"])
        (activity.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
        assertEquals(false, (call("isWifiEnable") as Map<*, *>)["data"])
        assertEquals("success", (call("requestPermissions") as Map<*, *>)["status"])
        val request = shadowOf(activity).lastRequestedPermission
        // The permission request uses code 1001, and its first permission is fine location.
        assertEquals(1001, request.requestCode)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        assertEquals("notImplemented", call("noSuchMethod"))
    }

    @Test
    fun missingArgumentsAreAnsweredWithTheirCodes() {
        // The arguments are checked in order: uuid, then id, then amount, and the answer carries
        // the code for the first one missing. The exact spellings, including MISSING_id and
        // MISSING_terminalUUID, are asserted as they are.
        assertEquals("MISSING_UUID", code(call("purchaseWithQR", mapOf("id" to "i-1", "amount" to "100"))))
        assertEquals("MISSING_id", code(call("purchaseWithQR", mapOf("uuid" to "t-1"))))
        assertEquals("MISSING_AMOUNT", code(call("purchaseWithQR", mapOf("uuid" to "t-1", "id" to "i-1"))))
        assertEquals("MISSING_terminalUUID", code(call("isTerminalReady")))
        assertEquals("MISSING_REFUND_UUID", code(call("refundWithoutTap", mapOf("terminalUUID" to "t-1", "intentUUID" to "i-1"))))
        // A blank id counts as none; the alternative spelling is read.
        assertEquals("MISSING_ID", code(call("cancelTransaction", mapOf("id" to "  "))))
        // transactionUuid is accepted in place of id; with an id present, the missing terminal is
        // reported as NO_TERMINAL.
        assertEquals("NO_TERMINAL", code(call("cancelTransaction", mapOf("transactionUuid" to "tx-1"))))
        assertEquals("MISSING_TRANSACTION_ID", code(call("qrStatus", mapOf("uuid" to "t-1"))))
        assertEquals("TERMINAL_NOT_FOUND", code(call("qrStatus", mapOf("uuid" to "t-1", "transactionUuid" to "tx-1"))))
        // Operations that act on the connected terminal say none is.
        assertEquals("NO_TERMINAL", code(call("disconnectTerminal")))
        assertEquals("STOP_RECEIPT_VIA_NFC_SHARE_FAILED", code(call("stopReceiptViaNfcShare")))
        assertEquals("INVALID_USERS", code(call("getUsers")))
        // None of these failures sent any event toward Dart.
        assertEquals(emptyList<Any>(), events)
    }
}
