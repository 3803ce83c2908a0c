/*
 * Describes a payment terminal's transaction receipt as a kotlinx serializable DTO. Each property
 * maps onto a snake_case JSON key through SerialName, and card, merchant, currency and meta
 * entries are held in nested types.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only transactionUuid has no default, so decoding JSON that lacks transaction_uuid fails, while
 * any other absent key becomes null or an empty list. Amount, fee and percentage values are typed
 * as strings. Stan is read through POSLineStringOrNumberSerializer, and emvData is private yet
 * still serialized.
 */
@Serializable
data class POSLineReceipt(
    @SerialName("transaction_uuid") val transactionUuid: String,
    @SerialName("supported_languages") val supportedLanguages: List<String> = emptyList(),
    @SerialName("receipt_type") val receiptType: String? = null,
    @SerialName("status") val status: String? = null,
    @SerialName("message") val message: String? = null,
    @SerialName("auth_code") val authCode: String? = null,
    @SerialName("action_code") val actionCode: String? = null,
    @SerialName("amount") val amount: String? = null,
    @SerialName("amount_authorized") val amountAuthorized: LabelField<String>? = null,
    @SerialName("currency") val currency: Currency? = null,
    @SerialName("stan") @Serializable(with = POSLineStringOrNumberSerializer::class) val stan: String? = null,
    @SerialName("rrn") val rrn: String? = null,
    @SerialName("tid") val tid: String? = null,
    @SerialName("start_at") val startAt: String? = null,
    @SerialName("end_at") val endAt: String? = null,
    @SerialName("version") val version: String? = null,
    @SerialName("card") val card: POSLineCardInfo? = null,
    @SerialName("merchant") val merchant: POSLineMerchantInfo? = null,
    @SerialName("meta") val meta: List<POSLineMetaData> = emptyList(),
    @SerialName("emv_data") private val emvData: String? = null,
    @SerialName("total_fees") val totalFees: String? = null,
    @SerialName("tax_percentage") val taxPercentage: String? = null,
    @SerialName("surcharge_amount") val surchargeAmount: String? = null,
    @SerialName("qr_code") val qrCode: String? = null
)
