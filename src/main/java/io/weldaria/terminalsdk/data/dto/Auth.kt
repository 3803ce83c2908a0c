/*
 * Holds an access token and a refresh token; the snake_case property names are the serialized
 * field names.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Auth(
    val access_token: String,
    val refresh_token: String
)
