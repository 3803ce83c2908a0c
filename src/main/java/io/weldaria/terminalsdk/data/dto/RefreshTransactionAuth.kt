/*
 * Internal wrapper whose transactionAuth property is serialized under the name auth rather than
 * its Kotlin name.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshTransactionAuth(
    @SerialName("auth")
    val transactionAuth: Auth,
)
