/*
 * Decides whether the primary screen shows a waiting-for-PIN state and enables cancel. Both are
 * true only in the Pin phase with PIN shown on the secondary display.
 */
package io.weldaria.softpos.reader_ui

internal object ReaderPinPrimaryUiPolicy {

    fun shouldShowWaitingForPin(phase: ReaderUiPhase, showPinOnSecondary: Boolean): Boolean =
        phase == ReaderUiPhase.Pin && showPinOnSecondary

    fun shouldEnableCancelDuringPin(phase: ReaderUiPhase, showPinOnSecondary: Boolean): Boolean =
        shouldShowWaitingForPin(phase, showPinOnSecondary)
}
