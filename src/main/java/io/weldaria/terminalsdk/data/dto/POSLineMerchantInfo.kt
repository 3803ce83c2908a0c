/*
 * Serializable merchant record; id, name and address are required, while mcc, bank and phone
 * default to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class POSLineMerchantInfo(
    val id: String,
    val mcc: String? = null,
    val bank: POSLineBankInfo? = null,
    val name: POSLineLocalizedText,
    val phone: String? = null,
    val address: POSLineLocalizedText
)
