/*
 * Serializable refund record pairing a reader envelope and optional location with refund and
 * record identifiers.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys refund_id and customer_reference_number map to camelCase properties; an absent
 * customer reference decodes as null.
 */
@Serializable
data class RefundTransaction(
    val envelope: ReaderEnvelope,
    val location: Location?,
    @SerialName("refund_id")
    val refundID: String,
    val id: String,
    @SerialName("customer_reference_number")
    val customerReferenceNumber: String? = null

)
