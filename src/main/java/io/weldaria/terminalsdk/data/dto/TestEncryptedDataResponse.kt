/*
 * Serializable response with encrypted data (field encrypted_data) and an IV; key and signature
 * may be null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TestEncryptedDataResponse(

    @SerialName("encrypted_data") val encryptedData: String,
    val iv: String,
    val key: String?,
    val signature: String?
)
