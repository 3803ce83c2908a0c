/*
 * Suspends until the permission deferred completes, then runs the retry; an exceptional completion
 * is reported as an initialization failure instead.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.utils.LoggerEnabler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import timber.log.Timber

internal suspend fun TerminalSDK.awaitLocationPermission(
    permissionDeferred: CompletableDeferred<Unit>,
    onPermissionGranted: () -> Unit
) {
    try {
        permissionDeferred.await()
        onPermissionGranted()
    } catch (e: Exception) {
        // The catch also sees CancellationException; ensureActive rethrows when this coroutine
        // itself was cancelled, so cancellation propagates rather than being reported.
        currentCoroutineContext().ensureActive()
        if (LoggerEnabler.enableLogs) {
            Timber.e(e, "Failed while waiting for location permission")
        }
        notifyInitializationFailure(e)
    }
}
