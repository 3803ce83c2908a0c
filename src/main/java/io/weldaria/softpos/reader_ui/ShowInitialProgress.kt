/*
 * Callback that switches the fragment's progress animation to its INITIAL state.
 */
package io.weldaria.softpos.reader_ui

private class ShowInitialProgress(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        sf.showProgressAnimation("INITIAL")
    }
}
