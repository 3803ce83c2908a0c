/*
 * Holds a card-payment receipt decoded from JSON with kotlinx.serialization, where @SerialName
 * maps the snake_case keys to Kotlin properties. It nests other DTOs for the authorized amount,
 * currency, card and merchant, and reuses the event metadata type from TransactionResponseUSA.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only meta has a default, so decoding throws if any other key is absent, while a missing meta
 * becomes an empty list. The amount arrives as a string, not a number.
 */
@Serializable
data class MepsReceipt(
    @SerialName("batch_number") val batchNumber: String,
    @SerialName("transaction_uuid") val transactionUuid: String,
    @SerialName("supported_languages") val supportedLanguages: List<String>,
    @SerialName("receipt_type") val receiptType: String,
    @SerialName("status") val status: String,
    @SerialName("auth_code") val authCode: String,
    @SerialName("action_code") val actionCode: String,
    @SerialName("invoice_number") val invoiceNumber: String,
    @SerialName("amount") val amount: String,
    @SerialName("amount_authorized") val amountAuthorized: AuthorizedAmountDto,
    @SerialName("currency") val currency: Currency,
    @SerialName("stan") val stan: String,
    @SerialName("rrn") val rrn: String,
    @SerialName("tid") val tid: String,
    @SerialName("start_at") val startAt: String,
    @SerialName("end_at") val endAt: String,
    @SerialName("version") val version: String,
    @SerialName("card") val card: CardDetailsDto,
    @SerialName("merchant") val merchant: MerchantDtoMeps,
    @SerialName("meta") val meta: List<TransactionResponseUSA.Event.MetaData> = emptyList(),
    @SerialName("qr_code") val qrCode:  String
)
