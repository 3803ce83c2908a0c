/*
 * Serializable pair of an optional JWT (null when absent from JSON) and a required public key.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginSdkData(
    val jwt: String? = null,
    val publicKey: String
)
