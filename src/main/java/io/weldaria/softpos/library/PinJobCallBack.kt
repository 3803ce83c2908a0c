package io.weldaria.softpos.library

/** Receives the states of a PIN job. */
interface PinJobCallBack {
    fun onPinStateChanged(state: PinJobState)
}
