/*
 * Holds a bank's optional id and its required localized name, so decoding fails if name is
 * missing.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class POSLineBankInfo(
    val id: String? = null,
    val name: POSLineLocalizedText
)
