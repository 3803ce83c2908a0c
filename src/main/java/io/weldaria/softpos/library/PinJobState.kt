/*
 * A PIN job reports Entering when it starts, then a Result carrying a ReaderEnvelope or an Error
 * carrying a WeldaRiaError.
 */
package io.weldaria.softpos.library

import io.weldaria.softpos.utils.WeldaRiaError

/** The states a PIN job reports. */
sealed class PinJobState {
    sealed class Pin : PinJobState() {
        object Entering : Pin()
        data class Result(val value: ReaderEnvelope) : Pin()
        data class Error(val value: WeldaRiaError) : Pin()
    }
}
