/*
 * Describes the JSON payload of a transaction result as kotlinx.serialization data classes. The
 * top-level record keeps amounts and identifiers as strings and shares one Currency shape with its
 * nested Event, which may embed an Original breakdown. The generated serializers do the decoding,
 * filling each property from the JSON key of the same name, and nothing here validates values.
 * SlipDataBaseResponse is a generic name/code envelope whose payload type the caller picks.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/**
 * None of these properties has a default, so with a default Json instance every key must be
 * present, even for nullable types; a missing key fails decoding rather than yielding null.
 */
@Serializable
data class TransactionResponseTurkey(
    val id: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String?,
    val status: String,
    val amount: String,
    val currency: Currency,
    val originalTransactionId: String?,
    val tipAmount: String?,
    val originalAmount: String?,
    val paymentInstrumentNumber: String,
    val paymentInstrumentType: String,
    val reference: String,
    val transactionState: String,
    val errorMessage: String?,
    val additionalDetails: AdditionalDetails?,
    val terminal: String,
    val event: Event
) {

    /**
     * Fields come in three groups: non-null ones need a value, nullable ones without defaults must
     * be present but may be null, and the last four default to null, so with default Json settings
     * their keys may be left out.
     */
    @Serializable
    data class Event(
        val id: String,
        val sourceId: String,
        val sourceType: String,
        val userId: String,
        val merchantId: String,
        val payWithCardUuid: String,
        val createdBy: String,
        val approvedTime: String,
        val status: String,
        val amount: String,
        val currency: Currency,
        val original: Original?,
        val transactionId: String,
        val approvalCode: String,
        val additionalDetails: String,
        val referenceId: String,
        val cardType: String,
        val batchNumber: String,
        val tid: String,
        val serialNumber: String,
        val date: String,
        val time: String,
        val type: String,
        val pin: Boolean,
        val posSoftwareVersionNumber: String,

        val className: String?,
        val shift: String?,
        val operationName: String?,
        val balance: String?,
        val openBatchNumber: String?,
        val wasClean: Boolean?,
        val errorCode: String?,
        val errorMessage: String?,

        val result: String? = null,
        val message: String? = null,
        val cardSchemeSponsor: String? = null,
        val actionCodeMessage: String? = null
    ) {

        /**
         * Only isApproved is nullable, and no field has a default, so with default Json settings a
         * receipt that lacks any key, or has null for any field but isApproved, fails to decode.
         */
        @Serializable
        data class ReceiptDataTurkey(
            val id: String,
            val pan: String,
            val tid: String,
            val type: String,
            val date: String,
            val time: String,
            val cardType: String,
            val currency: Currency,
            val merchant: Merchant,
            val pinUsed: LocalizedText,
            val panSuffix: String,
            val acquirerId: String,
            val actionCode: String,
            val cardScheme: String,
            val cardDomain: String,
            val isApproved: Boolean?,
            val batchNumber: String,
            val acquirerName: String,
            val approvalCode: String,
            val serialNumber: String,
            val bankReference: String,
            val deviceDetails: String,
            val statusMessage: LocalizedText,
            val cardExpiration: String,
            val transactionCode: String,
            val transactionType: TransactionType,
            val transactionUuid: String,
            val amountAuthorized: AmountAuthorized,
            val transactionNumber: String,
            val actionCodeMessage: LocalizedText,
            val cardSchemeSponsor: String,
            val transactionDetails: LocalizedText,
            val applicationCryptogram: String,
            val applicationIdentifier: String,
            val paymentAccountReference: String,
            val systemTraceAuditNumber: String,
            val retrievalReferenceNumber: String,
            val cryptogramInformationData: String,
            val posSoftwareVersionNumber: String,
            val qrCode: String,
            val transactionStateInformation: String,
            val cardholderVerificationResult: String,
            val replyMessage: String,
            val replyMessageExplanation: String,
            val installmentAmount: String,
            val installmentsCount: String,
            val installmentCalculation: String
        )
    }

    /**
     * Both the top-level record and Event use this type; decimals stays a plain integer, and these
     * classes apply no conversion to the string amounts.
     */
    @Serializable
    data class Currency(
        val code: String,
        val decimals: Int,
        val numericCode: String
    )

    /**
     * tax may be null, but tipAmount and cashback must be non-null strings; none has a default, so
     * all three keys are required.
     */
    @Serializable
    data class Original(
        val tipAmount: String,
        val tax: String?,
        val cashback: String,
    )

    /**
     * The generated serializer takes the serializer for Data as a parameter, so callers supply it
     * when decoding; data may be null, but its key is still required.
     */
    @Serializable
    data class SlipDataBaseResponse<Data>(
        val name: String,
        val code: String,
        val data: Data?
    )

}
