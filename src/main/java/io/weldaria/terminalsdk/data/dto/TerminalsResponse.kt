package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/** One page of the logged-in user's terminals (PosServiceApi.getTerminals). */
@Serializable
data class TerminalsResponse(
    val data: List<TerminalResponse>,
    val pagination: Pagination? = null,
)
