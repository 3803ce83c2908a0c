/*
 * Serializable holder pairing a nullable Payload and Request, each defaulting to a new instance.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class SseEvent(
    var payload: Payload? = Payload(),
    var request: Request? = Request()
)
