/*
 * Answers an initialize request with a fixed success response. The run method ignores the filter
 * and reads no provider state.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler

class InitializeOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        response(ResponseHandler.success("SDK Initialized"))
    }
}
