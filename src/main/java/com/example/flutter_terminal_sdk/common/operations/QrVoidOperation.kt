/*
 * Checks the void arguments, builds an optional Location from coordinates, picks a terminal and
 * starts a QR void, answering the caller at once with a requestId. Later void events reach an
 * anonymous listener. The listener converts SDK objects and errors into maps with Gson or
 * ResponseHandler and passes them to sendQrEvent. sendQrEvent posts a qrVoidEvent call to the main
 * looper with the same requestId, so the Flutter side must match events by that id.
 */
package com.example.flutter_terminal_sdk.common.operations

import android.os.Handler
import android.os.Looper
import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrVoidListener
import io.weldaria.terminalsdk.listeners.failures.QrVoidFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import java.util.UUID
import timber.log.Timber

/** Starts a QR void and forwards its events over the method channel. */
class QrVoidOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
  /**
   * One Gson instance is shared by serialize for every void event.
   */
  private val gson = Gson()

  override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
    val intentId = filter.getString("intentId")
    if (intentId == null) {
      response(ResponseHandler.error("MISSING_INTENT_ID", "intentId is required"))
      return
    }
    // Both key spellings are accepted, and the first non-null one wins.
    val originalIntentId =
      filter.getString("originalIntentId")
        ?: filter.getString("originalIntentID")
    if (originalIntentId == null) {
      response(ResponseHandler.error("MISSING_ORIGINAL_INTENT_ID", "originalIntentId is required"))
      return
    }

    // A blank requestId counts as absent and is replaced by a random UUID, so events always carry
    // a non-empty id.
    val requestId =
      filter.getString("requestId")?.trim()?.takeIf { it.isNotEmpty() }
        ?: UUID.randomUUID().toString()
    // A Location is built only when both coordinates are present, and a single coordinate is
    // ignored. The constructor takes longitude first, so lat 24.7 and long 46.6 become
    // Location(46.6, 24.7, isFromMock).
    val lat = filter.getDouble("lat")
    val long = filter.getDouble("long")
    val isFromMock = filter.getBoolean("isLocationFromMock")
    val location =
      if (lat != null && long != null) {
        Location(long, lat, isFromMock)
      } else {
        null
      }
    val uuid =
      filter.getString("uuid") ?: filter.getString("terminalUUID")

    // With a uuid, the terminal comes from the SDK when both the activity and the SDK exist and
    // the lookup returns non-null. Otherwise the current terminal is used. Any exception while
    // resolving ends the run with TERMINAL_NOT_FOUND.
    val terminal =
      try {
        if (uuid != null) {
          provider.activity?.let { activity ->
            provider.terminalSdk?.getTerminal(activity, uuid) ?: provider.currentTerminal
          } ?: provider.currentTerminal
        } else {
          provider.currentTerminal
        }
      } catch (e: Exception) {
        response(ResponseHandler.errorFromFailure("TERMINAL_NOT_FOUND", e, "No connected terminal"))
        return
      }

    val listener =
      object : QrVoidListener {
        override fun onQrVoidQrCodeGenerated(qrCode: GeneratedQRCode) {
          sendQrEvent(requestId, "onQrVoidQrCodeGenerated", null, serialize(qrCode))
        }

        override fun onQrVoidSuccess(status: QrStatusResponse) {
          sendQrEvent(requestId, "onQrVoidSuccess", null, serialize(status))
        }

        override fun onQrVoidFailure(failure: QrVoidFailure) {
          // The when lists only GeneralFailure, and a null message falls back to a fixed text.
          val message =
            when (failure) {
              is QrVoidFailure.GeneralFailure -> failure.message ?: "QR void failed"
            }
          val error = ResponseHandler.errorFromFailure("QR_VOID_FAILURE", failure, message)
          // The event message prefers the message inside the error map built by ResponseHandler.
          // The whole map is sent as data.
          sendQrEvent(
            requestId,
            "onQrVoidFailure",
            error["message"] as? String ?: message,
            error
          )
        }

        // SDK exceptions are sent under the same onQrVoidFailure event type as void failures.
        override fun onWeldariaException(weldaRiaException: WeldariaException) {
          val message = weldaRiaException.message ?: "QR void failed"
          val error =
            ResponseHandler.errorFromFailure("QR_VOID_FAILURE", weldaRiaException, message)
          sendQrEvent(
            requestId,
            "onQrVoidFailure",
            error["message"] as? String ?: "QR void failed",
            error
          )
        }
      }

    // Here intentId comes before originalIntentId, the reverse of the order used in the refund
    // call. Without a location, the listener is passed by name, so the skipped parameters take
    // their defaults.
    try {
      if (location != null) {
        terminal.qrVoid(intentId, originalIntentId, location, listener)
      } else {
        terminal.qrVoid(intentId, originalIntentId, listener = listener)
      }
      // Success here means only that qrVoid returned without throwing. The outcome arrives later
      // as events.
      response(
        ResponseHandler.success(
          "QR void started",
          mapOf(
            "requestId" to requestId,
            "responseType" to "QrVoid"
          )
        )
      )
    } catch (e: Exception) {
      Timber.tag("QrVoidOperation").e(e, "QR void failed")
      response(
        ResponseHandler.errorFromFailure("QR_VOID_FAILED", e, e.message ?: "QR void failed")
      )
    }
  }

  /**
   * Round-trips the object through JSON so the channel gets plain maps, lists and primitives.
   * Untyped numbers come back as Double, so 5 becomes 5.0.
   */
  private fun serialize(value: Any): Map<String, Any?> {
    val values: Map<String, Any?> =
      gson.fromJson(gson.toJson(value), object : TypeToken<Map<String, Any?>>() {}.type)
    return values.toMutableMap()
  }

  private fun sendQrEvent(requestId: String, type: String, message: String?, data: Any?) {
    val payload =
      mutableMapOf<String, Any?>(
        "requestId" to requestId,
        "type" to type
      )
    // Only non-null values are added, so the QR-code and success events have no message key.
    message?.let { payload["message"] = it }
    data?.let { payload["data"] = it }

    try {
      // The channel call is posted to the main thread for Flutter. The catch covers only the
      // posting, since invokeMethod runs later on the looper.
      Handler(Looper.getMainLooper()).post {
        provider.methodChannel.invokeMethod("qrVoidEvent", payload)
      }
    } catch (exception: Exception) {
      Timber.e(exception, "Failed to send qrVoidEvent: $type for requestId: $requestId with error: ${exception.message}")
    }
  }
}
