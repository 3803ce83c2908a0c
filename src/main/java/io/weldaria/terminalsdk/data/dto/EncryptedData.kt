/*
 * Serializable holder for ciphertext and its IV, with an optional nullable auth_tag.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedData(
    val encrypted: String,
    val iv: String,
    val auth_tag: String?,
)
