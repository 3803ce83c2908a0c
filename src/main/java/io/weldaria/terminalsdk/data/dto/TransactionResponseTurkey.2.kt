/*
 * Models a transaction response for kotlinx.serialization, where an event's receipt carries its
 * details as a second JSON document inside a string field. Decoding the outer response leaves that
 * string as text. Calling getReceiptData on a Receipt parses it on demand into ReceiptDataTurkey.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class TransactionResponseTurkey {
    /**
     * The null default lets a response with no id key still decode.
     */
    private val id: String? = null
    private val currency: Currency? = null

    @Serializable
    class Event {
        /**
         * The null default lets an event with no receipt decode. A receipt that is present must
         * still carry all three Receipt fields.
         */
        private val receipt: Receipt? = null

        /**
         * Receipt fields have no defaults, so a receipt object missing standard, id or data makes
         * decoding of the enclosing Event fail.
         */
        @Serializable
        data class Receipt(
            val standard: String,
            val id: String,
            val data: String // JSON string of ReceiptDataTurkey
        ) {
            // Returns null when data cannot be parsed as ReceiptDataTurkey
            fun getReceiptData(): ReceiptDataTurkey? {
                // Nothing is cached, so each call parses data again.
                return try {
                    // The default Json instance rejects keys it does not know. Malformed text and
                    // an extra key such as "foo" both throw here and end up as null.
                    Json.decodeFromString(ReceiptDataTurkey.serializer(), data)
                } catch (e: Exception) {
                    // The exception is dropped, so a caller cannot tell malformed JSON from a
                    // shape mismatch.
                    null
                }
            }
        }

        @Serializable
        data class ReceiptDataTurkey(
            val id: String? = null,
            val pan: String? = null,
            val tid: String? = null,
            val type: String? = null,
            val date: String? = null,
            val time: String? = null,
            val cardType: String? = null,
            val currency: Currency? = null,
            val merchant: Merchant? = null,
            val pinUsed: LocalizedText? = null,
            val panSuffix: String? = null,
            val acquirerId: String? = null,
            val actionCode: String? = null,
            val cardScheme: String? = null,
            val cardDomain: String? = null,
            val isApproved: Boolean? = null,
            val batchNumber: String? = null,
            val acquirerName: String? = null,
            val approvalCode: String? = null,
            val serialNumber: String? = null,
            val bankReference: String? = null,
            val deviceDetails: String? = null,
            val statusMessage: LocalizedText? = null,
            val cardExpiration: String? = null,
            val transactionCode: String? = null,
            val transactionType: TransactionType? = null,
            val transactionUuid: String? = null,
            val amountAuthorized: AmountAuthorized? = null,
            val transactionNumber: String? = null,
            val actionCodeMessage: LocalizedText? = null,
            val cardSchemeSponsor: String? = null,
            val transactionDetails: LocalizedText? = null,
            val applicationCryptogram: String? = null,
            val applicationIdentifier: String? = null,
            val paymentAccountReference: String? = null,
            val systemTraceAuditNumber: String? = null,
            val retrievalReferenceNumber: String? = null,
            val cryptogramInformationData: String? = null,
            val posSoftwareVersionNumber: String? = null,
            val qrCode: String? = null,
            val transactionStateInformation: String? = null,
            val cardholderVerificationResult: String? = null,
            val replyMessage: String? = null,
            val replyMessageExplanation: String? = null,
            val installmentAmount: String? = null,
            val installmentsCount: String? = null,
            val installmentCalculation: String? = null
        )
    }
}
