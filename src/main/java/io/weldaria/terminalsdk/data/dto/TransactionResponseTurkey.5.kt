/*
 * Declares kotlinx.serialization models for a transaction response and the receipt data nested
 * inside it. The outer class decodes only an id and a currency, and has no property of type Event,
 * so receipt data is never reached by decoding the outer class. Event carries no fields and only
 * groups ReceiptDataTurkey, which is a separate serializable class that has to be decoded on its
 * own. Every property is private, nullable and defaults to null. A key missing from the input
 * therefore decodes to null instead of failing. Whether unknown keys fail depends on the
 * configuration of the Json instance doing the decoding.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer reads and writes the private constructor properties directly.
 * Currency therefore has to be serializable itself for this class to compile.
 */
@Serializable
internal class TransactionResponseTurkey(
    private val id: String? = null,
    private val currency: Currency? = null,
) {
    /**
     * Event has an empty constructor, so it encodes as an empty object and decodes from any object
     * whose keys are all permitted by the decoder's unknown-key handling. Its nested class is
     * static, not inner, so ReceiptDataTurkey holds no reference to an Event instance.
     */
    @Serializable
    internal class Event (
    ) {
        @Serializable
        internal data class ReceiptDataTurkey(
            private val id: String? = null,
            private val pan: String? = null,
            private val tid: String? = null,
            private val type: String? = null,
            private val date: String? = null,
            private val time: String? = null,
            @SerialName("card_type")
            private val cardType: String? = null,
            private val currency: Currency? = null,
            private val merchant: Merchant? = null,
            @SerialName("pin_used")
            private val pinUsed: LocalizedText? = null,
            @SerialName("pan_suffix")
            private val panSuffix: String? = null,
            @SerialName("acquirer_id")
            private val acquirerId: String? = null,
            @SerialName("action_code")
            private val actionCode: String? = null,
            @SerialName("card_scheme")
            private val cardScheme: String? = null,
            @SerialName("card_domain")
            private val cardDomain: String? = null,
            @SerialName("is_approved")
            private val isApproved: Boolean? = null,
            @SerialName("batch_number")
            private val batchNumber: String? = null,
            @SerialName("acquirer_name")
            private val acquirerName: String? = null,
            @SerialName("approval_code")
            private val approvalCode: String? = null,
            @SerialName("serial_number")
            private val serialNumber: String? = null,
            @SerialName("bank_reference")
            private val bankReference: String? = null,
            @SerialName("device_details")
            private val deviceDetails: String? = null,
            @SerialName("status_message")
            private val statusMessage: LocalizedText? = null,
            @SerialName("card_expiration")
            private val cardExpiration: String? = null,
            @SerialName("transaction_code")
            private val transactionCode: String? = null,
            @SerialName("transaction_type")
            private val transactionType: TransactionType? = null,
            @SerialName("transaction_uuid")
            private val transactionUuid: String? = null,
            @SerialName("amount_authorized")
            private val amountAuthorized: AmountAuthorized? = null,
            @SerialName("transaction_number")
            private val transactionNumber: String? =null,
            @SerialName("action_code_message")
            private val actionCodeMessage: LocalizedText? = null,
            @SerialName("card_scheme_sponsor")
            private val cardSchemeSponsor: String? = null,
            @SerialName("transaction_details")
            private val transactionDetails: LocalizedText? = null,
            @SerialName("application_cryptogram")
            private val applicationCryptogram: String? = null,
            @SerialName("application_identifier")
            private val applicationIdentifier: String? = null,
            @SerialName("payment_account_reference")
            private val paymentAccountReference: String? = null,
            @SerialName("system_trace_audit_number")
            private val systemTraceAuditNumber: String? = null,
            @SerialName("retrieval_reference_number")
            private val retrievalReferenceNumber: String? = null,
            @SerialName("cryptogram_information_data")
            private val cryptogramInformationData: String? = null,
            @SerialName("pos_software_version_number")
            private val posSoftwareVersionNumber: String? = null,
            @SerialName("qr_code")
            private val qrCode: String? = null,
            @SerialName("transaction_state_information")
            private val transactionStateInformation: String? = null,
            @SerialName("cardholader_verfication_result")
            private val cardholderVerificationResult: String? = null,
            @SerialName("reply_message")
            private val replyMessage: String? = null,
            @SerialName("reply_message_explanation")
            private val replyMessageExplanation: String? = null,
            @SerialName("installment_amount")
            private val installmentAmount: String? = null,
            @SerialName("installments_count")
            private val installmentsCount: String? = null,
            @SerialName("installment_calculation")
            private val installmentCalculation: String? = null,
        )
    }
}
