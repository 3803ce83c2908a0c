/*
 * Hands every PIN job state from the shared flow to PinEnteringCollector.
 */
package io.weldaria.softpos.library

import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun collectPinEntering(
    data: MutableSharedFlow<PinJobState>,
    receiver: Any?
) {
    data.collect(PinEnteringCollector(receiver))
}
