/*
 * Serializable pairing of a required card envelope with a nullable PIN envelope, serialized under
 * their snake_case property names.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReaderEnvelope(
    val card_envelope: CardEnvelope,
    val pin_envelope: PinEnvelope?
)
