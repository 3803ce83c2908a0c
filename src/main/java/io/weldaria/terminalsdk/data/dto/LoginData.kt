/*
 * Carries login input: a required code, optional mobile and email, and a device token serialized
 * as device_token.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JvmOverloads gives Java callers constructors that leave out the defaulted fields.
 */
@Serializable
data class LoginData @JvmOverloads constructor(
    val mobile: String? = null,
    val email: String? = null,
    val code: String,
    @SerialName("device_token")
    val deviceToken: String? = null,
)
