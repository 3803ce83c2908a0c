/*
 * A stateless reducer for the reader screen: each method takes the current ReaderUiState and one
 * event, either a reader event or a transaction state, and returns a new state built with copy.
 * Success, Error and Closed are terminal: both event handlers return the state unchanged once one
 * of them is reached, so only startSession leaves them. Reader events cannot replace a routing
 * prompt, and once the card is read they cannot move the phase back to Waiting, Reading or Retry.
 * Most transaction states clear the error, the installment options and the routing deadline; the
 * two routing states set them instead.
 */
package io.weldaria.softpos.reader_ui

import io.weldaria.softpos.library.ReaderJobState

internal class ReaderUiStateMachine {

  /**
   * Builds a fresh state from only the session id and Idle, so nothing from an earlier session
   * carries over.
   */
  fun startSession(sessionId: String): ReaderUiState {
    return ReaderUiState(
      sessionId = sessionId,
      phase = ReaderUiPhase.Idle,
    )
  }

  /**
   * Keeps the session id but clears the message, options and deadline; Closed is terminal, so
   * every later event leaves this state unchanged.
   */
  fun closeSession(current: ReaderUiState): ReaderUiState {
    return current.copy(
      phase = ReaderUiPhase.Closed,
      errorMessage = null,
      installmentOptions = null,
      routingExecuteDeadlineEpochMs = null,
    )
  }

  fun onReaderState(current: ReaderUiState, state: ReaderJobState): ReaderUiState {

    // Terminal phases win over everything.
    if (isTerminalPhase(current.phase)) return current

    // Routing modal owns UI until user decides.
    if (current.phase == ReaderUiPhase.RoutingAwaitingExecute ||
      current.phase == ReaderUiPhase.RoutingAwaitingInstallmentSelection
    ) {
      // This also applies to reader errors, so a reader error during a routing prompt does not
      // change the screen.
      return current
    }

    // Host-action-required is handled like a reader result: the card has been read.
    if (isHostActionRequiredState(state)) return current.copy(
      phase = ReaderUiPhase.CardRead,
      errorMessage = null,
      routingExecuteDeadlineEpochMs = null,
    )

    // Example: in phase CardRead a late Waiting fails isPreCardReadPhase and returns current
    // unchanged; in phase Reading a Retry passes the check and moves the phase to Retry.
    return when (state) {
      // Stop Waiting/Reading/Retry echoes once the card has been read.
      is ReaderJobState.Reader.ReaderResult -> current.copy(
        phase = ReaderUiPhase.CardRead,
        errorMessage = null,
        routingExecuteDeadlineEpochMs = null,
      )

      // Don't flash "Waiting" or "Reading" after card is read.
      is ReaderJobState.JobStarted,
      is ReaderJobState.Reader.Waiting,-> {
        // This return leaves the whole function, not just the when branch.
        if (!isPreCardReadPhase(current.phase)) return current
        current.copy(phase = ReaderUiPhase.Waiting)
      }

      is ReaderJobState.Reader.Reading -> {
        if (!isPreCardReadPhase(current.phase)) return current
        current.copy(phase = ReaderUiPhase.Reading)
      }

      is ReaderJobState.Reader.Retry -> {
        if (!isPreCardReadPhase(current.phase)) return current
        current.copy(phase = ReaderUiPhase.Retry)
      }

      is ReaderJobState.Pin.Entering -> current.copy(
        phase = ReaderUiPhase.Pin,
        errorMessage = null,
      )

      is ReaderJobState.Reader.Error -> {
        // Unlike a transaction Error, a reader error keeps any installment options.
        current.copy(
          phase = ReaderUiPhase.Error,
          errorMessage = state.niceError.message,
          routingExecuteDeadlineEpochMs = null,
        )
      }

      else -> current
    }
  }

  fun onTransactionState(
    current: ReaderUiState,
    state: UIStateManager.TransactionState,
  ): ReaderUiState {
    // Any transaction state after Success, Error or Closed is ignored, so a late Idle cannot undo
    // a shown result.
    if (isTerminalPhase(current.phase)) return current

    return when (state) {
      is UIStateManager.TransactionState.Success -> current.copy(
        phase = ReaderUiPhase.Success,
        errorMessage = null,
        installmentOptions = null,
        routingExecuteDeadlineEpochMs = null,
      )

      is UIStateManager.TransactionState.Error -> current.copy(
        phase = ReaderUiPhase.Error,
        errorMessage = state.t.message ?: state.t.localizedMessage,
        installmentOptions = null,
        routingExecuteDeadlineEpochMs = null,
      )

      // Processing, Pin and Idle are objects, so they match by equality rather than with is.
      UIStateManager.TransactionState.Processing -> current.copy(
        phase = ReaderUiPhase.Processing,
        errorMessage = null,
        installmentOptions = null,
        routingExecuteDeadlineEpochMs = null,
      )

      UIStateManager.TransactionState.Pin -> current.copy(
        phase = ReaderUiPhase.Pin,
        errorMessage = null,
        installmentOptions = null,
        routingExecuteDeadlineEpochMs = null,
      )

      UIStateManager.TransactionState.Idle -> {
        // Only routing, Processing and Pin fall back to Idle; other phases stay. Example: in
        // CardRead, Idle leaves the phase at CardRead and only clears the message, options and
        // deadline.
        val nextPhase = when (current.phase) {
          ReaderUiPhase.RoutingAwaitingExecute,
          ReaderUiPhase.RoutingAwaitingInstallmentSelection,
          ReaderUiPhase.Processing,
          ReaderUiPhase.Pin -> ReaderUiPhase.Idle
          else -> current.phase
        }
        current.copy(
          phase = nextPhase,
          errorMessage = null,
          installmentOptions = null,
          routingExecuteDeadlineEpochMs = null,
        )
      }

      is UIStateManager.TransactionState.RoutingAwaitingExecute -> current.copy(
        phase = ReaderUiPhase.RoutingAwaitingExecute,
        errorMessage = null,
        installmentOptions = null,
        routingExecuteDeadlineEpochMs = state.deadlineEpochMs,
      )

      is UIStateManager.TransactionState.RoutingAwaitingInstallmentSelection -> current.copy(
        phase = ReaderUiPhase.RoutingAwaitingInstallmentSelection,
        errorMessage = null,
        installmentOptions = state.options,
        routingExecuteDeadlineEpochMs = state.deadlineEpochMs,
      )
    }
  }

  /**
   * These phases freeze the state in both event handlers.
   */
  private fun isTerminalPhase(phase: ReaderUiPhase): Boolean {
    return phase == ReaderUiPhase.Success ||
      phase == ReaderUiPhase.Error ||
      phase == ReaderUiPhase.Closed
  }

  /**
   * These are the phases before the card is read, in which the Waiting, Reading and Retry events
   * may still change the phase.
   */
  private fun isPreCardReadPhase(phase: ReaderUiPhase): Boolean {
    return phase == ReaderUiPhase.Idle ||
      phase == ReaderUiPhase.Waiting ||
      phase == ReaderUiPhase.Reading ||
      phase == ReaderUiPhase.Retry
  }

  /**
   * True when [state] is the "host-action-required" reader event, detected by its class name.
   */
  private fun isHostActionRequiredState(state: ReaderJobState): Boolean {
    // Matches the simple name of the runtime class, so any Reader subtype named HostActionRequired
    // counts.
    return state is ReaderJobState.Reader && state::class.java.simpleName == "HostActionRequired"
  }

  companion object
}
