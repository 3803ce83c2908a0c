/*
 * Kotlinx-serializable record linking an intent, its original intent and a transaction to a
 * location; SerialName maps snake_case JSON keys, and an omitted amount, envelope or customer
 * reference number decodes as null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class V2TerminalSDKVoid(
    @SerialName("intent_id")
    val intentID: String,

    @SerialName("original_intent_id")
    val originalIntentID: String,

    @SerialName("transaction_id")
    val transactionID: String,

    @SerialName("amount")
    val amount: Long? = null,

    @SerialName("envelope")
    val envelope : ReaderEnvelope? = null,

    @SerialName("customer_reference_number")
    val customerReferenceNumber: String? = null,

    @SerialName("location")
    val location: Location,
)
