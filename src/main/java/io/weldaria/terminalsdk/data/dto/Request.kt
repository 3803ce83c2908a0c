/*
 * Serializable payload with an optional user and request id, each defaulting to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Request(
    var user: String? = null,
    var requestId: String? = null
)
