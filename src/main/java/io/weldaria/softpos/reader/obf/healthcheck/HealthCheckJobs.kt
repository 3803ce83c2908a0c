/*
 * Holds thin suspending wrappers: one calls awaitCompletion on a ReaderJob with 1000L, the other
 * starts a PinJob with the given params.
 */
package io.weldaria.softpos.reader.obf.healthcheck

import io.weldaria.softpos.library.PinJob
import io.weldaria.softpos.library.ReadPinParams
import io.weldaria.softpos.library.ReaderJob

internal suspend fun HealthCheckServiceApi(
    receiver: ReaderJob
) = receiver.awaitCompletion(1000L)

internal suspend fun startPinJob(
    receiver: PinJob,
    params: ReadPinParams
) {
    receiver.start(params)
}
