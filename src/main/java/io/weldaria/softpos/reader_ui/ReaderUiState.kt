/*
 * Immutable state snapshot; a null sessionId reaches only fragments that also have no session id.
 */
package io.weldaria.softpos.reader_ui

data class ReaderUiState(
    val sessionId: String?,
    val phase: ReaderUiPhase,
    val errorMessage: String? = null,
    val routingExecuteDeadlineEpochMs: Long? = null,
    val installmentOptions: List<InstallmentOption>? = null,
)
