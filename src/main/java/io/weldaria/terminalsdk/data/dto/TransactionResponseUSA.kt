/*
 * Models a transaction response for decoding with kotlinx.serialization, nesting card, events,
 * per-event receipts and performance entries under one transaction id. At the top level only id is
 * required; other absent keys fall back to null, false or empty lists. Inside each event the
 * receipt and most receipt-data fields have no defaults, so a response decodes only when every
 * event carries a complete receipt.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * USA-specific transaction response.
 */
@Serializable
data class TransactionResponseUSA(
    val id: String,
    val status: String? = null,
    
    @SerialName("amount_other")
    val amountOther: String? = null,
    
    val currency: Currency? = null,
    
    @SerialName("created_at")
    val createdAt: String? = null,
    
    @SerialName("completed_at")
    val completedAt: String? = null,
    
    @SerialName("pin_required")
    val pinRequired: Boolean = false,
    
    val card: Card? = null,
    val events: List<Event> = emptyList(),
    val performance: List<Performance> = emptyList()
) {
    /**
     * Both fields are nullable with defaults, so a card object with missing keys still decodes,
     * unlike CardInfo, which requires brand code, pan and exp.
     */
    @Serializable
    data class Card(
        val pan: String? = null,
        val exp: String? = null
    )

    /**
     * Receipt has no default, so an event object without a receipt key makes decoding of the whole
     * response fail.
     */
    @Serializable
    data class Event(
        val rrn: String? = null,
        val stan: String? = null,
        val type: String? = null,
        val status: String? = null,
        val receipt: Receipt
    ) {
        /**
         * The type property is read from and written to the JSON key "standard", not "type".
         */
        @Serializable
        data class Receipt(
            @SerialName("standard")
            val type: String,
            val id: String,
            val data: ReceiptDataUSA
        )

        /**
         * Only token, tokenizationId and qrCode may be absent; any other missing key, or a JSON
         * null in a non-null field, fails decoding.
         */
        @Serializable
        data class ReceiptDataUSA(
            @SerialName("transaction_uuid")
            val transactionUuid: String,
            
            @SerialName("supported_languages")
            val supportedLanguages: List<String>,
            
            @SerialName("receipt_type")
            val receiptType: String,
            val status: String,
            
            @SerialName("auth_code")
            val authCode: String,
            
            @SerialName("action_code")
            val actionCode: String,
            
            val amount: String,
            
            @SerialName("amount_authorized")
            val amountAuthorized: AmountAuthorized,
            
            val currency: Currency,
            val stan: String,
            val rrn: String,
            val tid: String,
            
            @SerialName("start_at")
            val startAt: String,
            
            @SerialName("end_at")
            val endAt: String,
            
            val version: String,
            val token: String? = null,
            
            @SerialName("tokenization_id")
            val tokenizationId: String? = null,
            
            val card: CardInfo,
            val merchant: MerchantInfo,
            val meta: List<MetaData>,
            
            @SerialName("qr_code")
            val qrCode: String? = null
        )

        /**
         * Both fields are optional, so an empty object decodes with label and value as null.
         */
        @Serializable
        data class AmountAuthorized(
            val label: LocalizationField? = null,
            val value: String? = null
        )

        /**
         * Only panSuffix may be omitted.
         */
        @Serializable
        data class CardInfo(
            @SerialName("brand_code")
            val brandCode: String,
            val pan: String,
            val exp: String,
            
            @SerialName("pan_suffix")
            val panSuffix: String? = null
        )

        /**
         * Name and address are required; phone, mcc and bank may be absent.
         */
        @Serializable
        data class MerchantInfo(
            val id: String,
            val name: LocalizationFieldUSA,
            val address: LocalizationFieldUSA,
            val phone: String? = null,
            val mcc: String? = null,
            val bank: BankInfo? = null
        )

        /**
         * Maps the JSON keys "ar" and "en"; a missing key yields an empty string instead of
         * failing.
         */
        @Serializable
        data class LocalizationFieldUSA(
            @SerialName("ar")
            val arabic: String = "",
            @SerialName("en")
            val english: String = ""
        )

        /**
         * When bank is present, both its id and name must be supplied.
         */
        @Serializable
        data class BankInfo(
            val id: String,
            val name: LocalizationFieldUSA
        )

        /**
         * Kept as a list, so entries keep JSON order and repeated keys are not merged.
         */
        @Serializable
        data class MetaData(
            val key: String,
            val value: String
        )
    }
}
