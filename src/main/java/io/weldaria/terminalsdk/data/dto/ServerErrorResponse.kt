/*
 * Error body holding a numeric status code and lists of messages keyed by string.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ServerErrorResponse(
    val statusCode: Int,
    val message: Map<String, List<String>>,
)
