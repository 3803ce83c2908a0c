/*
 * Base for operations that read inputs through an ArgsFilter and report result maps through a
 * response callback, sharing the SDK provider.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter

abstract class BaseOperation(protected val provider: TerminalSdkProvider) {
    abstract fun run(
        filter: ArgsFilter,
        response: (Map<String, Any?>) -> Unit
    )
}
