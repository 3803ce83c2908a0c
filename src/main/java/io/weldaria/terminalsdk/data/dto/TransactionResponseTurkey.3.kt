/*
 * Models a transaction response for kotlinx.serialization: the outer class holds an identifier and
 * currency, and Event only encloses ReceiptDataTurkey, a flat receipt record. Every property is
 * nullable with a null default, so a payload that omits any key still decodes and the missing
 * fields stay null. Currency, Merchant, LocalizedText and the other referenced types must be
 * serializable for the generated serializers to compile.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/**
 * The generated serializer includes private body properties because they have backing fields;
 * under default Json settings, properties still equal to their null default are left out when
 * encoding.
 */
@Serializable
class TransactionResponseTurkey {
    /**
     * Both fields are private and no member reads them, so decoded id and currency values cannot
     * be reached from outside this class.
     */
    private val id: String? = null
    private val currency: Currency? = null

    /**
     * Event declares no properties of its own, so Json encodes it as an empty object.
     */
    @Serializable
    class Event {
        // Property order defines the serial element indices.
        @Serializable
        class ReceiptDataTurkey(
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
