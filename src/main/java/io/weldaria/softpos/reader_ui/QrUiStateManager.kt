/*
 * Holds the observable state of the single active QR session as a StateFlow that screens can
 * collect. startSession makes an id active and shows the QR, and the setters then move it through
 * waiting, processing and a result. Any call that names another id, or comes after closeSession,
 * is ignored. Every read and write of these fields happens under one lock, so each id check and
 * its update happen together.
 */
package io.weldaria.softpos.reader_ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object QrUiStateManager {
    private val lock = Any()
    private var activeSessionId: String? = null
    private var isClosed: Boolean = false

    data class UiState(
        val sessionId: String?,
        val phase: Phase,
        val processingStatus: ProcessingStatus? = null,
    )

    enum class ProcessingStatus {
        ENQUIRING,
        PROCESSING,
        RETRYING
    }

    sealed class Phase {
        object ShowingQr : Phase()
        object WaitingForStatus : Phase()
        object Processing : Phase()
        data class Result(val approved: Boolean) : Phase()
    }

    private val _uiState = MutableStateFlow(UiState(null, Phase.ShowingQr, null))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun startSession(sessionId: String) {
        synchronized(lock) {
            // Replaces any previous session without closing it, so later calls that carry the old
            // id are dropped. For example, after startSession("b"), setResult("a", true) changes
            // nothing.
            activeSessionId = sessionId
            isClosed = false
            _uiState.value = UiState(sessionId, Phase.ShowingQr, null)
        }
    }

    fun closeSession(sessionId: String) {
        synchronized(lock) {
            // A stale close for an earlier session must not tear down the newer one.
            if (activeSessionId != sessionId) return
            isClosed = true
            activeSessionId = null
            _uiState.value = UiState(null, Phase.ShowingQr, null)
        }
    }

    fun setProcessing(sessionId: String, status: ProcessingStatus? = null) {
        synchronized(lock) {
            if (activeSessionId != sessionId || isClosed) return
            _uiState.value = UiState(sessionId, Phase.Processing, status)
        }
    }

    fun updateProcessingStatus(sessionId: String, status: ProcessingStatus) {
        synchronized(lock) {
            if (activeSessionId != sessionId || isClosed) return
            val current = _uiState.value
            if (current.sessionId != sessionId) return
            // Status is only set while waiting or processing; while the QR is shown or a result is
            // up, the status stays null.
            if (current.phase !is Phase.Processing && current.phase !is Phase.WaitingForStatus) return
            if (current.processingStatus == status) return
            _uiState.value = current.copy(processingStatus = status)
        }
    }

    fun setWaitingForStatus(sessionId: String) {
        synchronized(lock) {
            if (activeSessionId != sessionId || isClosed) return
            val current = _uiState.value
            if (current.sessionId != sessionId) return
            // A result, once shown, is never stepped back to waiting; the status is reset to null.
            if (current.phase is Phase.Result) return
            _uiState.value = UiState(sessionId, Phase.WaitingForStatus, null)
        }
    }

    fun setResult(sessionId: String, approved: Boolean) {
        synchronized(lock) {
            if (activeSessionId != sessionId || isClosed) return
            // Unlike setWaitingForStatus, this overrides whatever phase is current, including an
            // earlier result.
            _uiState.value = UiState(sessionId, Phase.Result(approved), null)
        }
    }
}
