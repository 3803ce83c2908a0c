/*
 * Serializable merchant name and address, each kept as a LocalizationField.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class TerminalProfileMerchant(
    val name: LocalizationField,
    val address: LocalizationField
)
