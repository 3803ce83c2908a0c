/*
 * Decodes a transaction lookup reply; the JSON "uuid" key fills transaction_uuid, which stays null
 * when absent.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionLookupResponse
(
    @SerialName("uuid")
    val transaction_uuid : String ?=null
)
