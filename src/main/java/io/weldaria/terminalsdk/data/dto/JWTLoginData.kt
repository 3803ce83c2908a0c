/*
 * Serializable JWT with an optional device token, null by default and keyed device_token in JSON.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JWTLoginData @JvmOverloads constructor(
    val jwt: String,
    @SerialName("device_token") val deviceToken: String? = null
)
