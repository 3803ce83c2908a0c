/*
 * Serializable void request holding a reader envelope, a nullable location and an optional
 * customer reference.
 */
package io.weldaria.terminalsdk.data.dto

/**
 * The id property is serialized under the authorization_uuid key.
 */
@kotlinx.serialization.Serializable
data class SendTransactionVoid(
    @Suppress("PropertyName") val envelope: ReaderEnvelope,
    val location: Location?,
    @Suppress("PropertyName") @kotlinx.serialization.SerialName("authorization_uuid")
    val id: String,
    @Suppress("PropertyName") @kotlinx.serialization.SerialName("customer_reference_number")
    val customerReferenceNumber: String? = null
)
