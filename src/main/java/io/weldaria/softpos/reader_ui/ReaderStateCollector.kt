/*
 * Forwards each emitted reader state to the fragment's handler unless it belongs to another
 * session.
 */
package io.weldaria.softpos.reader_ui

import kotlinx.coroutines.flow.FlowCollector

private class ReaderStateCollector(private val fragment: ReaderStateFragment) : FlowCollector<ReaderUiState> {
    override suspend fun emit(state: ReaderUiState) {
        val sid = fragment.sessionId
        // With no fragment session id every state passes; with id "a", states "b" and null are
        // dropped.
        if (sid != null && state.sessionId != sid) return
        fragment.handleState(state)
    }
}
