/*
 * A serializable reconciliation record whose data field carries a nested JSON string, which the
 * getters parse on demand into a standard-specific receipt type.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class ReconciliationReceipt(
    val id:String,
    val standard: String,
    @SerialName("operation_type")
    val operationType: String,
    val reconciliation: Reconciliation,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("updated_at")
    val updatedAt: String,
    val data: String
) {

    /**
     * Parses data again on every call without caching, and throws a SerializationException if the
     * string does not fit ReconciliationResponse.
     */
    fun getEPXReceipt() : ReconciliationResponse {
        return json.decodeFromString<ReconciliationResponse>(data)
    }

    /**
     * Only this getter decodes into ReconciliationDataTurkey.
     */
    fun getBKMReceipt() : ReconciliationDataTurkey {
        return json.decodeFromString<ReconciliationDataTurkey>(data)
    }

    /**
     * Decodes exactly like the EPX getter.
     */
    fun getMadaReceipt() : ReconciliationResponse {
        return json.decodeFromString<ReconciliationResponse>(data)
    }

    fun getMepsReceipt() : ReconciliationResponse {
        return json.decodeFromString<ReconciliationResponse>(data)
    }

    fun getPOSLineReceipt() : ReconciliationResponse {
        return json.decodeFromString<ReconciliationResponse>(data)
    }
}
