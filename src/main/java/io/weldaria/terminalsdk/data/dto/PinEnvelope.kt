/*
 * Serializable PIN payload holding a type, a key id, encrypted data and an optional encrypted key
 * envelope.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PinEnvelope(
    val type: String,
    val key_id: String,
    val data_envelope: EncryptedData,
    val key_envelope: EncryptedData?
)
