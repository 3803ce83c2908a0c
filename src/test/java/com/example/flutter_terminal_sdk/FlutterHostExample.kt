package com.example.flutter_terminal_sdk

import android.app.Activity
import android.os.Looper
import com.example.flutter_terminal_sdk.common.TerminalSdkPlugin
import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Flutter host's part, as a short example: it makes the bridge's channel, sets the dispatcher as
 * its handler, and makes a few method calls the way the Dart side would, printing each answer and
 * every event sent back.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The Dart side: here it only prints the events it receives.
        val channel = object : MethodChannel("flutter_terminal_sdk") {
            override fun invokeMethod(method: String, arguments: Any?) = println("event  $method $arguments")
        }
        val plugin = TerminalSdkPlugin(TerminalSdkProvider(activity, channel))
        channel.setMethodCallHandler(plugin)

        fun call(method: String, arguments: Map<String, Any?>? = null) {
            plugin.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = println("answer $method -> $result")
                override fun notImplemented() = println("answer $method -> not implemented")
            })
            shadowOf(Looper.getMainLooper()).idle()
        }

        call("initialize")
        call("isNfcEnable")
        call("isWifiEnable")
        call("requestPermissions")
        call("purchaseWithQR", mapOf("uuid" to "terminal-1", "id" to "intent-1"))
        call("disconnectTerminal")
    }
}
