/*
 * Checks the refund arguments, picks a terminal, starts a QR refund on it and answers the caller
 * at once with a requestId. Later refund events come in through an anonymous listener. Each
 * callback turns its SDK object or error into a map and hands it to sendQrEvent. sendQrEvent posts
 * a qrRefundEvent call on the main looper, tagged with that same requestId. The response callback
 * is used only for the start result, so the Flutter side must match later events by requestId.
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
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrRefundListener
import io.weldaria.terminalsdk.listeners.failures.QrRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import java.util.UUID
import timber.log.Timber

/** Starts a QR refund and forwards its events over the method channel. */
class QrRefundOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
  /**
   * One Gson instance is shared by serialize for every event of this operation.
   */
  private val gson = Gson()

  override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
    // A missing intentId ends the run before any terminal lookup. The response callback is called
    // once with an error and run returns.
    val intentId = filter.getString("intentId")
    if (intentId == null) {
      response(ResponseHandler.error("MISSING_INTENT_ID", "intentId is required"))
      return
    }
    // Both spellings of the key are accepted, and the first non-null one wins.
    val originalIntentId =
      filter.getString("originalIntentId")
        ?: filter.getString("originalIntentID")
    if (originalIntentId == null) {
      response(ResponseHandler.error("MISSING_ORIGINAL_INTENT_ID", "originalIntentId is required"))
      return
    }

    // A blank or whitespace-only requestId counts as absent and is replaced by a random UUID. This
    // way every event carries a non-empty id that the caller also gets back in the start response.
    val requestId =
      filter.getString("requestId")?.trim()?.takeIf { it.isNotEmpty() }
        ?: UUID.randomUUID().toString()
    // amount stays null when absent or blank, and that selects the qrRefund overload without an
    // amount below.
    val amount = filter.getString("amount")?.trim()?.takeIf { it.isNotEmpty() }
    val uuid =
      filter.getString("uuid") ?: filter.getString("terminalUUID")

    // With a uuid, the lookup needs both an activity and an SDK. If either is null, or getTerminal
    // returns null, the current terminal is used instead. Any exception thrown while resolving
    // ends the run with TERMINAL_NOT_FOUND.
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
      object : QrRefundListener {
        override fun onQrRefundQrCodeGenerated(qrCode: GeneratedQRCode) {
          sendQrEvent(requestId, "onQrRefundQrCodeGenerated", null, serialize(qrCode))
        }

        override fun onQrRefundSuccess(qrStatusResponse: QrStatusResponse) {
          sendQrEvent(requestId, "onQrRefundSuccess", null, serialize(qrStatusResponse))
        }

        override fun onQrRefundFailure(failure: QrRefundFailure) {
          // The when lists only GeneralFailure, and a null message falls back to a fixed text.
          val message =
            when (failure) {
              is QrRefundFailure.GeneralFailure -> failure.message ?: "QR refund failed"
            }
          val error = ResponseHandler.errorFromFailure("QR_REFUND_FAILURE", failure, message)
          // The event message prefers the message stored in the error map built by
          // ResponseHandler. The whole error map is sent as data.
          sendQrEvent(
            requestId,
            "onQrRefundFailure",
            error["message"] as? String ?: message,
            error
          )
        }

        // SDK exceptions go out under the same onQrRefundFailure event type as refund failures, so
        // the Flutter side handles a single failure type.
        override fun onWeldariaException(weldaRiaException: WeldariaException) {
          val message = weldaRiaException.message ?: "QR refund failed"
          val error =
            ResponseHandler.errorFromFailure("QR_REFUND_FAILURE", weldaRiaException, message)
          sendQrEvent(
            requestId,
            "onQrRefundFailure",
            error["message"] as? String ?: "QR refund failed",
            error
          )
        }
      }

    // The success response only means that qrRefund returned without throwing. The actual outcome
    // arrives later through the listener events.
    try {
      if (amount != null) {
        terminal.qrRefund(originalIntentId, intentId, amount, listener)
      } else {
        terminal.qrRefund(originalIntentId, intentId, listener)
      }
      response(
        ResponseHandler.success(
          "QR refund started",
          mapOf(
            "requestId" to requestId,
            "responseType" to "QrRefund"
          )
        )
      )
    } catch (e: Exception) {
      Timber.tag("QrRefundOperation").e(e, "QR refund failed")
      response(
        ResponseHandler.errorFromFailure("QR_REFUND_FAILED", e, e.message ?: "QR refund failed")
      )
    }
  }

  /**
   * Round-trips the object through JSON so the channel receives nested maps, lists and primitives
   * instead of SDK objects. Gson decodes untyped JSON numbers as Double, so an integer field 5
   * arrives as 5.0.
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
    // Keys are added only for non-null values, so the QR-code and success events carry no message
    // key.
    message?.let { payload["message"] = it }
    data?.let { payload["data"] = it }

    try {
      // Flutter method channel calls belong on the main thread, so the call is posted there. The
      // catch covers only creating the Handler and posting, because invokeMethod runs later on the
      // looper.
      Handler(Looper.getMainLooper()).post {
        provider.methodChannel.invokeMethod("qrRefundEvent", payload)
      }
    } catch (exception: Exception) {
      Timber.e(exception, "Failed to send qrRefundEvent: $type for requestId: $requestId with error: ${exception.message}")
    }
  }
}
