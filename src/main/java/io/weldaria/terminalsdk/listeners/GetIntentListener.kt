package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.IntentDetails
import io.weldaria.terminalsdk.listeners.failures.GetIntentFailure

/**
 * Fetches a single intent's details. GetIntentsListListener is the counterpart that returns the
 * list instead.
 */
interface GetIntentListener : WeldariaExceptionCallback {
    /**
     * Called when intent details are successfully retrieved.
     * @param intent [IntentDetails] containing intent details.
     */
    fun onGetIntentSuccess(intent: IntentDetails)

    /**
     * Called when intent retrieval fails.
     * @param error [GetIntentFailure] indicating the reason for the failure.
     */
    fun onGetIntentFailure(error: GetIntentFailure)
}
