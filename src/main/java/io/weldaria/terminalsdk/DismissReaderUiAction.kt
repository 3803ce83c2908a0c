package io.weldaria.terminalsdk

/**
 * Dismisses the reader UI held by a cached [Terminal.TerminalState].
 */
internal class DismissReaderUiAction(private val state: Terminal.TerminalState) : () -> Unit {
    /**
     * Runs against the state captured at construction, whenever invoked.
     */
    override fun invoke() {
        state.readerCore.dismissReaderUi()
    }
}
