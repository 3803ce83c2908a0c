/*
 * Supplies a TransactionServiceApi built for the given network client configuration settings.
 */
package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.utils.NetworkClientConfig

internal interface ITransactionNetwork {
    fun getTransactionServiceApi(networkClientConfig: NetworkClientConfig): TransactionServiceApi
}
