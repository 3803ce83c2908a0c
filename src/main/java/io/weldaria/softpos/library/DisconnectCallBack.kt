package io.weldaria.softpos.library

import io.weldaria.softpos.utils.WeldaRiaError

/**
 * Callback interface for receiving the result of a disconnect operation.
 */
interface DisconnectCallBack {

    /**
     * Called when the disconnect operation is successful.
     */
    fun onSuccess()

    /**
     * Called when the disconnect operation fails.
     *
     * @param error An error information of type [WeldaRiaError] that describes the reason for the failure.
     */
    fun onFailure(error: WeldaRiaError)
}
