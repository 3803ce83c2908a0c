/*
 * A process-wide holder for one reader UI session. It passes reader events from updateReaderState,
 * and transaction states collected from transactionState on a background scope, through
 * ReaderUiStateMachine under one lock, and it publishes the result as uiState. startSession must
 * come first: before it and after closeSession both kinds of update are dropped. Reader errors
 * whose message is registered as suppressed are also dropped, and markShown records which
 * session's result has been on screen.
 */
package io.weldaria.softpos.reader_ui

import io.weldaria.softpos.library.ReaderJobState
import io.weldaria.softpos.reader_ui.utils.ReaderUiTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal object UIStateManager {
    private var activeSessionId: String? = null
    private var isClosed: Boolean = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards the session fields, the suppressed messages and each read-then-write of _uiState.
     */
    private val lock = Any()
    private val stateMachine = ReaderUiStateMachine()
    private val _uiState = MutableStateFlow(
        ReaderUiState(
            sessionId = null,
            phase = ReaderUiPhase.Idle,
        )
    )
    internal val uiState: StateFlow<ReaderUiState> = _uiState.asStateFlow()

    sealed class TransactionState {
        object Idle : TransactionState()
        object Success : TransactionState()
        object Processing : TransactionState()
        data class Error(val t: Throwable) : TransactionState()
        object Pin : TransactionState()

        data class RoutingAwaitingExecute(val deadlineEpochMs: Long) : TransactionState()

        data class RoutingAwaitingInstallmentSelection(
            val options: List<InstallmentOption>,
            val deadlineEpochMs: Long,
        ) : TransactionState()
    }

    sealed class InstallmentSelectionEvent {
        data class Selected(val installmentCount: Int) : InstallmentSelectionEvent()
        object Cancelled : InstallmentSelectionEvent()
    }

    /**
     * With one extra buffer slot, tryEmit can hand one pending event to collectors without
     * suspending. There is no replay, so events sent while nothing is collecting are lost.
     */
    val installmentSelection: MutableSharedFlow<InstallmentSelectionEvent> =
        MutableSharedFlow(extraBufferCapacity = 1)

    /**
     * A StateFlow skips values equal to the current one, so setting the same state twice reaches
     * the state machine only once.
     */
    val transactionState = MutableStateFlow<TransactionState>(TransactionState.Idle)

    init {
        // The collector runs on Dispatchers.Default, so a new transactionState value reaches
        // _uiState only after a later, separate update. Values set in quick succession may be
        // merged, and only the latest is applied.
        scope.launch {
            transactionState.collect { updateTransactionState(it) }
        }
    }

    fun startSession(sessionId: String) {
        synchronized(lock) {
            activeSessionId = sessionId
            isClosed = false
            // Resetting to Idle means the next session's first Success or Error is a change and
            // gets emitted; otherwise a value equal to the previous session's last state would be
            // skipped.
            transactionState.value = TransactionState.Idle
            _uiState.value = stateMachine.startSession(sessionId = sessionId)
        }
    }

    fun closeSession(sessionId: String) {
        synchronized(lock) {
            // A close that carries a stale id is ignored, so closing an older session cannot end a
            // newer one.
            if (activeSessionId != sessionId) return
            isClosed = true
            _uiState.value = stateMachine.closeSession(_uiState.value)
            // With the id cleared and isClosed set, later updates are dropped until the next
            // startSession.
            activeSessionId = null
        }
    }

    fun updateReaderState(state: ReaderJobState) {
        synchronized(lock) {
            if (activeSessionId == null || isClosed) {
                // Telemetry runs inside runCatching, so a telemetry failure cannot break the state
                // update or leave it half done.
                runCatching {
                    ReaderUiTelemetry.warn("stuck-probe: reader state dropped (session inactive/closed): ${state::class.simpleName}")
                }
                return
            }
            if (shouldSuppressReaderError(state)) {
                runCatching {
                    ReaderUiTelemetry.breadcrumb(
                        "stuck-probe: reader error suppressed: ${(state as? ReaderJobState.Reader.Error)?.niceError?.message}"
                    )
                }
                return
            }
            _uiState.value = stateMachine.onReaderState(
                current = _uiState.value,
                state = state
            )
        }
    }

    /**
     * The session whose terminal result has been on screen for its full display time.
     */
    @Volatile
    internal var shownSessionId: String? = null
        private set

    /**
     * Records that the result of [sessionId] (null: the active session) has been shown.
     */
    fun markShown(sessionId: String?) {
        // A null argument resolves to the active session; after closeSession that is null, so
        // markShown(null) records null.
        synchronized(lock) { shownSessionId = sessionId ?: activeSessionId }
    }

    // Reader error messages that are not shown on the reader UI.
    private val suppressedReaderErrors: MutableSet<String> = mutableSetOf()

    fun registerSuppressedReaderError(message: String) {
        synchronized(lock) { suppressedReaderErrors.add(message) }
    }

    fun clearSuppressedReaderError(message: String) {
        synchronized(lock) { suppressedReaderErrors.remove(message) }
    }

    private fun shouldSuppressReaderError(state: ReaderJobState): Boolean {
        val error = state as? ReaderJobState.Reader.Error ?: return false
        // The reader error's message must match a registered string exactly.
        return suppressedReaderErrors.contains(error.niceError.message)
    }

    internal fun updateTransactionState(state: TransactionState) {
        synchronized(lock) {
            // A transaction state that arrives while no session is active is not applied to the
            // screen later.
            if (activeSessionId == null || isClosed) return
            _uiState.value = stateMachine.onTransactionState(
                current = _uiState.value,
                state = state
            )
        }
    }
}
