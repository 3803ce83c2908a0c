/*
 * Looks up a terminal by UUID and hands a JSON parameter string to its shareInvoice method through
 * CashierReflectionInvoker. The checks run in order: UUID, paramsJson, host activity, then
 * terminal. The first check that fails sends one error map to the callback and returns, so later
 * steps never see a null. Once all checks pass, the terminal, method name, JSON, failure code and
 * callback go to the invoker, which reports the outcome.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import timber.log.Timber

class ShareInvoiceOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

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
                    "shareInvoice requires paramsJson"
                )
            )
            return
        }

        // The terminal lookup below needs an activity, so a missing activity is reported with the
        // same TERMINAL_NOT_FOUND code and message as a missing terminal.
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
        // If getTerminalSdk returns null, the whole expression is null, so a missing SDK and an
        // unknown UUID both end up in the same error branch.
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

        Timber.tag("ShareInvoiceOperation").d("Sharing invoice")
        // The response callback is passed on rather than called here, so success and
        // SHARE_INVOICE_FAILURE results come from the invoker.
        CashierReflectionInvoker.invokeWithJsonParam(
            terminal,
            "shareInvoice",
            paramsJson,
            "SHARE_INVOICE_FAILURE",
            response
        )
    }
}
