/*
 * Describes the JSON shape of a payment transaction response for decoding with
 * kotlinx.serialization: a top-level status and trace id wrap one Event, which carries the amount,
 * an authorization flag, a multilingual ClientMessage and a ReceiptDataTurkey. Property names
 * serve verbatim as JSON keys, so snake_case names must match the payload exactly.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/**
 * None of the three properties has a default, so a payload missing event, status or trace_back_id
 * fails to decode.
 */
@Serializable
data class TransactionResponseTurkey(
    val event: Event,
    val status: String,
    val trace_back_id: String
) {
    @Serializable
    data class Event(
        val client_message: ClientMessage,
        val amount: Long,
        val authorized: Boolean,
        val id: String,
        val type: String,
        val receipt_data: ReceiptDataTurkey
    ) {

        /**
         * Every field defaults to null, so any receipt key absent from the payload decodes as null
         * instead of failing; nested property types must themselves be serializable.
         */
        @Serializable
        data class ReceiptDataTurkey (
val acquirerReferenceData: String?=null,
val applicationIdentifier: String?=null,
val applicationLabel: String?=null,
val authorizationCode: String?=null,
val datetime: String?=null,
val issuer: String?=null,
val rrn: String?=null,
val arabicCurrency: Currency?=null,
val arabicMerchant: Merchant?=null,
val arabicMerchantAddress: LocalizedText?=null,
val arabicTerminalId: String?=null ,
val arc: String?=null,
val armExpireDate : String? =null,
val armPastTxFlag: String?=null ,
val cardExpDate: String?=null,
val armExpired: Boolean?=null,
val end: String? =null,
val englishArc: String?=null,
val englishCardExpDate: String? =null,
val englishCurrency: String?=null,
val englishTerminalId: String?=null,
val foreignCurrency: String? =null,
val englishArcHeader: LocalizedText?=null,
val localCurrency: String?=null,
val pan: String? =null,
val transactionType: TransactionType?=null,
val preferredLangMsg: String?=null,
val amountAuthorized: AmountAuthorized?=null,
val responseCode: String?=null,
val englishMerchantAddress: LocalizedText? =null,
val seqNo: String?=null,
val preferredLangMsgKey: LocalizedText?=null,
val tagData: String?=null,
val tlvData: String?=null,
val transactionId: String?=null,
val transactionReferenceNumber: String?=null,
val transactionDateTime: String?=null,
val entryMode: String?=null,
val cardScheme: String?=null,
val verificationMethod: String?=null,
val statusMessage: String?=null,
val batchNumber: String?=null,
val terminalVersion: String?=null,
val kernelVersion: String?=null,
val applicationCryptogram: String?=null,
val cryptogramInformationData: String?=null,
val terminalVerificationResults: String?=null
)
    }

    /**
     * Fields are nullable but have no defaults, so under default Json settings each key must be
     * present, though its value may be null.
     */
    @Serializable
    data class ClientMessage(
        val key: String?,
        val en: String?,
        val ar: String?,
        val tr: String?
    )
}
