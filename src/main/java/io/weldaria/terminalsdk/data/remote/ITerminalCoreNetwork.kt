/*
 * Supplies a PosServiceApi built from the given network client configuration.
 */
package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.utils.NetworkClientConfig

internal interface ITerminalCoreNetwork {
    fun getPosServiceApi(networkClientConfig: NetworkClientConfig): PosServiceApi
}
