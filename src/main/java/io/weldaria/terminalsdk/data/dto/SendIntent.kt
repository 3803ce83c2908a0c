/*
 * Holds an intent for kotlinx.serialization: an envelope, a location and an id, plus optional
 * settings that default to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input must contain the envelope, location (possibly null) and intent_id keys, because they have
 * no defaults; internalID uses the key transaction_id.
 */
@Serializable
data class SendIntent(
	val envelope: ReaderEnvelope,
	val location: Location?,
	@SerialName("intent_id") val id: String,
	@SerialName("customer_reference_number") val customerReferenceNumber: String? = null,
	@SerialName("surcharge_amount") val surchargeAmount: Long? = null,
	@SerialName("tax_percentage") val taxPercentage: Long? = null,
	@SerialName("pin_requested") val pinRequested: Boolean? = null,
	@SerialName("transaction_id") val internalID: String? = null,
	val vas: Vas? = null,
	@SerialName("with_tokenization") val withTokenization: Boolean? = null,
)
