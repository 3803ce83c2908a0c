/*
 * Serializable error body holding an optional status code and optional MobileError.
 */
package io.weldaria.terminalsdk.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MobileErrorResponse(
    val statusCode: Int? = null,
    val message: MobileError? = null
)
