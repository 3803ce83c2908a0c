package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.Terminal
import io.weldaria.terminalsdk.listeners.failures.ConnectTerminalFailure

/**
 *  connectTerminal closure
 *  Reports the connected terminal, or a [ConnectTerminalFailure] when the terminal
 *  cannot be initialized or connected
 */
interface ConnectTerminalListener : WeldariaExceptionCallback {
    /**
     * Called when the terminal is connected successfully.
     *
     * @param terminal The connected terminal.
     */
    fun onConnectTerminalSuccess(terminal: Terminal)

    /**
     * Called when the connection to the terminal fails.
     *
     * @param connectTerminalFailure [ConnectTerminalFailure] indicating the reason for the failure.
     */
    fun onConnectTerminalFailure(connectTerminalFailure: ConnectTerminalFailure)
}
