/*
 * Callback that switches the fragment's progress animation to its RETRY state.
 */
package io.weldaria.softpos.reader_ui

private class ShowRetryProgress(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        sf.showProgressAnimation("RETRY")
    }
}
