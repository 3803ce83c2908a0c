package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/**
 * Represents an item in transaction details
 * @property label Localized details item label
 * @property total Formatted total amount for this item
 * @property count Number of items in this category
 */
@Serializable
data class DetailItem(
    val label: LanguageContent,
    val total: String,
    val count: Int
)
