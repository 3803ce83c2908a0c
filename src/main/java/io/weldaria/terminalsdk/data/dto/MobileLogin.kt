/*
 * Serializable login payload holding one required mobile number string.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class MobileLogin(
    val mobile: String
)
