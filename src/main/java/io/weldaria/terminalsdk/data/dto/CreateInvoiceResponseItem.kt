/*
 * Maps one response item's snake_case JSON keys onto Kotlin properties via kotlinx.serialization.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No relation between quantity, unit price and the totals is checked; each number is decoded
 * independently.
 */
@Serializable
data class CreateInvoiceResponseItem(
    @SerialName("item_name")     val itemName: String,
    @SerialName("unit_price")    val unitPrice: Double,
    @SerialName("quantity")      val quantity : Double,
    @SerialName("total_price")   val totalPrice: Double,
    @SerialName("vat")           val vat: Double,
    @SerialName("net_total")     val netTotal: Double,
)
