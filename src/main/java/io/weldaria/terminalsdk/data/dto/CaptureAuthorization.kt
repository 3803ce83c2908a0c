package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map through SerialName, and transaction_id fills internalID. Amount, both
 * intent IDs and location have no default and must be present; the other fields become null when
 * absent.
 */
@Serializable
public class CaptureAuthorization(
    val amount: Long,                 //Amount that needs to be charged in minor units. e.g. $10.99 would be 1099
    @SerialName("original_intent_id")
    val originalIntentID: String,     //ID of the intent which is caputred.
    @SerialName("intent_id")
    val intentID: String,             //New intent ID.
    @SerialName("transaction_id")
    val internalID: String? = null,              //Internal identifier of the transaction.
    @SerialName("customer_reference_number")
    val customerReferenceNumber: String? = null, //Unique payment-scheme reference number.
    val location: Location,           //Location where the sale happened.
    val envelope: ReaderEnvelope? = null   //POS Device information.
)
