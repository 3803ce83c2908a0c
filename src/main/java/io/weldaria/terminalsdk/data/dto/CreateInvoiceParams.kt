/*
 * Carries the parameters for creating an invoice as a kotlinx.serialization class, mapping three
 * properties to snake_case keys.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The last three properties are nullable and default to null, so callers may omit the paid amount
 * and both discount values.
 */
@Serializable
data class CreateInvoiceParams(
    val items: List<CreateInvoiceItemParams>,
    @SerialName("vat_percentage") val vatPercentage: Double,
    val type: String,
    @SerialName("paid_amount") val paidAmount: Double? = null,
    @SerialName("discount_percentage") val discountPercentage: Double? = null,
    val discount: Double? = null
)
