/*
 * Serializable request pairing a reader envelope with an optional location that defaults to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RoutingRequest(
    val envelope: ReaderEnvelope,
    val location: Location? = null
)
