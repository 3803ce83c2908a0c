/*
 * The twelve phases a ReaderUiState can carry in its phase field.
 */
package io.weldaria.softpos.reader_ui

enum class ReaderUiPhase {
    Idle,
    Waiting,
    Reading,
    Retry,
    CardRead,
    Processing,
    RoutingAwaitingExecute,
    RoutingAwaitingInstallmentSelection,
    Pin,
    Success,
    Error,
    Closed,
}
