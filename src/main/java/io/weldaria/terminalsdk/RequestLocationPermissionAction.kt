/*
 * Launches the location settings screen with a result receiver bound to the deferred, so the
 * screen's result can complete it.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.location.LocationSettingsActivity
import io.weldaria.terminalsdk.utils.LoggerEnabler
import kotlinx.coroutines.CompletableDeferred
import timber.log.Timber

internal class RequestLocationPermissionAction(
    private val terminalSdk: TerminalSDK,
    private val deferred: CompletableDeferred<Unit>
) : () -> Unit {
    override fun invoke() {
        try {
            val resultReceiver = terminalSdk.LocationPermissionResultReceiver(deferred)
            val intent = LocationSettingsActivity.buildIntent(terminalSdk.activity, resultReceiver)
            terminalSdk.activity.startActivity(intent)
        } catch (e: Exception) {
            if (LoggerEnabler.enableLogs) {
                Timber.e(e, "Unable to launch location permission activity")
            }
            // If the launch throws, completing exceptionally lets anything awaiting the deferred
            // see the launch error rather than wait forever; an already completed deferred is left
            // as it is.
            if (!deferred.isCompleted) {
                deferred.completeExceptionally(e)
            }
        }
    }
}
