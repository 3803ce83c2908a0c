/*
 * Cancels an in-progress card read on a terminal. It resolves the terminal UUID, the activity and
 * the terminal from the provider, stopping with an error response at the first one missing. It
 * then calls cancelReading and reports either success or the caught exception.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import timber.log.Timber

class CancelReadingOperation(
    provider: TerminalSdkProvider
) : BaseOperation(provider) {
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        // An explicit terminalUUID argument wins; otherwise the provider's connected terminal is
        // used.
        val terminalUUID =
            filter.getString("terminalUUID")
                ?: provider.getConnectedTerminalUUID()
                ?: return response(
                    ResponseHandler.error("MISSING_terminalUUID", "terminal uuid is required")
                )

        val activity = provider.getActivity() ?: return response(
            ResponseHandler.error("NO_ACTIVITY", "Activity reference is null")
        )

        val terminal = provider.getTerminalSdk()?.getTerminal(activity, terminalUUID)
            ?: return response(
                ResponseHandler.error("INVALID_TERMINAL", "No terminal found for UUID: $terminalUUID")
            )

        try {
            terminal.cancelReading()
            response(ResponseHandler.success("Reading cancelled", mapOf("responseType" to "CancelReading")))
        }catch (e: Exception){
            Timber.tag("CancelReadingOperation").e("Cancel reading failed: ${e.message}")
            // Failures are logged, then reported with code CANCEL_READING_FAILED instead of
            // propagating to the caller.
            response(ResponseHandler.errorFromFailure("CANCEL_READING_FAILED", e, fallbackMessage = "Failed to cancel reading"))
        }

    }
}
