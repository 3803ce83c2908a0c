/*
 * Serializable transaction type pairing a LanguageContent name with a string id.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class TransactionType(val name: LanguageContent, val id: String)
