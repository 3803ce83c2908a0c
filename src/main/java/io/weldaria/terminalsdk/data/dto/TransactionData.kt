/*
 * Holds one transaction record decoded from JSON with kotlinx.serialization; the SerialName
 * annotations map snake_case keys onto the camelCase properties, and nested types carry the card,
 * currency, merchant and authorized amount.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a missing key decodes as null and an empty object yields an
 * all-null instance; amount, startAt and endAt stay raw strings and are not parsed here.
 */
@Serializable
data class TransactionData(
    val rrn: String? = null,
    val tid: String? = null,
    val card: CardInfo? = null,
    val meta: List<MetaInfo>? = null,
    val stan: String? = null,
    val amount: String? = null,
    @SerialName("end_at")
    val endAt: String? = null,
    val status: String? = null,
    val version: String? = null,
    val currency: Currency? = null,
    val merchant: MerchantUSA? = null,
    @SerialName("start_at")
    val startAt: String? = null,
    @SerialName("auth_code")
    val authCode: String? = null,
    @SerialName("action_code")
    val actionCode: String? = null,
    @SerialName("receipt_type")
    val receiptType: String? = null,
    @SerialName("amount_authorized")
    val amountAuthorized: Amount? = null,
    @SerialName("supported_languages")
    val supportedLanguages: List<String>? = null,
    @SerialName("transaction_uuid")
    val transactionUuid: String? = null
)
