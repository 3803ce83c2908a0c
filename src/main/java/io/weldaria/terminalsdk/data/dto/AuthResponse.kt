/*
 * Serializable response pairing a LoginUser with its Auth block.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse (
    val user: LoginUser,
    val auth: Auth,
)
