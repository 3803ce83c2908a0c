/*
 * Serializable login user data; only userUUID is mutable, nullable, and optional when decoding.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginUser(
    val name: String,
    val email: String,
    val mobile: String,
    var userUUID: String? = null
)
