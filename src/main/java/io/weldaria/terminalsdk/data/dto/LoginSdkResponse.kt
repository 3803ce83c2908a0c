package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both auth fields are required; transactionAuth is read from JSON key "transaction_auth". The
 * terminal is the one the log-in JWT was issued for.
 */
@Serializable
data class LoginSdkResponse(
    val auth: Auth,
    @SerialName("transaction_auth")
    val transactionAuth: Auth,
    val terminal: TerminalResponse
)
