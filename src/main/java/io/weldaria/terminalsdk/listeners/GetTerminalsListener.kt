package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.TerminalConnection
import io.weldaria.terminalsdk.data.dto.Pagination
import io.weldaria.terminalsdk.listeners.failures.GetTerminalsFailure

/**
 * Listener for handling fetch terminal list result.
 */
interface GetTerminalsListener : WeldariaExceptionCallback {

    /**
     * Called when the terminal list is fetched successfully.
     *
     * @param terminalsConnection The fetched terminal list information
     * @param pagination The paging info
     */
    fun onGetTerminalsSuccess(terminalsConnection: List<TerminalConnection>, pagination: Pagination?)

    /**
     * Called when fetching the terminal list fails.
     *
     * @param getTerminalsFailure The reason for the failure, provided via [GetTerminalsFailure].
     */
    fun onGetTerminalsFailure(getTerminalsFailure: GetTerminalsFailure)
}
