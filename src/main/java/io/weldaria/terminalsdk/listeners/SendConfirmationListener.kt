package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.Confirmed
import io.weldaria.terminalsdk.listeners.failures.ConfirmationFailure

/** Outcome of a transaction confirmation sent to the backend. */
interface SendConfirmationListener : WeldariaExceptionCallback {
    fun onSendConfirmationSuccess(confirmed: Confirmed)
    fun onSendConfirmationFailure(error: ConfirmationFailure)
}
