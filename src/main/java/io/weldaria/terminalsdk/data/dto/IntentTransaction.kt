package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lightweight transaction data for intent handling
 */
@Serializable
data class IntentTransaction(
    val uuid: String,
    val pan: String?,
    val scheme: LanguageContent?,
    
    @SerialName("amount_authorized")
    val amountAuthorized: String?,
    
    val currency: CurrencyDto?,
    
    @SerialName("is_approved")
    val isApproved: Boolean?,
    
    @SerialName("is_reversed")
    val isReversed: Boolean?,
    
    @SerialName("retrieval_reference_number")
    val retrievalReferenceNumber: String?,
    
    @SerialName("customer_reference_number")
    val customerReferenceNumber: String?,
)
