/*
 * Holds an optional OTP reply message, which decodes to null when the field is absent.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class OtpResponse(
    val message: String? = null
)
