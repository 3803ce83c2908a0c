/*
 * Deletes one product on a terminal. It validates the terminal id and the product id, finds the
 * terminal through the provider, and hands the id as a plain string to CashierReflectionInvoker
 * under the method name deleteProduct. Any missing input reports a coded error and ends the run.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler

/** Deletes a product. params: [terminalUUID] and [productId] required. */
internal class DeleteProductOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val uuid = filter.getString("terminalUUID")
            ?: return response(ResponseHandler.error("MISSING_UUID", "Terminal uuid is required"))
        // Surrounding whitespace is trimmed and a blank id counts as missing, so "  " yields
        // MISSING_PRODUCT_ID while " 42 " is sent as "42".
        val productId = filter.getString("productId")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return response(ResponseHandler.error("MISSING_PRODUCT_ID", "productId is required"))
        val terminal = provider.activity?.let { provider.terminalSdk?.getTerminal(it, uuid) }
            ?: return response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal with uuid = $uuid = not found"))
        CashierReflectionInvoker.invokeWithStringParam(
            terminal, "deleteProduct", productId, "DELETE_PRODUCT_FAILURE", response
        )
    }
}
