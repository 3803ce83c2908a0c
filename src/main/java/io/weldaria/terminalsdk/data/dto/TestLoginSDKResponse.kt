/*
 * Serializable login response holding two Auth values, the second read from the transaction_auth
 * field.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TestLoginSDKResponse(

    val auth: Auth,
    @SerialName("transaction_auth")
    val transactionAuth: Auth,
)
