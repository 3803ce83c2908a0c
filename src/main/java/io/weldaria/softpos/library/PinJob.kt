package io.weldaria.softpos.library

import kotlinx.coroutines.flow.MutableSharedFlow

/** One PIN read; its states go to the params' callback and to its flow. */
internal class PinJob {

    val states = MutableSharedFlow<PinJobState>(replay = 1, extraBufferCapacity = 8)

    suspend fun start(params: ReadPinParams) {
        states.emit(PinJobState.Pin.Entering)
        params.pinJobCallBack.onPinStateChanged(PinJobState.Pin.Entering)
    }
}
