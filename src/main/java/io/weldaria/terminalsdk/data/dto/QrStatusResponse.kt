/*
 * Maps the JSON of a QR status check, keeping the raw status text and deriving a Status enum from
 * it; a nested Receipt carries a data string that is decoded into a POSLineReceipt only when read.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString

/**
 * Response from QR status endpoint
 */
@Serializable
data class QrStatusResponse(
    val id: String? = null,
    @SerialName("status") val statusRaw: String,
    val message: String? = null,
    @SerialName("auth_code") val authCode: String? = null,
    @SerialName("action_code") val actionCode: String? = null,
    val rrn: String? = null,
    val stan: String? = null,
    val amount: String? = null,
    @SerialName("qr_code") val qrCode: String? = null,
    @SerialName("transaction_id") val transactionId: String? = null,
    val receipt: Receipt? = null
) {
    // Derived from statusRaw; not part of the serialized form
    @Transient
    val status: Status? = Status.from(statusRaw)

    enum class Status {
        ENQUIRING,
        PROCESSING,
        COMPLETED,
        FAILED,
        EXPIRED;

        companion object {
            fun from(raw: String?): Status? {
                // Trimming and uppercasing make matching case-insensitive; null input gives null.
                val normalized = raw?.trim()?.uppercase() ?: return null
                // Enum names match first, then aliases, so "declined" and "error" both become
                // FAILED; unknown words give null while statusRaw keeps the text.
                return values().firstOrNull { it.name == normalized } ?: when (normalized) {
                    "PENDING" -> ENQUIRING
                    "CLAIMED" -> PROCESSING
                    "APPROVED" -> COMPLETED
                    "DECLINED" -> FAILED
                    "ERROR" -> FAILED
                    else -> null
                }
            }
        }
    }

    @Serializable
    data class Receipt(
        val id: String? = null,
        val standard: String,
        val data: String
    ) {
        /**
         * Decodes data on every read with no caching, so malformed JSON throws here, not when the
         * response is parsed.
         */
        val POSLineReceipt: POSLineReceipt
            get() = json.decodeFromString<POSLineReceipt>(data)
    }
}
