package io.weldaria.terminalsdk.listeners

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.data.dto.TerminalConfig

/**
 * Unlike most listeners here, failure arrives as a raw WeldaRiaError from the softpos utils
 * package, not as a dedicated failure type.
 */
interface GetTerminalConfigListener : WeldariaExceptionCallback  {
    /**
     * Called when the terminal configuration is successfully retrieved.
     * @param terminalConfig The terminal's configuration details.
     */
    fun onGetTerminalConfigSuccess(terminalConfig: TerminalConfig)

    /**
     * Called when the configuration retrieval fails.
     * @param error The error object containing details about the failure.
     */
    fun onGetTerminalConfigFailure(error: WeldaRiaError)
}
