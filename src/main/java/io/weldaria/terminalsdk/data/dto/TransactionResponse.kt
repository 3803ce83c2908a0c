package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One transaction of an intent (the items of IntentDetails.transactions): its status, its EMV
 * response data and its events, each with the receipt the backend built.
 */
@Serializable
data class TransactionResponse(
    val id: String,
    // Statuses other than the two below decode as null (statusAwareJson coerces unknown values).
    val status: Status? = null,
    @SerialName("emv_data")
    val emvData: String? = null,
    val events: List<Event>? = null,
) {
    @Serializable(with = StatusSerializer::class)
    enum class Status { APPROVED, DECLINED }

    internal object StatusSerializer : kotlinx.serialization.KSerializer<Status> by TransactionResponseStatusCachedSerializerDelegate()

    /** The EMV data (issuer response) of this transaction, if the backend sent any. */
    fun resolveEmvData(): String? = emvData

    @Serializable
    data class Event(
        val rrn: String? = null,
        val type: String? = null,
        val receipt: Receipt? = null,
    ) {
        /**
         * data keeps the receipt as raw JSON of the scheme named by standard; getMadaReceipt
         * parses it again on every call and throws if it doesn't fit.
         */
        @Serializable
        data class Receipt(
            val standard: String,
            val id: String,
            val data: String,
        ) {
            fun getMadaReceipt(): ReceiptData = json.decodeFromString(ReceiptData.serializer(), data)
        }

        /** A MADA receipt, as rendered by ReceiptData.toImage. */
        @Serializable
        data class ReceiptData(
            @SerialName("start_date") val startDate: String,
            @SerialName("start_time") val startTime: String,
            @SerialName("end_date") val endDate: String,
            @SerialName("end_time") val endTime: String,
            @SerialName("card_scheme_sponsor") val cardSchemeSponsor: String,
            val merchant: Merchant,
            @SerialName("terminal_id") val terminalId: String,
            @SerialName("system_trace_audit_number") val systemTraceAuditNumber: String,
            @SerialName("pos_software_version") val posSoftwareVersion: String,
            @SerialName("retrieval_reference_number") val retrievalReferenceNumber: String,
            @SerialName("card_scheme") val cardScheme: CardScheme,
            @SerialName("transaction_type") val transactionType: TransactionType,
            val pan: String,
            @SerialName("card_expiration") val cardExpiration: String,
            @SerialName("status_message") val statusMessage: LanguageContent,
            @SerialName("verification_method") val verificationMethod: LanguageContent,
            @SerialName("approval_code") val approvalCode: ApprovalCode? = null,
            @SerialName("amount_authorized") val amountAuthorized: LabelValue<String>,
            @SerialName("thanks_message") val thanksMessage: LanguageContent,
            @SerialName("save_receipt_message") val saveReceiptMessage: LanguageContent,
            @SerialName("receipt_line_one") val receiptLineOne: LanguageContent,
            @SerialName("receipt_line_two") val receiptLineTwo: LanguageContent,
            @SerialName("entry_mode") val entryMode: String,
            @SerialName("action_code") val actionCode: String,
            @SerialName("application_identifier") val applicationIdentifier: String,
            @SerialName("terminal_verification_result") val terminalVerificationResult: String,
            @SerialName("transaction_state_information") val transactionStateInformation: String,
            @SerialName("cardholder_verification_result") val cardholderVerificationResult: String,
            @SerialName("cryptogram_information_data") val cryptogramInformationData: String,
            @SerialName("application_cryptogram") val applicationCryptogram: String,
            @SerialName("kernel_id") val kernelId: String,
            @SerialName("payment_account_reference") val paymentAccountReference: String? = null,
            @SerialName("pan_suffix") val panSuffix: String? = null,
        )
    }
}
