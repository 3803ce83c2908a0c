/*
 * Resolves a terminal by UUID and hands a JSON parameter string to its shareReceipt method through
 * CashierReflectionInvoker. Validation runs UUID, then paramsJson, then activity, then terminal.
 * The first failure sends a single error map and returns. When every check passes, this method
 * sends no response itself and leaves that to the invoker.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler

class ShareReceiptOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val terminalUUID = filter.getString("terminalUUID")
        if (terminalUUID == null) {
            response(
                ResponseHandler.error(
                    "MISSING_UUID",
                    "Terminal uuid is required"
                )
            )
            return
        }

        val paramsJson = filter.getString("paramsJson")
        if (paramsJson == null) {
            response(
                ResponseHandler.error(
                    "INVALID_PARAMS",
                    "shareReceipt requires paramsJson"
                )
            )
            return
        }

        // Without an activity the terminal cannot be looked up, so this case shares the
        // TERMINAL_NOT_FOUND code and message with the missing-terminal case.
        val activity = provider.getActivity()
        if (activity == null) {
            response(
                ResponseHandler.error(
                    "TERMINAL_NOT_FOUND",
                    "Terminal with uuid = $terminalUUID = not found"
                )
            )
            return
        }
        // A null SDK makes this expression null and takes the same error path as an unknown UUID.
        val terminal = provider.getTerminalSdk()?.getTerminal(activity, terminalUUID)
        if (terminal == null) {
            response(
                ResponseHandler.error(
                    "TERMINAL_NOT_FOUND",
                    "Terminal with uuid = $terminalUUID = not found"
                )
            )
            return
        }

        // The callback goes to the invoker, which reports either the result or the
        // SHARE_RECEIPT_FAILURE error.
        CashierReflectionInvoker.invokeWithJsonParam(
            terminal,
            "shareReceipt",
            paramsJson,
            "SHARE_RECEIPT_FAILURE",
            response
        )
    }
}
