/*
 * Every field defaults to null, so JSON missing any key still decodes, and the payload stays a
 * plain string rather than a typed object.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptUSA (
    val id: String?=null,
    val standard: String?=null,
    @SerialName("operation_type") val operationType: String?=null,
    @SerialName("transaction_uuid") val transactionUuid: String?=null,
    val data: String?=null
)
