package com.example.flutter_terminal_sdk.common

import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.NativeErrorPayload
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import io.weldaria.terminalsdk.data.dto.LocalizationField
import io.weldaria.terminalsdk.data.dto.MessageError
import io.weldaria.terminalsdk.data.dto.MessageErrorLevel
import io.weldaria.terminalsdk.data.dto.MessageErrorSource
import io.weldaria.terminalsdk.utils.WeldariaException
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the bridge's answers rest on: reading Dart's arguments and turning failures into payloads. */
class BridgeRulesTest {

    @Test
    fun argsFilterReadsDartNumbersAndGivesNullOnMissingOrMismatchedValues() {
        // Dart sends small ints as Int and large ones as Long; both are read as Long or Int.
        val args = ArgsFilter(mapOf("amount" to 1500, "big" to 5_000_000_000L, "lat" to 24, "long" to 46.7))
        assertEquals(1500L, args.getLong("amount"))
        assertEquals(5_000_000_000L, args.getLong("big"))
        assertEquals(1500, args.getInt("amount"))
        // No conversion between kinds: an int where a double is read (or a number read as text) is null.
        assertNull(args.getDouble("lat"))
        assertEquals(46.7, args.getDouble("long")!!, 0.0)
        assertNull(args.getString("amount"))
        assertNull(args.getBoolean("missing"))
        assertNull(ArgsFilter(null).getString("uuid"))
    }

    @Test
    fun sdkExceptionGivesItsCodeTextAndLocalizedTexts() {
        Locale.setDefault(Locale.ENGLISH)
        val messageError = MessageError(
            code_text = "terminal_busy",
            code = 7100,
            error = LocalizationField("الجهاز مشغول", "Terminal busy"),
            solution = LocalizationField(null, "Try again later"),
            level = MessageErrorLevel.LOW,
            source = MessageErrorSource("ويلداريا", "WeldaRia", "#000000"),
        )
        val failure = WeldariaException.local("raw text", messageError)

        val payload = NativeErrorPayload.fromFailure("PURCHASE_FAILED", failure)
        assertEquals("terminal_busy", payload["type"])
        assertEquals("Terminal busy", payload["message"])
        assertEquals(mapOf("arabic" to "الجهاز مشغول", "english" to "Terminal busy"), payload["localizedMessage"])
        val detail = payload["detail"] as Map<*, *>
        assertEquals("raw text", detail["technicalMessage"])
        assertEquals(7100, (detail["messageError"] as Map<*, *>)["type"])

        // Under an Arabic locale the Arabic text is tried first.
        Locale.setDefault(Locale("ar"))
        try {
            assertEquals("الجهاز مشغول", ResponseHandler.eventMessage(failure))
        } finally {
            Locale.setDefault(Locale.ENGLISH)
        }
    }

    @Test
    fun otherFailuresAndMessageFallbacks() {
        // A plain exception: its class name is the type, an explicit message wins once trimmed.
        val plain = NativeErrorPayload.fromFailure("CANCEL_FAILED", IllegalStateException("boom"), "  stopped  ")
        assertEquals("IllegalStateException", plain["type"])
        assertEquals("stopped", plain["message"])
        // No failure at all: the code stands for both.
        val none = NativeErrorPayload.fromFailure("CANCEL_FAILED", null)
        assertEquals("CANCEL_FAILED", none["type"])
        assertEquals("CANCEL_FAILED failed", none["message"])
        assertFalse(none.containsKey("detail"))
        // A blank native type falls back to the code; details become "detail".
        val bridge = NativeErrorPayload.fromBridge("NO_ACTIVITY", "Activity reference is null", " ", mapOf("a" to 1, "b" to null))
        assertEquals("NO_ACTIVITY", bridge["type"])
        assertEquals(mapOf("a" to 1), bridge["detail"])

        // The answer carries the code at top level and in the nested payload; the failure's own
        // message comes before the fallback.
        val answer = ResponseHandler.errorFromFailure("DISCONNECT_TERMINAL_FAILED", RuntimeException("socket closed"), "Failed to disconnect")
        assertEquals("error", answer["status"])
        assertEquals("DISCONNECT_TERMINAL_FAILED", answer["code"])
        assertEquals("socket closed", answer["message"])
        assertEquals("DISCONNECT_TERMINAL_FAILED", (answer["nativeError"] as Map<*, *>)["type"])
    }
}
