package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/**
 * Represents currency information
 * @property code The currency code (e.g., "USD")
 * @property decimals The number of decimal places
 * @property name The full name of the currency
 * @property number The numeric code for the currency
 */
@Serializable
data class CurrencyDto(
    val code: String?,
    val decimals: Int?,
    val name: String?,
    val number: String?
)
