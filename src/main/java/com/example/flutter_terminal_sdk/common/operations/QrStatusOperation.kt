/*
 * Looks up a terminal by its uuid and asks it for the status of one transaction. The answer goes
 * back only through the response callback. There is no fallback to the current terminal and no
 * event channel. Once the lookup succeeds, either a listener callback answers with the converted
 * status or an error, or a synchronous exception is answered in the catch.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrStatusListener
import io.weldaria.terminalsdk.listeners.failures.QrStatusFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import timber.log.Timber

/** Fetches QR code status. */
class QrStatusOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
  /**
   * Turns the SDK status object into a plain map for the success response.
   */
  private val gson = Gson()

  override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
    val uuid = filter.getString("uuid")
    if (uuid == null) {
      response(ResponseHandler.error("MISSING_UUID", "Terminal uuid is required"))
      return
    }

    // Four key names are tried in order, and the first non-null value becomes the transaction id.
    val transactionId =
      filter.getString("transactionId")
        ?: filter.getString("id")
        ?: filter.getString("transactionUUID")
        ?: filter.getString("transactionUuid")
    if (transactionId == null) {
      response(ResponseHandler.error("MISSING_TRANSACTION_ID", "transactionId is required"))
      return
    }

    // The lookup returns null when either the activity or the SDK is null.
    val terminal = provider.activity?.let { provider.terminalSdk?.getTerminal(it, uuid) }
    // This covers a missing SDK or activity, and a lookup that finds no terminal.
    if (terminal == null) {
      response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal with uuid = $uuid = not found"))
      return
    }

    // Errors thrown synchronously by qrStatus are answered here with QR_STATUS_FAILED. Failures
    // reported through the listener use QR_STATUS_FAILURE instead.
    try {
      terminal.qrStatus(
        transactionId,
        object : QrStatusListener {
          override fun onQrStatusSuccess(statusResponse: QrStatusResponse) {
            // The status object goes through a JSON round trip into an untyped Map, so its numbers
            // come back as Double (for example, 3 becomes 3.0).
            response(
              ResponseHandler.success(
                "QR status fetched",
                gson.fromJson(gson.toJson(statusResponse), object : TypeToken<Map<String, Any?>>() {}.type)
              )
            )
          }

          // Only a fixed fallback text is passed here. How the failure becomes the error map is
          // left to ResponseHandler.
          override fun onQrStatusFailure(failure: QrStatusFailure) {
            response(ResponseHandler.errorFromFailure("QR_STATUS_FAILURE", failure, "Failed to fetch QR status"))
          }

          override fun onWeldariaException(weldaRiaException: WeldariaException) {
            response(
              ResponseHandler.errorFromFailure("QR_STATUS_FAILURE", weldaRiaException, "Failed to fetch QR status")
            )
          }
        }
      )
    } catch (e: Exception) {
      Timber.tag("QrStatusOperation").e(e, "Failed to fetch QR status")
      response(
        ResponseHandler.errorFromFailure("QR_STATUS_FAILED", e, e.message ?: "Failed to fetch QR status")
      )
    }
  }
}
