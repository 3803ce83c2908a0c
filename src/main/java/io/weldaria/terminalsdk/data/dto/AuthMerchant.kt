/*
 * Serializable merchant record with LanguageContent name and address.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthMerchant (
    val name: LanguageContent,
    val address: LanguageContent,
)
