package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A terminal of the logged-in user, as GET terminals/v1/terminals/{tid} returns it. */
@Serializable
data class TerminalResponse(
    val name: String? = null,
    val tid: String,
    val uuid: String,
    val busy: Boolean = false,
    val mode: String,
    @SerialName("is_locked") val isLocked: Boolean = false,
    @SerialName("has_profile") val hasProfile: Boolean = false,
    val merchant: TerminalMerchant? = null,
    val client: String? = null,
)

/** The terminal's configuration, as GetTerminalConfigListener reports it. */
@Serializable
data class TerminalConfig(
    val tid: String,
)

/** An upload batch of trace logs (PosServiceApi.postLogs). */
@Serializable
data class TrackerLogs(
    @SerialName("batch_id") val batchId: String,
    val logs: List<LogRecord>,
)

/** The terminal a reader token belongs to. */
@Serializable
data class TerminalWithTID(
    val tid: String,
)
