/*
 * Reads the NFC status from the provider, logs it, and returns it as the payload of a success
 * response. This path never sends an error, and the filter is not used.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import timber.log.Timber

class IsNfcEnableOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val isNfcEnabled = provider.isNfcEnabled
        Timber.d("Nfc: $isNfcEnabled")
        response(
            ResponseHandler.success(
                "Get NFC status successfully", isNfcEnabled
            )
        )
    }
}
