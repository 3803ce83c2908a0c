package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.DataCenterStatus

/**
 * checkConnectivity closure
 * @param results list of [DataCenterStatus]
 */
interface CheckConnectivityListener : WeldariaExceptionCallback {
    /**
     * There is no separate failure callback here. Handle an empty results list too.
     */
    fun onConnectivityChecked(
        results: List<DataCenterStatus>
    )
}
