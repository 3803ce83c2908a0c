/*
 * Answers a readiness query for one terminal. It reads terminalUUID from the arguments, looks the
 * terminal up through the provider's SDK with the current activity, and replies through the
 * callback with either an error map or a success map. Each failure path calls response and
 * returns, so no later step runs after an error.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import timber.log.Timber

/**
 * Checks if the WeldaRia terminal is ready to process transactions.
 */
class IsTerminalReadyOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    override fun run(
        filter: ArgsFilter,
        response: (Map<String, Any?>) -> Unit
    ) {
        // A missing terminalUUID ends the run with MISSING_terminalUUID; the return inside run
        // exits the whole method, not just the block.
        val terminalUUID = filter.getString("terminalUUID") ?: run {
            response(
                ResponseHandler.error(
                    code = "MISSING_terminalUUID",
                    message = "Terminal uuid is required"
                )
            )
            return
        }

        val terminalInstance = try {
            // This is null when the activity or the SDK is absent, or when getTerminal returns
            // null, and that case is caught by the null check below rather than the catch.
            provider.activity?.let { provider.terminalSdk?.getTerminal(it, terminalUUID) }
        } catch (e: Exception) {
            // An exception from getTerminal is reported as INVALID_TERMINAL, keeping its own
            // message when it has one.
            response(
                ResponseHandler.error(
                    code = "INVALID_TERMINAL",
                    message = e.message ?: "No terminal found for UUID: $terminalUUID"
                )
            )
            return
        }

        if (terminalInstance == null) {
            response(
                ResponseHandler.error(
                    code = "INVALID_TERMINAL",
                    message = "No terminal found for UUID: $terminalUUID"
                )
            )
            return
        }

        Timber.tag("IsTerminalReadyOperation")
            .d("Checking if terminal is ready for UUID: $terminalUUID")

        // isTerminalReady is called only after a terminal was found, and its result goes under the
        // isReady key.
        response(ResponseHandler.success("Terminal readiness check", mapOf("isReady" to terminalInstance.isTerminalReady())))
    }
}
