/*
 * Reports whether Wi-Fi is on by asking the provider and sending its result back through the
 * success response; filter is not read.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import timber.log.Timber

/**
 * Checks if Wi-Fi is enabled on the Android device.
 */
class IsWifiEnableOperation(provider: TerminalSdkProvider ) : BaseOperation(provider) {

    override fun run(
        filter: ArgsFilter,
        response: (Map<String, Any?>) -> Unit
    ) {
        val isEnabled = provider.isWifiEnabled()
        Timber.d("Wifi: $isEnabled")

        // The result is passed directly as the success payload, not wrapped in a map.
        response(ResponseHandler.success("Get Wifi status successfully",isEnabled))
    }
}
