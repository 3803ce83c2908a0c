/*
 * Handles a create-product request for one terminal. It checks for terminalUUID and paramsJson in
 * that order, resolves the terminal through the provider, and hands the JSON to
 * CashierReflectionInvoker as the argument of createProduct. The first missing input is reported
 * as a coded error and stops the run.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler

/** Creates a new product. params: [terminalUUID] and [paramsJson] required. */
internal class CreateProductOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val uuid = filter.getString("terminalUUID")
            ?: return response(ResponseHandler.error("MISSING_UUID", "Terminal uuid is required"))
        val json = filter.getString("paramsJson")
            ?: return response(ResponseHandler.error("INVALID_PARAMS", "createProduct requires paramsJson"))
        val terminal = provider.activity?.let { provider.terminalSdk?.getTerminal(it, uuid) }
            ?: return response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal with uuid = $uuid = not found"))
        // The failure code CREATE_PRODUCT_FAILURE is handed to the invoker to use when the call
        // fails.
        CashierReflectionInvoker.invokeWithJsonParam(
            terminal, "createProduct", json, "CREATE_PRODUCT_FAILURE", response
        )
    }
}
