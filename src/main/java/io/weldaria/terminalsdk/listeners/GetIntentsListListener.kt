package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.IntentsListResponse
import io.weldaria.terminalsdk.listeners.failures.GetIntentsListFailure

/**
 * Listing counterpart of GetIntentListener. Success carries IntentsListResponse, failure carries
 * GetIntentsListFailure, and WeldariaExceptionCallback members are also required.
 */
interface GetIntentsListListener : WeldariaExceptionCallback {
    /**
     * Called when the intents list is successfully retrieved.
     * @param intentsList [IntentsListResponse] containing the list of intents.
     */
    fun onGetIntentsListSuccess(intentsList: IntentsListResponse)

    /**
     * Called when retrieving the intents list fails.
     * @param error [GetIntentsListFailure] indicating the reason for the failure.
     */
    fun onGetIntentsListFailure(error: GetIntentsListFailure)
}
