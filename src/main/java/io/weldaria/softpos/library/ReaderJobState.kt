package io.weldaria.softpos.library

import io.weldaria.softpos.utils.WeldaRiaError

/** The states a card-read job reports, in the order the reader reaches them. */
sealed class ReaderJobState {

    object JobStarted : ReaderJobState()

    sealed class Reader : ReaderJobState() {
        object Waiting : Reader()
        object Reading : Reader()
        object Retry : Reader()
        data class ReaderResult(val readerEnvelope: ReaderEnvelope) : Reader()

        /** The card was read and the kernel waits for the host's online response. */
        data class HostActionRequired(val readerEnvelope: ReaderEnvelope) : Reader()
        data class Error(val niceError: WeldaRiaError) : Reader()
    }

    sealed class Pin : ReaderJobState() {
        object Entering : Pin()
    }
}
