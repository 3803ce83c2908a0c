package io.weldaria.softpos.library

import kotlinx.coroutines.flow.FlowCollector

/** Hands each state of the reader's flow to the read's [ReaderJobCallBack]. */
internal class ReaderFlowCollector(private val readerReference: Any?) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val callBack = (readerReference as ReaderJob).params.readerJobCallBack
        val state = value as ReaderJobState
        callBack.onReaderStateChanged(state)
        if (state is ReaderJobState.Reader.Error) callBack.onReaderError(state.niceError)
    }
}
