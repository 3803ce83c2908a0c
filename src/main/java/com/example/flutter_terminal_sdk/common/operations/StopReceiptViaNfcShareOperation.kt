/*
 * Stops an NFC receipt share on the provider's current terminal, using the same call that runs
 * before an NFC receipt share or the share URL service starts.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler

class StopReceiptViaNfcShareOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        // No arguments are read from the filter. On success the map carries a responseType tag
        // instead of the started flag that the start operations return.
        try {
            provider.getCurrentTerminal().stopReceiptViaNfcShare()
            response(
                ResponseHandler.success(
                    "NFC receipt share stopped",
                    mapOf("responseType" to "StopReceiptViaNfcShare")
                )
            )
        } catch (e: Exception) {
            response(
                ResponseHandler.error(
                    "STOP_RECEIPT_VIA_NFC_SHARE_FAILED",
                    e.message ?: "Failed to stop NFC receipt share"
                )
            )
        }
    }
}
