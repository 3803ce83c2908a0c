/*
 * Models a Turkey transaction response for kotlinx.serialization. The top level holds the
 * transaction's fields and a required list of events. Each event carries a receipt whose data
 * field is itself a JSON string. That string is not checked when the response is decoded; it is
 * parsed only when getReceiptData is called, using the file's own receiptJson instance. The
 * remaining nested types describe objects found inside that receipt payload, so a failure in any
 * of them shows up as a null receipt rather than a failed response.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Built once at file level and reused by every getReceiptData call rather than created per parse.
 * Unknown keys in a receipt payload are skipped, but a value of the wrong type for a declared key
 * still throws.
 */
private val receiptJson = Json { ignoreUnknownKeys = true }

/*
 * Response of a Turkey transaction: its main fields, their defaults, and the nested Event type.
 * This is the one built copy; TransactionResponseTurkey.2-.8 are older fragments of it (their
 * Event.Receipt, ReceiptDataTurkey field names, AmountAuthorized, Merchant, LocalizedText and
 * TransactionType are joined here) and stay out of the build.
 */
@Serializable
data class TransactionResponseTurkey(
    val id: String,
    val performance: List<Performance>? = null,
    @SerialName("cancel_reason")
    val cancelReason: String? = null,
    val status: String? = null,
    val currency: Currency? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("completed_at")
    val completedAt: String? = null,
    @SerialName("reference_id")
    val referenceId: String? = null,
    @SerialName("order_id")
    val orderId: String? = null,
    @SerialName("pin_required")
    val pinRequired: Boolean? = null,
    val card: Map<String, JsonElement> = emptyMap(),
    val events: List<Event> ,
    @SerialName("amount_other")
    val amountOther: String? = null,
) {
    /**
     * receipt and rrn have no defaults, so an event lacking either makes decoding of the whole
     * TransactionResponseTurkey fail. A missing status just stays null.
     */
    @Serializable
    data class Event(
        val receipt: Receipt,
        val rrn: String,
        val status: String? = null,
    ) {
        /**
         * data stays an opaque string during outer decoding, so a malformed payload does not break
         * the response. getReceiptData parses it again on every call and returns a new object each
         * time. For example, data {"pan":"1234","extra":1} yields a ReceiptDataTurkey with pan
         * "1234" and every other field null.
         */
        @Serializable
        data class Receipt(
            val standard: String,
            val id: String,
            val data: String // JSON string of ReceiptDataTurkey
        ) {
            // Returns null when data cannot be parsed as ReceiptDataTurkey
            fun getReceiptData(): ReceiptDataTurkey? {
                // Nested types such as Merchant and LocalizedText have required fields. A present
                // but incomplete nested object therefore throws here, and the whole receipt comes
                // back null, not just that field.
                return try {
                    // Keys that ReceiptDataTurkey does not declare are ignored. Missing
                    // keys are fine because every field has a default.
                    receiptJson.decodeFromString(ReceiptDataTurkey.serializer(), data)
                } catch (e: Exception) {
                    // Catching Exception makes malformed JSON and type mismatches look the same
                    // to the caller: a null result.
                    null
                }
            }
        }

        /**
         * Every field is nullable with a null default, so a payload of {} decodes to an object of
         * all nulls. JSON keys are matched against the SerialName strings, not the property names.
         * Renaming a property keeps the wire format, but editing a SerialName changes which key is
         * read.
         */
        @Serializable
        data class ReceiptDataTurkey(
            val id: String? = null,
            val pan: String? = null,
            val tid: String? = null,
            val type: String? = null,
            val date: String? = null,
            val time: String? = null,
            @SerialName("card_type")
            val cardType: String? = null,
            val currency: Currency? = null,
            val merchant: Merchant? = null,
            @SerialName("pin_used")
            val pinUsed: LocalizedText? = null,
            @SerialName("pan_suffix")
            val panSuffix: String? = null,
            @SerialName("acquirer_id")
            val acquirerId: String? = null,
            @SerialName("action_code")
            val actionCode: String? = null,
            @SerialName("card_scheme")
            val cardScheme: String? = null,
            @SerialName("card_domain")
            val cardDomain: String? = null,
            @SerialName("is_approved")
            val isApproved: Boolean? = null,
            @SerialName("batch_number")
            val batchNumber: String? = null,
            @SerialName("acquirer_name")
            val acquirerName: String? = null,
            @SerialName("approval_code")
            val approvalCode: String? = null,
            @SerialName("serial_number")
            val serialNumber: String? = null,
            @SerialName("bank_reference")
            val bankReference: String? = null,
            @SerialName("device_details")
            val deviceDetails: String? = null,
            @SerialName("status_message")
            val statusMessage: LocalizedText? = null,
            @SerialName("card_expiration")
            val cardExpiration: String? = null,
            @SerialName("transaction_code")
            val transactionCode: String? = null,
            @SerialName("transaction_type")
            val transactionType: TransactionType? = null,
            @SerialName("transaction_uuid")
            val transactionUuid: String? = null,
            @SerialName("amount_authorized")
            val amountAuthorized: AmountAuthorized? = null,
            @SerialName("transaction_number")
            val transactionNumber: String? = null,
            @SerialName("action_code_message")
            val actionCodeMessage: LocalizedText? = null,
            @SerialName("card_scheme_sponsor")
            val cardSchemeSponsor: String? = null,
            @SerialName("transaction_details")
            val transactionDetails: LocalizedText? = null,
            @SerialName("application_cryptogram")
            val applicationCryptogram: String? = null,
            @SerialName("application_identifier")
            val applicationIdentifier: String? = null,
            @SerialName("payment_account_reference")
            val paymentAccountReference: String? = null,
            @SerialName("system_trace_audit_number")
            val systemTraceAuditNumber: String? = null,
            @SerialName("retrieval_reference_number")
            val retrievalReferenceNumber: String? = null,
            @SerialName("cryptogram_information_data")
            val cryptogramInformationData: String? = null,
            @SerialName("pos_software_version_number")
            val posSoftwareVersionNumber: String? = null,
            @SerialName("qr_code")
            val qrCode: String? = null,
            @SerialName("transaction_state_information")
            val transactionStateInformation: String? = null,
            @SerialName("cardholader_verfication_result")
            val cardholderVerificationResult: String? = null,
            @SerialName("reply_message")
            val replyMessage: String? = null,
            @SerialName("reply_message_explanation")
            val replyMessageExplanation: String? = null,
            @SerialName("installment_amount")
            val installmentAmount: String? = null,
            @SerialName("installments_count")
            val installmentsCount: String? = null,
            @SerialName("installment_calculation")
            val installmentCalculation: String? = null
        )

        /**
         * Authorized amount entry: a localized label paired with a value.
         */
        @Serializable
        data class AmountAuthorized (
            @SerialName("label")
            val label: LocalizedText,
            @SerialName("value")
            val value: String
        )

        /**
         * All three fields are required. If merchant is absent or explicitly null, it decodes to
         * null. If it is an object missing any of id, name or address, the entire receipt decode
         * fails.
         */
        @Serializable
        data class Merchant(
            val id: String, val name: String,
            val address: String
        )

        /**
         * Used for several receipt texts and inside AmountAuthorized and TransactionType. Both
         * languages must be present; an object with only one of them makes getReceiptData return
         * null.
         */
        @Serializable
        data class LocalizedText(val english: String, val turkish: String)

        /**
         * Both id and the localized name are required. A transaction_type object missing either
         * one fails the whole receipt decode, in the same way as Merchant.
         */
        @Serializable
        data class TransactionType(val id: String, val name: LocalizedText)
    }
}
