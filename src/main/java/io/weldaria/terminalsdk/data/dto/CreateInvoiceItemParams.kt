/*
 * Serializable invoice line item whose name and unit price use snake_case JSON keys.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateInvoiceItemParams(
    @SerialName("item_name") val itemName: String,
    val quantity: Double,
    @SerialName("unit_price") val unitPrice: Double
)
