/*
 * Holds a card transaction receipt decoded from or encoded to JSON by kotlinx.serialization, with
 * snake_case keys mapped through SerialName. Amount and timestamps stay as strings, and merchant
 * and metadata entries reuse nested event types.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only qrCode and supportedLanguages have defaults, so they may be absent from the JSON; a missing
 * key for any other property makes decoding fail.
 */
@Serializable
data class MepsTransactionReceiptDto(
    @SerialName("transaction_uuid")
    val transactionUuid: String,
    @SerialName("invoice_number")
    val invoiceNumber: String,
    @SerialName("batch_number")
    val batchNumber: String,
    val rrn: String,
    val tid: String,
    val card: MepsCardDto,
    val meta: List<TransactionResponseUSA.Event.MetaData>,
    val stan: String,
    val amount: String,
    @SerialName("end_at")
    val endAt: String,
    val status: String,
    val version: String,
    val currency: Currency,
    @SerialName("qr_code")
    val qrCode: String? = null,
    val merchant: TransactionResponseUSA.Event.MerchantInfo,
    @SerialName("start_at")
    val startAt: String,
    @SerialName("auth_code")
    val authCode: String,
    @SerialName("action_code")
    val actionCode: String,
    @SerialName("receipt_type")
    val receiptType: String,
    @SerialName("supported_languages")
    val supportedLanguages: List<String>? = null
)
