/*
 * Serializable receipt-sharing payload: required transaction uuid, optional null-default mobile
 * and email.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ShareReceipt(
    val mobile: String? = null,
    val email: String? = null,
    val transaction_uuid: String
)
