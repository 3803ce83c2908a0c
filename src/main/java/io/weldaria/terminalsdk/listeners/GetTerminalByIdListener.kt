package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.TerminalConnection
import io.weldaria.terminalsdk.listeners.failures.GetTerminalByIdFailure

/**
 * Listener for handling fetch terminal by ID result.
 */
interface GetTerminalByIdListener : WeldariaExceptionCallback {

    /**
     * Called when the terminal is fetched successfully.
     *
     * @param terminalConnection The fetched terminal information.
     */
    fun onGetTerminalSuccess(terminalConnection: TerminalConnection)

    /**
     * Called when fetching the terminal fails.
     *
     * @param getTerminalByIdFailure The reason for the failure, provided via [GetTerminalByIdFailure].
     */
    fun onGetTerminalFailure(getTerminalByIdFailure: GetTerminalByIdFailure)
}
