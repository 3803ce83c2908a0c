package io.weldaria.softpos.library

import io.weldaria.softpos.utils.WeldaRiaError

/**
 * Callback interface for receiving the result of a link device operation.
 */
interface LinkDeviceCallBack {

    /**
     * Called when the linking operation is successful.
     *
     * @param terminalId The unique identifier of the linked terminal.
     */
    fun onSuccess(terminalId: String)

    /**
     * Called when the linking operation fails.
     *
     * @param error An error information of type [WeldaRiaError] that describes the reason for the failure.
     */
    fun onFailure(error: WeldaRiaError)
}
